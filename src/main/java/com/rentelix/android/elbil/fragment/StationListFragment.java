/*
 * Shows the charger stations nearest the user, reusing a list the host activity already holds or
 * else downloading a new one. Loading starts from onActivityCreated, the refresh menu item or a
 * permission grant, and goes into startNewAsyncTask, which needs network access and a location.
 * When no location is known, it first starts network and GPS listeners, and the first accurate
 * enough fix restarts the download through gotLock. MyAsyncTask fetches stations in the
 * background, trims them by the connector preferences, passes the list to the host activity
 * through IDataPass and binds it to the ListView. The preference fields, the static userLocation
 * and the list field are shared by all these steps.
 */
package com.rentelix.android.elbil.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.StationActivity;
import com.rentelix.android.elbil.adapter.StationAdapter;
import com.rentelix.android.elbil.domain.ChargerStation;
import com.rentelix.android.elbil.domain.IDataPass;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class StationListFragment extends BaseFragment {

    /**
     * Request codes that say which action to resume once location permission is granted: 101
     * resumes a download, 102 resumes a fresh location lock.
     */
    private static final int REQUEST_LOCATION = 101;
    private static final int REQUEST_LOCATION_FRESHGPS = 102;

    /**
     * Preference text, parsed with Integer.parseInt only when the filtered list is trimmed; the
     * default is "20".
     */
    String stationCount;
    /**
     * How many stations to fetch when any connector type is hidden, so that enough remain after
     * filtering; the default is "100".
     */
    String overdrive;
    /**
     * The connector flags all default to true; if any one is false, downloads are filtered.
     */
    boolean showSchuko;
    boolean showType2andSchuko;
    boolean showCHAdeMO;
    boolean showComboPlusCHAdeMO;
    boolean showCCSCombo;
    boolean showType2;
    boolean showTesla;
    boolean showOthers;
    /**
     * Passed unchanged as the distance argument of every station query.
     */
    String distance = "600000";
    /**
     * Set by startNewAsyncTask before each download and read by the background thread in
     * doInBackground.
     */
    static Location userLocation;
    /**
     * Network fixes count only when their reported accuracy is below 500 metres; the same value is
     * the minimum distance between network updates.
     */
    private static int accuracy = 500;
    /**
     * The GPS counterpart of accuracy, with a stricter 350 metre threshold.
     */
    private static int accuracyGPS = 350;
    AdView adView;
    boolean locationAvailable;
    /**
     * Recreated on each triggerRefreshLocation and closed by stopLocationListeners or by a
     * provider being disabled.
     */
    ProgressDialog locationDialog;

    /**
     * Both listeners are rebuilt on each location request; stopLocationListeners removes whichever
     * are current.
     */
    LocationListener listenerCoarse;
    LocationListener listenerFine;

    protected ImageLoader loader;

    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute.
     */
    List<ChargerStation> list;
    StationAdapter adapter;
    ListView lv;

    private WeakReference<MyAsyncTask> asyncTaskWeakRef;

    /**
     * The host activity, cast in onAttach; it supplies an earlier downloaded list and receives new
     * ones.
     */
    IDataPass callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment survives activity recreation, so the list, the preferences and the
        // listeners keep their values across rotation.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
        loader = ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.list_fragment, container, false);
        lv = (ListView) rootView.findViewById(R.id.cardListView);
        lv.setOnItemClickListener(clickListener);
        adView=(AdView) rootView.findViewById(R.id.ad);
        loadAd(adView);
        // Pauses image loading while the list scrolls or flings, and resumes it when the list
        // stops.
        PauseOnScrollListener listener = new PauseOnScrollListener(loader,
                true, true);
        lv.setOnScrollListener(listener);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_closest));
        // A list the host kept from an earlier download is reused, so returning to this screen
        // does not fetch again.
        this.list = callback.getChargersDownloaded();
        loadPrefs();
        if(this.list != null){
            Log.d("Ladestasjon", "Got stations, are not downloading any new ones: " + this.list.size());
            this.createAdapter(this.list);
        } else {
            if(hasLocationPermission()) {
                Log.d("Ladestasjon", "Did NOT get any stations, we download new!");
                startNewAsyncTask(null);
            }
            else {
                // Downloading waits for the permission answer; onRequestPermissionsResult resumes
                // it on a grant.
                requestLocationPermission(REQUEST_LOCATION);
            }
        }
    }

    /**
     * A non-null location is a fresh fix from gotLock. With null, getLocation supplies the
     * location; if that gives nothing, a live fix is requested instead, and gotLock calls back
     * here with it, so the download waits for that fix.
     */
    private void startNewAsyncTask(Location location) {
        if (!isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.noNetwork), Toast.LENGTH_SHORT).show();
        } else {
            // Re-read so that settings changed since the fragment was created apply to this
            // download.
            loadPrefs();
            if(location != null)
                userLocation=location;
            else
                userLocation=getLocation(getActivity());
            if(userLocation != null) {
                MyAsyncTask asyncTask = new MyAsyncTask(this);
                this.asyncTaskWeakRef = new WeakReference<MyAsyncTask>(asyncTask);
                asyncTask.execute();
            } else {
                triggerRefreshLocation();
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // If the host does not implement IDataPass, the failure is only logged and callback keeps
        // its earlier value.
        try {
            callback = (IDataPass) activity;
        } catch (Exception e) {
            Log.e("Ladestasjon", e.getLocalizedMessage(), e);
        }
    }


    /**
     * Refresh downloads again from the known location, while myLocation first forces a new fix.
     * When permission is missing, each asks for it with the request code that later resumes that
     * same action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.refresh) {
            if(hasLocationPermission()) {
                startNewAsyncTask(null);
            }
            else {
                requestLocationPermission(REQUEST_LOCATION);
            }
        } else if (item.getItemId() == R.id.myLocation) {
            if(hasLocationPermission()) {
                triggerRefreshLocation();
            }
            else {
                requestLocationPermission(REQUEST_LOCATION_FRESHGPS);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * A null list shows a toast and keeps the current adapter, so the rows already shown stay on
     * screen.
     */
    public void createAdapter(List<ChargerStation> myList) {
        if (myList != null) {
            adapter = new StationAdapter(getActivity().getApplicationContext(), R.layout.list_item, myList);
            lv.setAdapter(adapter);
        } else {
            try {
                Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Log.e("Ladestasjon", ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * Opens StationActivity for the tapped row.
     */
    ListView.OnItemClickListener clickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(view.getContext(), StationActivity.class);
            // The row's station as the adapter shows it; a refresh may have replaced the list field.
            intent.putExtra("chargerstation", (ChargerStation) parent.getItemAtPosition(position));
            startActivityForResult(intent, 0);
        }
    };

    /**
     * As an inner class, the task reads and writes the fragment's fields directly. Its spinner is
     * shown in onPreExecute and closed in onPostExecute.
     */
    private class MyAsyncTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<StationListFragment> fragmentWeakRef;
        private ProgressDialog dialog;

        private MyAsyncTask(StationListFragment fragment) {
            this.fragmentWeakRef = new WeakReference<StationListFragment>(fragment);
            // The dialog is built on the fragment's activity, so the task has to be created while
            // the fragment is attached.
            this.dialog = new ProgressDialog(fragment.getActivity());
            this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected void onPreExecute() {
            try {
                dialog.setMessage(getText(R.string.gettingData));
                dialog.show();
            } catch (Exception e) {
                Log.d("Ladestasjon", e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A failed download leaves no list, so the earlier one is not shown again as new.
                list = null;
                // All eight connector flags decide this. With all eight on, no filtering happens and
                // stationCount stations are fetched.
                boolean filteringActive = isFilteringActive();
                // Worked example: stationCount "20", overdrive "100", Tesla hidden. The query asks
                // for 100 stations and filtering runs. If 37 are left, the list is cut to the
                // first 20; if 12 are left, all 12 are kept.
                String stationsToDownload = stationCount;
                if(filteringActive) {
                    Log.d("Ladestasjon", "Overdrive is set to: " + overdrive);
                    stationsToDownload=overdrive;
                }
                // The result replaces list; userLocation was set by startNewAsyncTask just before
                // the task started.
                list = c.getNearestChargerStations(userLocation.getLatitude(), userLocation.getLongitude(), distance, stationsToDownload);
                if(filteringActive) {
                    Log.d("Ladestasjon", "Filtering is active...");
                    list = c.filterList(list, showSchuko, showType2andSchuko, showCHAdeMO, showType2, showTesla, showOthers,
                            showComboPlusCHAdeMO, showCCSCombo);
                    if(list != null) {
                        // A non-numeric stationCount throws here; the catch below logs it and
                        // leaves the filtered, untrimmed list in place.
                        int stationCountInt = Integer.parseInt(stationCount);
                        if(list.size() > stationCountInt) {
                            Log.d("Ladestasjon", "Cutting list, got " + list.size() + ", but only need "+stationCountInt);
                            // Keeps the first stationCount entries, in the order the query
                            // returned them.
                            list = list.subList(0,stationCountInt);
                        } else {
                            Log.d("Ladestasjon", "List size " + list.size() + " is fine!");
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Ladestasjon", "Could not get stations!", e);
            }
            return null;
        }

        /**
         * Hiding a single type, for example showTesla false, is enough to make this true.
         */
        private boolean isFilteringActive() {
            boolean result = true;
            if(showSchuko && showType2andSchuko && showCHAdeMO && showType2 && showTesla && showOthers
                    && showComboPlusCHAdeMO && showCCSCombo)
                result=false;
            return result;
        }

        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);
            // If the fragment has been collected, the method returns before the finally block, so
            // nothing is shown.
            StationListFragment station = this.fragmentWeakRef.get();
            if (station == null) {
                return;
            } else {
                try {
                    if (list != null) {
                        // The host receives the list first, so a later onActivityCreated can reuse
                        // it through getChargersDownloaded.
                        callback.onChargersDownloaded(list);
                        createAdapter(list);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.noDataFromServer), Toast.LENGTH_SHORT).show();
                        Log.d("Ladestasjon", getString(R.string.noDataFromServer));
                    }

                } catch (Exception e) {
                    Log.e("Ladestasjon", e.getLocalizedMessage(), e);
                    try {
                        Toast.makeText(getActivity(), getString(R.string.noDataFromServer), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        Log.e("Ladestasjon", e.getLocalizedMessage(), ex);
                    }

                } finally {
                    // Runs on success, on an empty result and on an exception alike, so the
                    // spinner always closes once the fragment is still reachable.
                    dismissDialog(dialog);
                }
            }
        }
    }

    /**
     * getProviders(false) lists providers whether or not they are enabled. Each provider present
     * gets its own listener, with 500 ms between updates. Whichever listener first accepts a fix
     * calls gotLock, which removes both listeners.
     */
    private void triggerRefreshLocation() {
        createLocationListeners();
        List<String> list = getLocationManager(getActivity().getApplicationContext()).getProviders(false);
        // A new dialog is made on each call; enableDialog shows it only if it is not already
        // showing.
        locationDialog = new ProgressDialog(getActivity());
        // With neither provider present, a toast is shown and no listener or dialog is started.
        if(!list.contains(LocationManager.NETWORK_PROVIDER) && !list.contains(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getActivity(),R.string.could_not_find_position,Toast.LENGTH_SHORT).show();
        } else {
            enableDialog();
            if(list.contains(LocationManager.NETWORK_PROVIDER)) {
                getLocationManager(getActivity().getApplicationContext()).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, accuracy, listenerCoarse);
            }
            if(list.contains(LocationManager.GPS_PROVIDER)) {
                getLocationManager(getActivity().getApplicationContext()).requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, accuracyGPS, listenerFine);
            }
        }
    }

    private void enableDialog() {
        try {
            // Skipping a dialog that is already showing avoids calling show twice on it.
            if(locationDialog != null && !locationDialog.isShowing()) {
                locationDialog.setMessage(getString(R.string.findingYourPosition));
                locationDialog.show();
            }
        } catch (Exception e) {
            Log.e("Ladestasjon", "Unable to show dialog!", e);
        }
    }

    private void createLocationListeners() {
        listenerCoarse = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Only these three statuses change locationAvailable; any other value leaves it as
                // it was.
                switch(status){
                    case LocationProvider.AVAILABLE:
                        locationAvailable=true;
                        break;
                    case LocationProvider.OUT_OF_SERVICE:
                        locationAvailable=false;
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        locationAvailable=false;
                        break;
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            // Removes only this listener and closes the dialog; the other provider's listener
            // keeps running.
            @Override
            public void onProviderDisabled(String provider) {
                try {
                    if(getActivity() != null)
                        getLocationManager(getActivity().getApplicationContext()).removeUpdates(this);
                    dismissDialog(locationDialog);
                } catch (Exception e) {
                    Log.e("Ladestasjon", e.getLocalizedMessage(), e);
                }
            }

            @Override
            public void onLocationChanged(Location location) {
                // hasAccuracy is checked because getAccuracy returns 0.0 when no accuracy is
                // known, which would pass the test. A fix with 120 m accuracy is accepted, while
                // one with 800 m is ignored and the listener keeps waiting.
                if(location.getAccuracy() < accuracy && location.hasAccuracy()) {
                    gotLock(location, R.string.got_network_position);
                }
            }
        };
        listenerFine = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                switch(status){
                    case LocationProvider.AVAILABLE:
                        locationAvailable=true;
                        break;
                    case LocationProvider.OUT_OF_SERVICE:
                        locationAvailable=false;
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        locationAvailable=false;
                        break;
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                try {
                    if(getActivity() != null)
                        getLocationManager(getActivity().getApplicationContext()).removeUpdates(this);
                    dismissDialog(locationDialog);
                } catch (Exception e) {
                    Log.e("Ladestasjon", e.getLocalizedMessage(), e);
                }
            }

            @Override
            public void onLocationChanged(Location location) {
                // Same rule with the GPS threshold: a 200 m fix locks, a 400 m fix is ignored.
                if(location.getAccuracy() < accuracyGPS && location.hasAccuracy()) {
                    gotLock(location, R.string.got_gps_position);
                }
            }
        };
    }

    /**
     * Listeners stop first, so further fixes cannot start a second download. The download then
     * uses this fix directly, and any failure is logged.
     */
    protected void gotLock(Location location, int messageId) {
        try {
            stopLocationListeners();
            Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
            startNewAsyncTask(location);
        } catch (Exception e) {
            Log.e("Ladestasjon", "Unable to update data!");
        }
    }

    /**
     * Removes both current listeners and closes the location dialog; used after a lock and in
     * onPause.
     */
    private void stopLocationListeners() {
        if(listenerCoarse != null)
            getLocationManager(getActivity().getApplicationContext()).removeUpdates(listenerCoarse);
        if(listenerFine != null)
            getLocationManager(getActivity().getApplicationContext()).removeUpdates(listenerFine);
        dismissDialog(locationDialog);
    }

    /**
     * Defaults: 20 stations shown, 100 fetched when filtering, and every connector type shown.
     */
    private void loadPrefs() {
        this.stationCount = getPrefs().getString("stationCount", "20");
        this.overdrive=getPrefs().getString("overdrive", "100");
        this.showSchuko=getPrefs().getBoolean("Schuko", true);
        this.showType2andSchuko=getPrefs().getBoolean("type2andSchuko", true);
        this.showCHAdeMO=getPrefs().getBoolean("CHAdeMO", true);
        this.showType2=getPrefs().getBoolean("type2", true);
        this.showTesla=getPrefs().getBoolean("tesla", true);
        this.showOthers=getPrefs().getBoolean("others", true);
        this.showComboPlusCHAdeMO = getPrefs().getBoolean("ComboPlusCHAdeMO", true);
        this.showCCSCombo = getPrefs().getBoolean("CCSCombo",true);
    }

    /**
     * Pro users get the ad view hidden and disabled; everyone else gets a request with an empty
     * listener.
     */
    private void loadAd(AdView ad) {
        if(ad != null) {
            boolean isPro = isPro();
            if(isPro) {
                ad.setEnabled(false);
                ad.setVisibility(View.GONE);
            } else {
                ad.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailedToLoad(int errorcode) {
                    }
                });
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                ad.loadAd(adRequest);
            }
        }
    }

    @Override
    public void onPause() {
        // Location updates stop while the fragment is paused; a new fix needs another request.
        stopLocationListeners();
        if(adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("Ladestasjon", "onRequestPermissionsResult, requestCode " + requestCode);
        switch (requestCode) {
            case REQUEST_LOCATION:
                // grantResults can be empty when the permission request was interrupted, so the
                // length is checked before the first entry is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Permission granted.
                    startNewAsyncTask(null);
                }
                break;
            case REQUEST_LOCATION_FRESHGPS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Permission granted.
                    triggerRefreshLocation();
                }
                break;
            // Request codes this fragment did not issue go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
