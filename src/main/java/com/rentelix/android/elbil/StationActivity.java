/*
 * Shows one charging station passed in the intent under "chargerstation". It fills the text views
 * from the station's metadata and loads its top image. From here the user can navigate to the
 * station, open the connector details, add or remove it as a favorite, or post a comment. Comments
 * live in a Firebase node keyed by the station's international id: the listener set up from
 * onCreate keeps jsonStation and the comment list in step with that node, and saveStationComment
 * writes the whole object back. The refresh task fetches a new ChargerStation in the background
 * and replaces cs, so later navigation, detail and favorite actions use the newest data. For
 * non-pro users an interstitial ad may be loaded in onStart and shown in onStop.
 */
package com.rentelix.android.elbil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.rentelix.android.elbil.adapter.CommentAdapter;
import com.rentelix.android.elbil.domain.ChargerStation;
import com.rentelix.android.elbil.domain.Controller;
import com.rentelix.android.elbil.domain.MetaData;
import com.rentelix.android.elbil.domain.Visit;
import com.rentelix.android.elbil.firebase.JsonComment;
import com.rentelix.android.elbil.firebase.JsonStation;
import com.rentelix.android.elbil.view.NonScrollListView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;

public class StationActivity extends BaseActivity {

    public static final int VISIT_START = 0;
    public static final int VISIT_STOP = 1;

    ImageView imgStationTop;
    /**
     * The station being shown; the refresh task replaces it, and every action reads this field, so
     * they all see the latest fetch.
     */
    ChargerStation cs;
    TextView name, address, zip, owner, contact, desc, comment, update, stationDistance;
    Button statusButton;
    ArrayList<Visit> liveVisits;
    /**
     * Null until the Firebase listener first reports; saveStationComment checks for that before
     * writing.
     */
    JsonStation jsonStation;
    CommentAdapter commentAdapter;
    Firebase myFirebaseRef;
    ValueEventListener firebaseListener;
    NonScrollListView stationComments;
    EditText editTextComment;
    protected ImageLoader loader;

    private InterstitialAd interstitial;
    /**
     * Chance per onStart that displayInterstitial answers yes: Math.random() gives a value in [0,
     * 1), so 0.2 passes and 0.5 does not, about one start in three until an ad has been shown this
     * session.
     */
    private Double chanceOfAd = .33;

