/*
 * Connects a GoogleApiClient with the Plus API as soon as the activity is created. Once connected,
 * it logs the current person's name and profile URL, the account name, and the first Google
 * account found by AccountManager; these results only reach the log. A failed connection with a
 * resolution launches it under REQUEST_CODE_RESOLVE_ERR, and onActivityResult reconnects when that
 * resolution returns RESULT_OK. The client is disconnected in onDestroy.
 */
package com.rentelix.android.elbil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

public class GoogleLoginActivity extends BaseActivity  implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    public static final int REQUEST_CODE_RESOLVE_ERR = 1002;
    GoogleApiClient googleApiClient;
    ConnectionResult mConnectionResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initApiClient();
    }

    public void initApiClient() {
        // Popups attach to the content view; connect returns at once and answers later through
        // onConnected or onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                                .addConnectionCallbacks(this)
                                .addOnConnectionFailedListener(this)
                                .addApi(Plus.API)
                                .setViewForPopups(getWindow().getDecorView().findViewById(
                                        android.R.id.content)).build();
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(tag, "GoogleApiClient onConnected");
        Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleApiClient);
        String email = Plus.AccountApi.getAccountName(googleApiClient);

        if (currentPerson != null) {
            String personName = currentPerson.getDisplayName();
            String personGooglePlusProfile = currentPerson.getUrl();
            Log.d(tag, personName + " " + personGooglePlusProfile);
        }

        if (email != null) {
            Log.d(tag, email);
        }

        String accountNameFromService = getAccountName();
        Log.d(tag, "accountNameFromService = " + accountNameFromService);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(tag, "GoogleApiClient onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(tag, "GoogleApiClient onConnectionFailed");
        if (result.hasResolution()) {
            Log.d(tag, "googleApiClient onConnectionFailed: hasResolution");
            try {
                // If the resolution intent cannot be sent, connect is simply tried again.
                result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
            } catch (IntentSender.SendIntentException e) {
                googleApiClient.connect();
            }
        } else {
            Log.d(tag, "googleApiClient onConnectionFailed: NO Resolution");
        }

        // The last failure is kept whether or not it had a resolution.
        mConnectionResult = result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The resolution is done: connect again.
        if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        googleApiClient.disconnect();
    }
    private String getAccountName() {
        // Returns the name of the first account whose type equals "com.google", ignoring case, or
        // null when there is none.
        AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        Account account = null;
        String username = null;
        Account[] accounts = accountManager.getAccounts();
        for (Account temp : accounts) {
            if (temp.type.equalsIgnoreCase("com.google")) {
                account = temp;
                break;
            }

        }

        if (account != null) {
            username = account.name;
        }

        return username;
    }
}
