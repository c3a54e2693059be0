/*
 * Base class that gives the app's fragments shared helpers. It creates a Controller in onCreate
 * and caches SharedPreferences and system services on first use. It picks the newest last-known
 * location, shows the pro-upgrade dialog, and stores the person id, account name and vehicle list.
 * It also starts intents for dialing, SMS and the store page. Cached services keep the Context
 * from their first call, and helpers that call getActivity() need the fragment attached.
 */
package com.rentelix.android.elbil.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.domain.Controller;
import com.rentelix.android.elbil.domain.Vehicle;
import com.rentelix.android.elbil.domain.VehicleListDataObject;
import com.google.gson.Gson;

import java.util.List;

// Superklasse med hjelpefunksjoner.
@SuppressWarnings("deprecation")
public class BaseFragment extends Fragment {

    /**
     * Cached default preferences, read only through getPrefs, which creates them on first use.
     */
    private SharedPreferences prefs;
    /**
     * Created fresh in each onCreate, so subclasses can use it only after super.onCreate has run.
     */
    public Controller c;
    private LocationManager locManager;
    private ConnectivityManager connectivityManager;
    /**
     * Log tag used by all logging here, and also passed to the Controller.
     */
    public static final String tag = "Ladestasjon";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c = new Controller(tag);
    }

    /**
     * Static, so it works without a fragment instance; the given view supplies the window token
     * whose keyboard is hidden.
     */
    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    public SharedPreferences getPrefs() {
        if(prefs==null){
            // Needs an attached activity, because the first call builds the preferences from
            // getActivity().
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        return prefs;
    }

    public boolean isPro(){
        // Pro status is answered by the Controller from the application context.
        return Controller.isPro(getActivity().getApplicationContext());
    }

    public ConnectivityManager getConnManager(Context context) {
        // The context is used only on the first call; later calls return the cached manager,
        // whatever context they pass.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    public boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetworkInfo = getConnManager(context).getActiveNetworkInfo();
        // Null network info means there is no active network; a network can also exist without
        // being connected, which gives false too.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public LocationManager getLocationManager(Context context) {
        if(locManager== null){
            locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        return locManager;
    }

    /**
     * Denne funksjonen hiver etter siste posisjon fra sensorene til telefonen.
     * Den sjekker begge nettleverandør-lokasjon og gps lokasjon.
     * Den sjekker henvendt om de er null. Ellers sammenlignes gps og nettverdien og
     * den som er nyest, returneres.
     * Hvis begge er null, returneres null.
     *
     * @param context Context
     * @return Location Siste kjente posisjon eller null.
     */
    public Location getLocation(Context context){
        Location locNetwork;
        Location locGps;
        Location loc = null;

        // Get last known locations from GPS and Network
        locGps = getLocationManager(context).getLastKnownLocation(
                LocationManager.GPS_PROVIDER);
        // Both providers are read up front; getLastKnownLocation returns a cached fix without
        // starting updates, or null.
        locNetwork = getLocationManager(context).getLastKnownLocation(
                LocationManager.NETWORK_PROVIDER);

        // If we have both
        if (locGps != null && locNetwork != null) {
            // If GPS is newer
            if (locGps.getTime() >= locNetwork.getTime()){
                // Ties go to GPS because the comparison is >=, e.g. two fixes both at time 1000 ms
                // pick GPS.
                loc = locGps;
                Log.d(tag, "Chose GPS-location!");
            }
            else{
                loc = locNetwork;
                Log.d(tag, "Chose Network-location!");
            }
        } else if (locGps != null) {// network was null
            loc = locGps;
            Log.d(tag, "Had to chose GPS-location!");
        } else if (locNetwork != null){
            // gps was null
            loc = locNetwork;
            Log.d(tag, "Had to chose Network-location!");
        } else {
            Log.e(tag, "GOT NO LOCATION!");
            // No location was obtained
        }

        return loc;
    }

    /**
     * Any exception from the check or the dismiss is logged and swallowed, so callers such as
     * finally blocks carry on.
     */
    public void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(tag, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Henter aktiv google-konto som ligger lagret på telefonen
     *
     * @return navnet på første google-konto, eller null
     */
    private String getAccountName() {
        String accountName = null;
        AccountManager manager = (AccountManager) getActivity().getSystemService(
                Context.ACCOUNT_SERVICE);
        Account[] list = manager.getAccounts();

        for (Account account : list) {
            // The type comparison ignores case, and the loop stops at the first match in the order
            // AccountManager returns.
            if (account.type.equalsIgnoreCase("com.google")) {
                accountName = account.name;
                break;
            }
        }
        return accountName;
    }

    public void noProfileMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.missingProfile)
                .setNeutralButton(android.R.string.ok, null)
                .setIcon(R.drawable.icon).setTitle(R.string.app_name)
                .show();
    }

    public boolean hasPersonIdInApp(){
        // Only the key's presence decides, so after setPersonIdInApp this is true even if -1 was
        // stored.
        return getPrefs().contains("personId");
    }

    public void setPersonIdInApp(int personId){
        SharedPreferences.Editor prefEditor = getPrefs().edit();
        prefEditor.putInt("personId", personId);
        // commit writes synchronously on the calling thread, and its success flag is ignored.
        prefEditor.commit();
    }

    public int getPersonIdInApp(){
        // -1 means no stored id, so hasPersonIdInApp is needed to tell that apart from a stored
        // -1.
        return getPrefs().getInt("personId", -1);
    }

    public void setGoogleAccountInApp(){
        String accountName = getAccountName();
        SharedPreferences.Editor prefEditor = getPrefs().edit();
        // A null account name is passed through, and putString with null removes the key, so
        // getGoogleAccountName then returns null.
        prefEditor.putString("accountName",accountName);
        prefEditor.commit();
    }

    public String getGoogleAccountName() {
        return getPrefs().getString("accountName", null);
    }

    public void setVehicleListInApp(List<Vehicle> myVehicles){
        SharedPreferences.Editor prefEditor = getPrefs().edit();
        VehicleListDataObject dataObject = new VehicleListDataObject();
        dataObject.list = myVehicles;
        // The list is wrapped in VehicleListDataObject and stored as one Gson JSON string under
        // "myVehicles", replacing any earlier list.
        prefEditor.putString("myVehicles", new Gson().toJson(dataObject));
        prefEditor.commit();
    }


    /**
     * Both buttons go to proDialogClickListener. The cancelable flag decides whether back or an
     * outside tap may close the dialog without a choice.
     */
    public void proFunction(int messageId, boolean cancelable){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageId)
                .setPositiveButton(android.R.string.yes, proDialogClickListener)
                .setNegativeButton(android.R.string.no, proDialogClickListener)
                .setIcon(R.drawable.icon).setTitle(R.string.app_name).setCancelable(cancelable)
                .show();
    }

    DialogInterface.OnClickListener proDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive and negative buttons are handled; any other which value does
            // nothing.
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    goPro();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    protected void goPro() {
        // startActivity needs the fragment attached, so when it is not, the method logs and tries
        // a toast instead. The toast is wrapped in try/catch because getActivity() may be null
        // then.
        if(isAdded()){
            final String appName = "com.example.android.elbil.full";
            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=" + appName));
            startActivity(goToMarket);
        } else {
            Log.e(tag, "goPro: , unable to start activity!");
            try {
                Toast.makeText(getActivity(),"Klarte ikke åpne Google Play, vennligst forsøk på nytt.", Toast.LENGTH_SHORT).show();
            }
            catch (Exception ex){
                Log.e(tag, ex.getLocalizedMessage(), ex);
            }
        }
    }

    public void startCall(String phone) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only fills in the dialer; no call is placed and no call permission is
        // needed.
        callIntent.setData(Uri.parse("tel:"+phone));
        startActivity(callIntent);
    }

    public void sendSMS(String phone, String text) {
        Intent intent;
        // From KitKat on, the intent is pinned to the default SMS app when one is set; otherwise
        // any app handling smsto: may take it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());

            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+ Uri.encode(phone)));
            intent.putExtra("sms_body", text);
            if (defaultSmsPackageName != null)
            {
                intent.setPackage(defaultSmsPackageName);
            }
        }
        else
        {
            // Older releases use the legacy SMS MIME type, with the number and text passed as
            // extras.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", phone);
            intent.putExtra("sms_body", text);
        }
        startActivity(intent);
    }

    public boolean hasLocationPermission(){
        boolean boolgps = true;
        // Before Marshmallow, permissions are granted at install, so the method returns true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A granted coarse-location permission is enough for true here.
            if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.d(tag, "Has location-permission");
            }
            else{
                Log.d(tag, "Does not have location-permission");
                boolgps=false;
            }
        }
        return boolgps;
    }

    public void requestLocationPermission(int REQUEST_CODE){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(tag, "Does not have location permission! Requesting with REQUEST_CODE "+REQUEST_CODE);
            // The result comes back through onRequestPermissionsResult with REQUEST_CODE; below
            // Marshmallow nothing is requested.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
        }
    }


}