    /**
     * Registers a listener that stays active until onDestroy. onDataChange fires once with the
     * current data and again on every change, including this activity's own setValue calls. A
     * station with no node yet gets one, built from its id and name.
     */
    public void initFirebaseStation(final ChargerStation myCs){
        // The base URL comes from the system property elbil.firebase when it is set, and from the
        // default given otherwise; each station has its own node under stations/.
        myFirebaseRef = new Firebase(System.getProperty("elbil.firebase", "https://YOUR-FIREBASE-APP.firebaseio.com/")+"stations/"+myCs.metadata.getInternational_id());
        firebaseListener = myFirebaseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.d("Ladestasjon", "Firebase onDataChange: " + snapshot.getValue());
                if(!snapshot.exists()){
                    jsonStation = new JsonStation(myCs.metadata.getInternational_id(), myCs.metadata.getName());
                    myFirebaseRef.setValue(jsonStation);
                    Log.d("Ladestasjon", "Did not have station... created!");
                } else {
                    Log.d("Ladestasjon", "Already has station!");
                    jsonStation = snapshot.getValue(JsonStation.class);
                }

                Log.d("Ladestasjon", "Creating new commentAdapter");
                // A node without comments leaves the list as it was; each non-null update builds a
                // fresh adapter over the new list instead of changing the old one.
                if(jsonStation.comments != null){
                    commentAdapter = new CommentAdapter(getApplicationContext(), jsonStation.comments);
                    stationComments.setAdapter(commentAdapter);
                }else{
                    Log.d("Ladestasjon", "jsonStation.comments are NULL!");
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.d("Ladestasjon", "The read failed: " + firebaseError.getMessage());
            }
        });
    }

    /**
     * Writes the whole jsonStation back and replaces the node. Until the listener has filled
     * jsonStation there is nothing to add to: the no-data toast shows and the text stays.
     */
    public void saveStationComment(String myComment, String myUsername){
        if(jsonStation == null){
            Toast.makeText(this, R.string.noDataFromServer, Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d("Ladestasjon", "Updating object...");
        jsonStation.setCommentFromUser(myComment, myUsername);
        Log.d("Ladestasjon", "Saving object to firebase...");
        myFirebaseRef.setValue(jsonStation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station);

        loader = ImageLoader.getInstance();
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Throws if the intent has no extras; callers must put a serializable ChargerStation under
        // "chargerstation", as stationDetails does for the detail screen.
        cs = (ChargerStation) getIntent().getExtras().getSerializable("chargerstation");

        imgStationTop = (ImageView)findViewById(R.id.imgStationTop);
        name = (TextView)findViewById(R.id.stationName);
        address = (TextView)findViewById(R.id.stationAddress);
        zip = (TextView)findViewById(R.id.stationZip);
        owner = (TextView)findViewById(R.id.stationOwner);
        contact = (TextView)findViewById(R.id.stationContact);
        desc = (TextView)findViewById(R.id.stationDesc);
        comment = (TextView)findViewById(R.id.stationComment);
        statusButton = (Button)findViewById(R.id.stationStatusButton);
        update = (TextView)findViewById(R.id.stationUpdate);
        stationDistance = (TextView)findViewById(R.id.actStationDistance);
        stationComments = (NonScrollListView)findViewById(R.id.stationComments);

        editTextComment = (EditText)findViewById(R.id.editTextComment);
        // Only the keyboard's send action is consumed: it posts the comment, hides the keyboard
        // and clears focus, then returns true. Any other action returns false, so the default
        // handling still runs.
        editTextComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    stationComment(v);

                    InputMethodManager inputManager = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    v.clearFocus();

                    handled = true;
                }
                return handled;
            }
        });


        setTitle(cs.metadata.getName());
        name.setText(cs.metadata.getName());
        address.setText(cs.metadata.getStreet()+" "+cs.metadata.getHouse_number());
        zip.setText(cs.metadata.getZipcode()+" "+cs.metadata.getCity());

        // The same call in the refresh task passes true as its first argument instead of
        // hasDistance().
        String chargingText = Controller.createStationText(cs.metadata.hasDistance(),
                cs.attributes.stations.isRealTime(), cs.metadata.Available_charging_points,
                cs.metadata.Number_charging_points, this);

        // Without a known distance the field is blanked and a refresh starts at once, so the
        // progress dialog appears as soon as the screen opens.
        if(cs.metadata.hasDistance()){
            String distText = Controller.createDistanceText(cs.metadata.getDistanceInt());
            stationDistance.setText(distText);
        }else{
            stationDistance.setText("");
            new MyAsyncTask(this).execute();
        }



        setStationData(cs.metadata, chargingText);

        // The value "Kommer" marks a station without a picture. The image view is then set to GONE
        // and takes no space. Any other value is appended to the base from the elbil.images
        // property.
        if(!cs.metadata.Image.equals("Kommer")){
            String uri = System.getProperty("elbil.images", "http://nobil.no/img/ladestasjonbilder/")+cs.metadata.Image;
            loader.displayImage(uri, imgStationTop);
        } else {
            imgStationTop.setVisibility(View.GONE);
        }

        initFirebaseStation(cs);

        //Check ProMode:
        if(!isPro()){
            if(appState.hasShownStationThisSession()){
                proFunction(R.string.justOncePerSession, false);
            }else{
                appState.showedStationThisSession();
            }
        }
    }

    /**
     * Reads cs.metadata rather than the metadata argument, so cs must already hold the station to
     * show; the refresh task assigns cs before calling this.
     */
    private void setStationData(MetaData metadata, String chargingText){
        statusButton.setText(chargingText);
        owner.setText(getString(R.string.ownedBy)+" "+cs.metadata.getOwned_by());
        contact.setText(cs.metadata.getContact_info());
        desc.setText(cs.metadata.getDescription_of_location());
        comment.setText(cs.metadata.getUser_comment());
        update.setText(cs.metadata.getUpdated());
    }

    @Override
    public void onStart(){
        super.onStart();
        // The ad is only requested here; it is shown in onStop, if it has finished loading by
        // then.
        if(!isPro() && displayInterstitial()){
            Log.d("Ladestasjon", "Showing ad!");
            // Create the interstitial.
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId("YOUR_AD_UNIT_ID");

            // Create ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Begin loading your interstitial.
            interstitial.loadAd(adRequest);
        }else{
            if(!isPro())
                Log.d("Ladestasjon", "No ad for now...");
            // Cleared so that onStop has nothing to show after a start without an ad.
            interstitial = null;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }


    public boolean displayInterstitial(){
        boolean retVal = false;
        // Once an ad has been shown this session, every later call answers false without drawing a
        // random number.
        if(appState.hasShownInterstitialThisSession()){
            Log.d("Ladestasjon", "Has shown ad");
        }else{
            double random = Math.random();
            if(random < chanceOfAd)
                retVal = true;
        }

        return retVal;
    }

    @Override
    public void onStop(){
        super.onStop();
        // An ad still loading is skipped and the session flag stays unset, so a later onStart may
        // try again.
        if(interstitial != null && interstitial.isLoaded()){
            interstitial.show();
            appState.setShowedInterstitialThisSession();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.station, menu);
        return super.onCreateOptionsMenu(menu);
    }


    public void startNavigation(View view){
        // A false result from the base class's startNavigation brings up the toast saying maps is
        // not installed.
        boolean success = startNavigation(cs, null);
        if(!success){
            Toast.makeText(this, getString(R.string.googleMapsNotInstalled), Toast.LENGTH_SHORT).show();
        }
    }

    public void stationDetails(View view){
        Intent intent = new Intent(view.getContext(), StationDetailActivity.class);
        intent.putExtra("chargerstation", cs);
        // Passes the current cs, so after a refresh the detail screen gets the fetched station.
        startActivityForResult(intent, 1);
    }

    /**
     * The text is trimmed before saving. Without a Google account name, nothing is written and the
     * user is asked to register a profile.
     */
    public void stationComment(View view){
        String user = getGoogleAccountName();
        String myComment = editTextComment.getText().toString().trim();
        if(user != null){
            saveStationComment(myComment, user);
        }else{
            Toast.makeText(this, R.string.pleaseRegisterProfile, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns the text of the first comment whose user equals the account name, and "" when there
     * is no account or no match.
     */
    public String getCurrentUsersComment(ArrayList<JsonComment> comments){
        String user = getGoogleAccountName();
        if(user != null){
            //Sjekk kommentarene til brukeren.
            for(JsonComment comment : comments){
                if(comment.user.equals(user))
                    return comment.comment;
            }
            return ""; //Fant ingen kommentar med brukerens navn
        }
        return "";
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item as handled here; items not matched fall through to the base class.
        boolean returnVal = true;
        if(item.getItemId() == android.R.id.home){
            finish();
        }else if(item.getItemId() == R.id.refresh_station){
            new MyAsyncTask(this).execute();
        }else if(item.getItemId() == R.id.favorite_station){
            // Toggles the favorite: removal first asks through a dialog, while adding happens at
            // once and a toast reports whether it worked.
            if(c.isFavorite(this, cs)){
                displayDeleteFavoriteDialog();
            }else{
                if(c.addFavoriteChargerStation(this, cs)){
                    Toast.makeText(this, getString(R.string.favoriteSaved), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this, getString(R.string.favoriteSaveFailed), Toast.LENGTH_SHORT).show();
                }
            }
        }else{
            returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }

    public void displayDeleteFavoriteDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back or an outside tap cannot dismiss it; only yes (remove) or no
        // closes it.
        builder.setMessage(R.string.alreadyFavorite)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(c.removeFavoriteChargerStation(StationActivity.this, cs)){
                            Toast.makeText(StationActivity.this, getString(R.string.favoriteRemoved), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(StationActivity.this, getString(R.string.favoriteRemoveFailed), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fetches the station again by its international id and redraws the status fields. The
     * progress dialog is built with the activity in the constructor, shown before the work and
     * dismissed afterwards.
     */
    private class MyAsyncTask extends AsyncTask<Void, Void, Void> {
        ChargerStation updatedCS;
        private ProgressDialog dialog;

        private MyAsyncTask(Activity act){
            dialog = new ProgressDialog(act);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected void onPreExecute() {
            try{
                dialog.setMessage(getText(R.string.gettingRefreshedStatus));
                dialog.show();
            } catch (Exception e) {
                Log.d("Ladestasjon", e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Void... params){
            try {
                // Any failure is logged and leaves updatedCS null, which onPostExecute reports as
                // no data from the server.
                updatedCS = c.getChargerStationDump(cs.metadata.International_id);
            } catch(Exception e){
                Log.e("Ladestasjon", "Could not get stations!", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);

            try {
                if(updatedCS != null){
                    Log.d("Ladestasjon", "Smooth sailing");
                    // Replaced before setStationData, which reads cs rather than its argument.
                    cs = updatedCS;
                    String chargingText = Controller.createStationText(true,
                            cs.attributes.stations.isRealTime(), cs.metadata.Available_charging_points,
                            cs.metadata.Number_charging_points, StationActivity.this);

                    setStationData(cs.metadata, chargingText);

                }else{
                    Toast.makeText(StationActivity.this, getString(R.string.noDataFromServer), Toast.LENGTH_SHORT).show();
                    Log.d("Ladestasjon", getString(R.string.noDataFromServer));
                }
            } catch (Exception e) {
                Toast.makeText(StationActivity.this, getString(R.string.noDataFromServer), Toast.LENGTH_SHORT).show();
                Log.e("Ladestasjon", e.getLocalizedMessage(), e);
            } finally {
                // Runs on every path, including the no-data and exception cases, so the spinner
                // never stays up.
                dismissDialog(dialog);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener registered in initFirebaseStation, so Firebase stops calling back
        // into this activity after it is gone.
        myFirebaseRef.removeEventListener(firebaseListener);
        unbindDrawables(findViewById(R.id.scrollViewStation));
        System.gc();
    }
}
