/*
 * Shows charging stations as coloured markers on a Google map, with one colour per connector kind
 * and connector kinds filtered by preferences read at creation. onCreate checks Play Services and
 * requests the map, and onMapReady stores the map and starts a background task. That task loads
 * the station list, picks a colour for each station with GPS, and queues the marker options. Back
 * on the UI thread, the task adds the markers and records each marker id against its station in a
 * shared map. Info-window clicks and the two-tap navigation mode use that map to turn a marker
 * back into a station, and an empty list brings up a prompt to download data instead.
 */
package com.rentelix.android.elbil;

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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rentelix.android.elbil.domain.ChargerStation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself for location changes, info-window clicks, map readiness and marker clicks, so
 * every map event comes back to the methods below.
 */
public class MyMapActivity extends BaseActivity implements GoogleMap.OnMyLocationChangeListener,
		GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

	/**
	 * Connector filters read in loadPrefs, each defaulting to true; getMarkerColor gives no colour
	 * to a station whose matching kinds are all switched off, so that station gets no marker.
	 */
	boolean showSchuko;
	boolean showType2andSchuko;
	boolean showCHAdeMO;
	boolean showType2;
	boolean showTesla;
	boolean showOthers;
	boolean showComboPlusCHAdeMO;
	boolean showCCSCombo;
	/**
	 * Keyed by Marker.getId() and filled only in onPostExecute; a marker with no entry yields null
	 * from get.
	 */
	private HashMap<String, ChargerStation> chargerStationHashMap;
	MapView mapView;
	public GoogleMap googleMap;
	TextView navGuide;
	private MyAsyncTask myAsyncTask;
	/**
	 * Mirrors the toggle button; onMarkerClick ignores taps while it is false.
	 */
	boolean navGuideEnabled;
	ToggleButton toggleModeButton;
	/**
	 * startNav holds the first tapped marker and endNav the second during navigation mode; both
	 * are reset by startNavGuide.
	 */
	Marker startNav;
	Marker endNav;

	/**
	 * Built once in onCreate and shared by every marker of the same connector kind.
	 */
	BitmapDescriptor bitmapAzure;
	BitmapDescriptor bitmapOrange;
	BitmapDescriptor bitmapRed;
	BitmapDescriptor bitmapYellow;
	BitmapDescriptor bitmapGreen;
	BitmapDescriptor bitmapMagenta;
	BitmapDescriptor bitmapViolet;
	BitmapDescriptor bitmapCyan;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_fragment);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Filters must be set before the background task calls getMarkerColor, which starts only
		// later from onMapReady.
		loadPrefs();
		
		navGuideEnabled = false;

		mapView = (MapView) findViewById(R.id.mapView);
		navGuide = (TextView) findViewById(R.id.navGuide);
		toggleModeButton = (ToggleButton) findViewById(R.id.toggleModeButton);
		
		toggleModeButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking resets any half-made start/end selection and asks for a start
						// station; unchecking restores the description text.
						if (isChecked) {
							startNavGuide();
							navGuideEnabled = true;
						} else {
							navGuide.setText(R.string.navGuideDesc);
							navGuideEnabled = false;
						}

					}
				});

		try {
			long startTime = System.currentTimeMillis();
			
			int status = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(getApplicationContext());
			// Without Play Services, a non-cancelable error dialog is shown and creation returns
			// before getMapAsync, so onMapReady never runs and no stations load.
			if (status != ConnectionResult.SUCCESS) {
				// Google Play Services are not available
				Dialog d = GooglePlayServicesUtil.getErrorDialog(status,
						this, 1234);
				d.setCancelable(false);
				d.show();
				return;
			} else {
				// Google Play Services are available
				MapsInitializer.initialize(getApplicationContext());
				
				long stopTime = System.currentTimeMillis();
				long elapsedTime = stopTime - startTime;
				Log.d("Ladestasjon", "Google Play initialize time: "
						+ elapsedTime);
			} 
		} catch (Exception e) {
			// A failure in the check or in initialize is only logged, and creation goes on to set
			// up the map view.
			Log.e("Ladestasjon", "GooglePlayServicesNotAvailableException! ", e);
		}

		// MapView needs the activity lifecycle forwarded to it, starting with onCreate before the
		// map is requested.
		mapView.onCreate(savedInstanceState);
		bitmapAzure = BitmapDescriptorFactory
				.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
		bitmapOrange = BitmapDescriptorFactory
				.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE);
		bitmapRed = BitmapDescriptorFactory
				.defaultMarker(BitmapDescriptorFactory.HUE_RED);
		bitmapYellow = BitmapDescriptorFactory
				.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW);
		bitmapGreen = BitmapDescriptorFactory
				.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
		bitmapMagenta = BitmapDescriptorFactory
				.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA);
		bitmapViolet = BitmapDescriptorFactory
				.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);
		bitmapCyan = BitmapDescriptorFactory
				.defaultMarker(BitmapDescriptorFactory.HUE_CYAN);

		chargerStationHashMap = new HashMap<String, ChargerStation>();

		// Markers are added through googleMap, which only onMapReady sets, so loading starts there.
		mapView.getMapAsync(this);

	}
	
	/**
	 * Loads stations off the UI thread and hands {station, icon, options} triples to
	 * onPostExecute, because markers are added to the GoogleMap only on the main thread.
	 */
	private class MyAsyncTask extends AsyncTask<Void, Object, Void> {
		
		String dataDump;
		List<ChargerStation> list;
		/**
		 * Set only when the list is non-null but empty; a null list leaves it false, so no
		 * download prompt appears.
		 */
		private boolean noDataYet;
		private ProgressDialog dialog;
		Context context;
		Ladestasjon appState;
		/**
		 * Written only in doInBackground and read only in onPostExecute, which AsyncTask runs
		 * after the background work has finished.
		 */
		ArrayList<Object[]> readyForUIThread;

		private MyAsyncTask(Context context, Ladestasjon appState) {
			this.context = context;
			this.appState = appState;
			readyForUIThread = new ArrayList<Object[]>();
			// initialize the dialog
			this.dialog = new ProgressDialog(context);
			this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(getText(R.string.loadingDataFromFile));
				dialog.show();
			} catch (Exception e) {
				Log.d("Ladestasjon", e.getMessage());
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... params) {
			
			long startTime = System.currentTimeMillis();
			
			Log.d("Ladestasjon", "doInBackground start...");
			try {

				// Any exception here or in the loop is logged, and the triples queued so far are
				// still added as markers.
				list = c.loadFromCacheOrFile(appState);

				if (list != null) {
					if (list.size() > 0) {
						for (ChargerStation cs : list) {
							// Stations without coordinates get no marker.
							if (cs.metadata.hasGPS()) {
								
								BitmapDescriptor choosenColor = null;
								// When a station lacks connector data, getMarkerColor throws;
								// choosenColor then stays null and makeMarkerReady drops the
								// station.
								try {
									choosenColor = getMarkerColor(cs);
								} catch (NullPointerException e) {
									// Happens when some stations has no information in the connectors fields
									Log.e("Ladestasjon", "This station has no connectors! " + cs.metadata.International_id);
								}
								
								LatLng latLon = cs.metadata.getLatAndLon();
								MarkerOptions markerOptions = new MarkerOptions()
										.position(latLon)
										.title(cs.metadata.name)
										.icon(choosenColor)
										.snippet(cs.metadata.Street);
								// The order is fixed: index 0 station, 1 icon, 2 options, as read
								// back in makeMarkerReady and onPostExecute.
								Object[] parameters = { cs, choosenColor,
										markerOptions };
								makeMarkerReady(parameters);
							}
						}
					} else {
						noDataYet = true;
					}
				}
			} catch (Exception e) {
				Log.e("Ladestasjon", "Could not get stations!", e);
			}
			
			long stopTime = System.currentTimeMillis();
			long elapsedTime = stopTime - startTime;
			Log.d("Ladestasjon", "doInBackground done! " + elapsedTime);
			return null;
		}

		/**
		 * Queues only stations with a colour, so stations hidden by every matching filter, or with
		 * no connectors, never reach the map.
		 */
		private void makeMarkerReady(Object[] param) {
			BitmapDescriptor choosenColor = (BitmapDescriptor) param[1];
			if (choosenColor != null) {
				readyForUIThread.add(param);
			} 
		}

		@SuppressWarnings("unused")
		@Override
		protected void onPostExecute(Void response) {
			super.onPostExecute(response);
			
			long startTime = System.currentTimeMillis();
			
			Log.e("Ladestasjon", "onPostExecute");
			try {

				// With an empty list nothing was queued, so the prompt is the only visible result.
				if (noDataYet) {
					showDownloadDialog();
				}
				
				// If the map is still null, addMarker throws; the catch below shows a toast and
				// the remaining markers are skipped.
				for (Object[] param : readyForUIThread) {
					ChargerStation cs = (ChargerStation) param[0];
					MarkerOptions markerOptions = (MarkerOptions) param[2];
						Marker marker = getGoogleMap().addMarker(markerOptions);
						// Links the marker to its station so that clicks and navigation can find
						// it later.
						chargerStationHashMap.put(marker.getId(), cs);
				}

			} catch (Exception ex) {
				Log.e("Ladestasjon", ex.getLocalizedMessage(), ex);
				try {
					Toast.makeText(
							MyMapActivity.this,
							getString(R.string.noDataFromServer),
							Toast.LENGTH_SHORT).show();
				} catch (Exception toastEx) {
					Log.e("Ladestasjon", toastEx.getLocalizedMessage(), toastEx);
				}
			} finally {
				// The spinner is dismissed on success and on failure alike.
				dismissDialog(dialog);
			}
			
			long stopTime = System.currentTimeMillis();
			long elapsedTime = stopTime - startTime;
			Log.d("Ladestasjon", "onPostExecute done! " + elapsedTime);
		}
		
		protected void onPostExecuteOld(Void response) {
			super.onPostExecute(response);
			
			long startTime = System.currentTimeMillis();
			
			Log.e("Ladestasjon", "onPostExecute");
			try {

				if (noDataYet) {
					showDownloadDialog();
				}

			} catch (Exception ex) {
				Log.e("Ladestasjon", ex.getLocalizedMessage(), ex);
				try {
					Toast.makeText(
							MyMapActivity.this,
							getString(R.string.noDataFromServer),
							Toast.LENGTH_SHORT).show();
				} catch (Exception toastEx) {
					Log.e("Ladestasjon", toastEx.getLocalizedMessage(), toastEx);
				}
			} finally {
				dismissDialog(dialog);
			}
			
			long stopTime = System.currentTimeMillis();
			long elapsedTime = stopTime - startTime;
			Log.d("Ladestasjon", "onPostExecute done! " + elapsedTime);
		}
	}

	/**
	 * Clears both selections so the next marker tap becomes the start station again.
	 */
	private void startNavGuide() {
		startNav = null;
		endNav = null;
		navGuide.setText(R.string.choseStartCharger);
	}

	/**
	 * Null until onMapReady has run; it only logs, so callers must check the result themselves.
	 */
	private GoogleMap getGoogleMap() {
		if (googleMap == null) {
			Log.d("Ladestasjon", "getGoogleMap is NULL yet...!!");
		}
		return googleMap;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.kartmeny, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		// Opens the download screen and closes the map.
		if (item.getItemId() == R.id.refresh2) {
			Intent myIntent = new Intent(MyMapActivity.this,
					DownloadActivity.class);
			MyMapActivity.this.startActivityForResult(myIntent, 111);
			finish();
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.mymapinfo) {
			showInfoDialog();
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	private void showInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.mapInfo).setTitle(R.string.mapInfoTitle);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Removes the cached list and the stored file for the country, then clears the markers if the
	 * map exists.
	 */
	protected void deleteData(String countryCode) {
		appState.deleteCache();
		String fileName = c.getListFileName(countryCode);
		if (!appState.deleteFile(fileName)) {
			Log.e("Ladestasjon", "Could not delete: " + fileName);
		}

		//clear current map
		if (getGoogleMap() != null) {
			getGoogleMap().clear();
		}

		// Only a hint to the runtime; the deletions above do not depend on it.
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
				
		// The my-location layer is switched on at each resume, but the camera-moving listener is
		// attached only until a position has been found this session.
		if (mapView.getMap() != null) {
			mapView.getMap().setMyLocationEnabled(true);
			if (!appState.hasFoundPositionThisSession()) {
				mapView.getMap().setOnMyLocationChangeListener(this);
			}
		} else {
			Log.e("Ladestasjon", "MapFragment: onResume: Unable to load map object!");
		}
	}

	/**
	 * Keys must match the ones the preference screen writes; a missing key counts as shown.
	 */
	private void loadPrefs() {
		showSchuko = getPrefs().getBoolean("Schuko", true);
		showType2andSchuko = getPrefs().getBoolean("type2andSchuko", true);
		showCHAdeMO = getPrefs().getBoolean("CHAdeMO", true);
		showType2 = getPrefs().getBoolean("type2", true);
		showTesla = getPrefs().getBoolean("tesla", true);
		showOthers = getPrefs().getBoolean("others", true);
		showComboPlusCHAdeMO = getPrefs().getBoolean("ComboPlusCHAdeMO", true);
		showCCSCombo = getPrefs().getBoolean("CCSCombo", true);

	}

	@Override
	public void onPause() {
		// Turns the location layer off while paused; onResume turns it back on.
		if (mapView.getMap() != null) {
			mapView.getMap().setMyLocationEnabled(false);
		} else {
			Log.e("Ladestasjon",
					"MapFragment: onPause: Unable to load map object!");
		}
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// A load still running adds no markers to the finished activity and leaves no dialog.
		if (myAsyncTask != null) {
			myAsyncTask.cancel(false);
			dismissDialog(myAsyncTask.dialog);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	/**
	 * On the first fix, moves the camera to that point at zoom 12, then detaches the listener and
	 * marks the session so that onResume does not attach it again.
	 */
	@Override
	public void onMyLocationChange(Location location) {
		if (mapView.getMap() == null) {
			Log.d("Ladestasjon", "Map is null, have to wait...");
		} else {
			try {
				CameraPosition camPos = new CameraPosition.Builder()
						.target(new LatLng(location.getLatitude(), location
								.getLongitude())).zoom(12).build();

				CameraUpdate myLoc = CameraUpdateFactory
						.newCameraPosition(camPos);
				mapView.getMap().moveCamera(myLoc);
				// remove immediately so we only move to current location once
				mapView.getMap().setOnMyLocationChangeListener(null);
				// remember that we have been here
				appState.foundPositionThisSession();
			} catch (NullPointerException e) {
				Log.e("Ladestasjon",
						"Map is not accessible yet!, have to wait...");
			}
		}
	}

	/**
	 * Shows one option that opens StationActivity with the station under the "chargerstation"
	 * extra, the same key onInfoWindowClick uses.
	 */
	public void showListItemDialog(final ChargerStation selected) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher).setTitle(
				selected.metadata.getName());
		builder.setItems(new CharSequence[] { getText(R.string.openStation) }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				Intent myIntent = new Intent(MyMapActivity.this,
						StationActivity.class);
				myIntent.putExtra("chargerstation", selected);
				startActivityForResult(myIntent, 0);
			}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The order of checks sets priority: a station with Schuko and CHAdeMO is azure, or magenta if
	 * Schuko is hidden. A Schuko-only station with Schuko hidden returns null rather than red, so
	 * it gets no marker.
	 */
	public BitmapDescriptor getMarkerColor(ChargerStation cs) {
		boolean hasFoundType = false;
		if (cs.attributes.connectors.isOneOrMoreSchuko()) {
			hasFoundType = true;
			if (showSchuko) {
				return bitmapAzure;
			}
		}
		// TODO: Do we need showType2andSchuko to be different from showType2???
		if (cs.attributes.connectors.isOneOrMoreType2AndSchuko()	) {
			hasFoundType = true;
			if (showType2andSchuko) {
				return bitmapOrange;
			}
		}
		if (cs.attributes.connectors.isOneOrMoreComboPlusCHAdeMO()) {
			hasFoundType = true;
			if (showComboPlusCHAdeMO) {
				return bitmapViolet;
			}
		}
		if (cs.attributes.connectors.isOneOrMoreCHAdeMO()) {
			hasFoundType = true;
			if (showCHAdeMO) {
				return bitmapMagenta;
			}
		}
		if (cs.attributes.connectors.isOneOrMoreType2()) {
			hasFoundType = true;
			if (showType2) {
				return bitmapYellow;
			}
		}
		if (cs.attributes.connectors.isOneOrMoreTesla()) {
			hasFoundType = true;
			if (showTesla) {
				return bitmapGreen;
			}
		}
		if (cs.attributes.connectors.isOneOrMoreCCSCombo()) {
			hasFoundType = true;
			if (showCCSCombo) {
				return bitmapCyan;
			}
		}
		// hasFoundType keeps a station of a hidden known kind from falling back to the red "other"
		// colour.
		if (!hasFoundType && showOthers) {
			// it was none of the known connector types, so it must be
			// one of the "other" types!
			return bitmapRed;
		}
		return null;
	}

	/**
	 * Proceeding opens the download screen and closes the map; there is no other button.
	 */
	public void showDownloadDialog() {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.downloadDataDesc).setTitle(
				R.string.downloadData);
		builder.setNeutralButton(R.string.proceed,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent myIntent = new Intent(MyMapActivity.this,
								DownloadActivity.class);
						MyMapActivity.this.startActivity(myIntent);
						finish();
					}
				});

		// 3. Get the AlertDialog from create()
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Opens the tapped marker's station; a marker without an entry in chargerStationHashMap passes
	 * a null extra.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		Log.d("Ladestasjon", "onInfoWindowClick()");
		
		ChargerStation cs = chargerStationHashMap.get(marker.getId());
		Intent myIntent = new Intent(MyMapActivity.this, StationActivity.class);
		myIntent.putExtra("chargerstation", cs);
		MyMapActivity.this.startActivityForResult(myIntent, 0);
	}

	/**
	 * Loading starts even when the map is null; markers then fail in onPostExecute and the user
	 * sees the toast.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		Log.d("Ladestasjon", "onMapReady!");
		googleMap = map;
		if (googleMap != null) {
			googleMap.setOnInfoWindowClickListener(this);
			googleMap.setOnMarkerClickListener(this);
		} else {
			Log.e("Ladestasjon",
					"onMapReady: Unable to load map object!");
		}
		myAsyncTask = new MyAsyncTask(MyMapActivity.this,
				appState);
		myAsyncTask.execute();
	}

	/**
	 * Returns false, so the map still does its default marker handling of showing the info window
	 * and centring, alongside the selection steps.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (!navGuideEnabled) {
			Log.d("Ladestasjon", "onMarkerClick() - NavGuide not enabled!");
		} else {
			Log.d("Ladestasjon", "onMarkerClick()");
			if (startNav == null) {
				Log.d("Ladestasjon", "Set startNav!");
				startNav = marker;
				navGuide.setText(R.string.choseDestCharger);
			} else {
				Log.d("Ladestasjon", "Set endNav!");
				endNav = marker;
				navGuide.setText(R.string.startingNav);
				
				ChargerStation csA = chargerStationHashMap.get(startNav.getId());
				ChargerStation csB = chargerStationHashMap.get(endNav.getId());
				// Either station may be null if its marker is missing from chargerStationHashMap;
				// startNavGuide then resets the selection so that a new pair can be picked while
				// the toggle stays on.
				startNavigation(csA, csB);
				startNavGuide();
			}
		}
		return false;
	}
}
