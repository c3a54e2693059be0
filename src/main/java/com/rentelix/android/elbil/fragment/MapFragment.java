/*
 * Shows charger stations as markers on a MapView and opens a station's details when its marker's
 * info window is tapped. onCreateView checks Google Play services, forwards onCreate to the
 * MapView and starts a background task. That task gathers stations for every country code, first
 * from the app's memory cache and otherwise from disk, and publishes each station with GPS to the
 * UI thread. There each station gets a marker, stored in a map keyed by marker id that the
 * info-window click reads back. The other lifecycle callbacks forward to the MapView, and the
 * my-location layer is on only between onResume and onPause.
 */
package com.rentelix.android.elbil.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.rentelix.android.elbil.DownloadActivity;
import com.rentelix.android.elbil.Ladestasjon;
import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.StationActivity;
import com.rentelix.android.elbil.domain.ChargerStation;
import com.rentelix.android.elbil.domain.IDataPass;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapFragment extends BaseFragment implements GoogleMap.OnMyLocationChangeListener, GoogleMap.OnInfoWindowClickListener {
	
	/**
	 * Cached map object, reset to null for every new view and filled lazily by getGoogleMap.
	 */
	public GoogleMap googleMap;
	MapView mapView;
	/**
	 * Keys are marker ids as returned by Marker.getId(), values are the stations those markers
	 * show.
	 */
	private HashMap<String,ChargerStation> chargerStationHashMap;
    /**
     * Stays null when the host activity does not implement IDataPass, since the failed cast is
     * only logged.
     */
    IDataPass callback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Handle on the interface of the activity implementing IDataPass Interface
            callback = (IDataPass) activity;
        } catch (Exception e) {
        	Log.e("Ladestasjon",e.getLocalizedMessage(),e);
        }
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		getActivity().setTitle(getString(R.string.title_map));
		
		View v = inflater.inflate(R.layout.map_fragment, container, false);
		
		// Gets the MapView from the XML layout
        mapView = (MapView) v.findViewById(R.id.mapView);
        // A map kept from an earlier view of this fragment is not this view's map.
        googleMap = null;

        setHasOptionsMenu(true);

        try {
            // Needs to call MapsInitializer before doing any CameraUpdateFactory calls
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
            // Only SUCCESS initializes the maps library; any other status shows Play services'
            // error dialog with request code 1234, non-cancelable so Back cannot dismiss it.
            switch(status){
            case ConnectionResult.SUCCESS:
            	MapsInitializer.initialize(getActivity().getApplicationContext());
            	break;
            default:
            	Dialog d = GooglePlayServicesUtil.getErrorDialog(status,getActivity(),1234);
            	d.setCancelable(false);
            	d.show();
            	break;
            }
        } catch (Exception e) {
            // GooglePlayServicesNotAvailableException
            Log.e("Ladestasjon", "GooglePlayServicesNotAvailableException! ", e);
        }

        // MapView needs its lifecycle calls forwarded by hand, and onCreate must come before it is
        // used.
        mapView.onCreate(savedInstanceState);

        Ladestasjon appState = (Ladestasjon)getActivity().getApplicationContext();
        // Runs on every view creation, so markers are rebuilt each time the view is recreated.
        new MyAsyncTask(getActivity(),appState).execute();
		
		return v;
	}

    /**
     * Fetches the map only while the cached field is null; the info-window listener is registered
     * once, when a map is first obtained.
     */
    public GoogleMap getGoogleMap(){
        if(googleMap == null){
            googleMap = mapView.getMap();
            if(googleMap == null){
                Log.e("Ladestasjon","MapFragment: getGoogleMap: Unable to load map object!");
            }else {
                googleMap.setOnInfoWindowClickListener(this);
            }

            // The marker lookup is replaced together with the map, because ids from an older map's
            // markers mean nothing on a new one; while the map stays unavailable, each call
            // replaces it again.
            chargerStationHashMap = new HashMap<String, ChargerStation>();
        }
        return googleMap;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case R.id.refresh:
                Intent intent = new Intent(getActivity(), DownloadActivity.class);
                // Request code 111 identifies the refresh download when its result comes back.
                startActivityForResult(intent, 111);
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    /**
     * Drops the whole memory cache, deletes the list file named by c.getListFileName for this
     * country, then removes every marker from the map, not only that country's.
     */
    protected void deleteData(String countryCode){
        Ladestasjon appState = (Ladestasjon)getActivity().getApplicationContext();
        appState.deleteCache();
        String fileName = c.getListFileName(countryCode);

        if(!appState.deleteFile(fileName)){
            Log.e("Ladestasjon","Could not delete: " + fileName);
        }

        if(getGoogleMap() != null) getGoogleMap().clear();
        System.gc();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
        // Reads the map straight from the MapView, so the cached googleMap field is left
        // untouched.
        if(mapView.getMap() != null) {
            mapView.getMap().setMyLocationEnabled(true);
            mapView.getMap().setOnMyLocationChangeListener(this);
        }else{
            Log.e("Ladestasjon","MapFragment: onResume: Unable to load map object!");
        }
	}
	
	@Override
	public void onPause() {
        if(mapView.getMap() != null) {
           // Turned off before super.onPause so location updates stop while the fragment is
           // paused.
           mapView.getMap().setMyLocationEnabled(false);
        }else{
            Log.e("Ladestasjon","MapFragment: onPause: Unable to load map object!");
        }
		super.onPause();
		mapView.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onMyLocationChange(Location location) {
        if(mapView.getMap() == null){
            Log.d("Ladestasjon","Map is null, have to wait...");
        }else{

            try{
                // Zoom 12 centers on the user at roughly city scale.
                CameraPosition camPos = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(12).build();

                CameraUpdate myLoc = CameraUpdateFactory.newCameraPosition(camPos);
                mapView.getMap().moveCamera(myLoc);
                // Best done only once
                mapView.getMap().setOnMyLocationChangeListener(null);

            }catch(NullPointerException e){
                Log.e("Ladestasjon","Map is not accessible yet!, have to wait...");
            }

        }
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The station is found through the id stored when onProgressUpdate added this marker.
		ChargerStation cs = chargerStationHashMap.get(marker.getId());
        Intent intent = new Intent(getActivity(),StationActivity.class);
        intent.putExtra("chargerstation", cs);

        startActivityForResult(intent, 0);
	}
	
	/**
	 * Progress values are single stations, passed from the worker thread to onProgressUpdate one
	 * by one.
	 */
	private class MyAsyncTask extends AsyncTask<Void,ChargerStation,Void> {
		private  ProgressDialog dialog;
		String dataDump;		
		Context context;
		Ladestasjon appState;
		List<ChargerStation> list;
		
		private MyAsyncTask(Context context, Ladestasjon appState){
			this.context = context;
			this.appState = appState;
			// Built in the constructor because the task is created on the UI thread.
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		
		protected void onPreExecute(){
	        try {
	        	dialog.setMessage(getText(R.string.gettingData));
	            dialog.show();
	        } catch (Exception e) {
	            Log.d("Ladestasjon", e.getMessage());
	        }
	    }
	         
	    protected Void doInBackground(Void ... params) {
			try{
				list = new ArrayList<ChargerStation>();
				List<String> countries = c.getCountryCodes();

				for(String countryCode : countries){
					List<ChargerStation> localList = null;

					// Memory cache wins; a list read from disk is put into the memory cache so the
					// next run skips the disk. Countries found in neither place add nothing.
					if(appState.hasChargerStationCached(countryCode)){
						Log.d("Ladestasjon","Reading stations from memory cache! " + countryCode);
						localList = appState.getChargerStationCache(countryCode);
						list.addAll(localList);
					}else{

						if(c.listExistsOnDisk(appState, countryCode)){
							Log.d("Ladestasjon","Local list file exists, reading " + countryCode);
							localList = c.loadList(appState,countryCode);
						}

						if(localList != null){
							Log.d("Ladestasjon","Local list read OK! :) " + countryCode);
							appState.setChargerStationCache(countryCode, localList);
							list.addAll(localList);

						}else{
							Log.d("Ladestasjon","Could not find local list " + countryCode);
						}
					}					
				} 
									
				if(list != null){
					for(ChargerStation cs : list){
						// Stations without GPS data get no marker.
						if(cs.metadata.hasGPS()){
							// Triggers onProgressUpdate on the UI thread
							publishProgress(cs);
						}
					}
				}

			}catch (Exception e) {
			    Log.e("Ladestasjon", "Could not get stations!", e);
			}					
		    return null;
		}

        // Called by publishProgress(cs)
	    protected void onProgressUpdate(ChargerStation ... csArray) {
            ChargerStation cs = csArray[0];
            if(getGoogleMap() != null) {
                Marker marker = getGoogleMap().addMarker(new MarkerOptions()
                        .position(new LatLng(cs.metadata.getLat(), cs.metadata.getLon()))
                        .title(cs.metadata.getName()).snippet(cs.metadata.getStreet()));

                // An empty lookup means this is the first marker on the current map. For example,
                // the first published station finds size 0 and changes the dialog text; after its
                // put the size is 1, so the text is set only once.
                if (chargerStationHashMap.size() == 0) {
                    try {
                        dialog.setMessage(getText(R.string.creatingMarkers));
                    } catch (Exception e) {
                        Log.e("Ladestasjon", e.getLocalizedMessage(), e);
                    }
                }
                chargerStationHashMap.put(marker.getId(), cs);
            }else{
                Log.e("Ladestasjon","Google Map is not available!");
            }
	    }
	    
	    protected void onPostExecute(Void response) {  
	        super.onPostExecute(response);    		
	        // Runs even when loading failed, because doInBackground catches its own exceptions.
	        dismissDialog(dialog);
	    }
	}

    /**
     * Shows a one-item list titled with the station name; choosing the item opens StationActivity
     * with the station, which is final so the listener can use it.
     */
    public void showListItemDialog(final ChargerStation selected){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_launcher).setTitle(selected.metadata.getName());
        builder.setItems(new CharSequence[] { getText(R.string.openStation) }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                Intent intent = new Intent(getActivity(), StationActivity.class);
                intent.putExtra("chargerstation", selected);
                startActivityForResult(intent, 0);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only logs: isVisible() tells whether the fragment was already shown, and the hint tells the
     * new state.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        Log.d("Ladestasjon", "MapFragment setUserVisibleHint: " + isVisibleToUser);

        super.setUserVisibleHint(isVisibleToUser);

        if (this.isVisible()) {
            if (!isVisibleToUser) // If we are becoming invisible, then...
            {
                Log.d("Ladestasjon", "MapFragment Not visible anymore.");

            }
        } else {
            Log.d("Ladestasjon", "MapFragment was invisible, now: " + isVisibleToUser);
        }
    }
}
