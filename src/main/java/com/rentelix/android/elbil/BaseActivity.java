/*
 * Shared base for the app's activities: onCreate binds the application object and a Controller,
 * then switches the menu-key flag off through reflection, and onStart and onStop report the
 * activity's lifecycle to Ladestasjon.analytics. Subclasses reuse its lazily created system
 * services and default SharedPreferences, which hold the "activeVisit", "myVehicles", "personId"
 * and "accountName" keys. It also supplies navigation and SMS intents, pro-upgrade dialogs and
 * runtime-permission helpers. Permission checks and requests branch on isOldschool, so below
 * Android M every check passes and every request is skipped. Settings and upgrade menu items are
 * handled here, while refresh and location items are left to subclasses.
 */
package com.rentelix.android.elbil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.rentelix.android.elbil.domain.ChargerStation;
import com.rentelix.android.elbil.domain.Controller;
import com.rentelix.android.elbil.domain.Vehicle;
import com.rentelix.android.elbil.domain.VehicleListDataObject;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.List;

public abstract class BaseActivity extends Activity {
	/**
	 * Set in onCreate by casting the application context, so the manifest's application class must
	 * be Ladestasjon or onCreate throws ClassCastException.
	 */
	Ladestasjon appState;
	public Controller c;
	
	public static final String OTHER_APPS_MARKET_URL = "market://search?q=pub:\"Example Publisher\"";
	public static final String tag = "Ladestasjon";

    /**
     * These three fields stay null until their getters first create them, and are reused after
     * that; always read them through the getters.
     */
    private LocationManager locManager;
    private ConnectivityManager connectivityManager;
    private SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appState = (Ladestasjon) getApplicationContext();
		c = new Controller(tag);
        // Runs after super.onCreate, so every subclass gets it; passing false makes the
        // ViewConfiguration for this context report no permanent menu key.
        setHasPermanentMenuKey(false);
	}
	
	public boolean isPro() {
		return Controller.isPro(getApplicationContext());
	}

    /**
     * Returns -1 when no "personId" has been stored.
     */
    public int getPersonIdInApp() {
        return getPrefs().getInt("personId",-1);
    }

    /**
     * Makes a new Gson instance for every call! Keep this in mind!!
     * @return
     */
    public List<Vehicle> getVehicleListInApp() {
        // Expects a stored "myVehicles" JSON string, which hasVehicleListInApp reports; the JSON
        // must match VehicleListDataObject, and its list field is returned as parsed.
        String jsonString = getPrefs().getString("myVehicles", null);
        VehicleListDataObject dataObject = new Gson().fromJson(jsonString, VehicleListDataObject.class);
        return dataObject.list;
    }

    public boolean hasVehicleListInApp() {
        return getPrefs().contains("myVehicles");
    }

    public boolean hasActiveVisit() {
        // An active visit exists exactly when the "activeVisit" key is present, whatever its
        // value; setActiveVisit writes the key and endActiveVisit removes it.
        return getPrefs().contains("activeVisit");
    }

    public String getActiveVisit() {
        return getPrefs().getString("activeVisit", null);
    }

    public void endActiveVisit() {
        if (hasActiveVisit()) {
            SharedPreferences.Editor prefEditor = getPrefs().edit();
            prefEditor.remove("activeVisit");
            // commit blocks until the change is written, and the in-memory preferences already
            // reflect it when this returns.
            prefEditor.commit();
        }
    }

    public void setActiveVisit(String chgAreaId) {
        SharedPreferences.Editor prefEditor = getPrefs().edit();
        // Overwrites any earlier visit, so at most one area id is held at a time.
        prefEditor.putString("activeVisit", chgAreaId);
        prefEditor.commit();
    }

    public String getGoogleAccountName() {
        return getPrefs().getString("accountName",null);
    }

    public SharedPreferences getPrefs() {
        // Default preferences are shared by all activities of the app, so values written through
        // one subclass are read by the others; the instance is cached per activity.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return prefs;
    }

    public LocationManager getLocationManager() {
        if (locManager == null) {
            locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        return locManager;
    }

    public ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as consumed; refresh and myLocation return false so a subclass that calls super
		// first can see they are still unhandled, and unknown ids fall through to the platform.
		boolean consumed = true;
		int id = item.getItemId();
		
        if (id == R.id.preferences) {
        	Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
        }
        else if (id == R.id.ladestasjon_full) {
            goPro();
        }
        else if (id == R.id.refresh) {
            // Not consumed here, let subactivities handle this
            consumed = false;
        }
        else if (id == R.id.myLocation) {
            // Not consumed here, let subactivities handle this
            consumed = false;
        }
        else {
        	consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
	}
	
	public boolean isGPSEnabled() {
		// Reports only whether the GPS provider is switched on, not whether a position fix exists.
		return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	
	public void displayGPSdisabledDialog() {
        // Not cancelable, so the back key cannot close it; yes opens the system location settings
        // and no just closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.gps_disabled_message)
        	   .setCancelable(false)
               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                       startActivity(intent);
                   }
               })
               .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
	}
	
    public boolean isNetworkAvailable(Context context) {
		// Returns false when there is no active network, otherwise whether that network is
		// connected.
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        if (info != null) {
        	return  info.isConnected();
        } else {
            return false;
        }
    }
    
    public void dismissDialog(Dialog dialog) {
		try {
			// Null or hidden dialogs are skipped; any exception thrown by dismiss is logged
			// instead of propagating to the caller.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			Log.e(tag, e.getLocalizedMessage(), e);
		}
    }
    
    /**
     * Returns the last known location.
     * @return
     */
    @SuppressWarnings("deprecation")
	public Location getLocation(Context context) {
	  	// Both values are cached fixes from the providers and no new fix is requested, so either
	  	// may be null or old.
	  	Location gpsLocation = getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
	  	Location networkLocation = getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	  			
		Location location = null;
		
		// Returns the most up-to-date
		if (gpsLocation != null && networkLocation != null) {
			// Picks the fresher fix by getTime, and equal times go to GPS because of >=. For
			// example, GPS at 1000 ms against network at 900 ms gives GPS, while network at 1200
			// ms gives network. With only one fix that one is used, and with none null is
			// returned.
			if (gpsLocation.getTime() >= networkLocation.getTime()) {
				Log.d(tag, "Chose GPS-location!");
				location = gpsLocation; 
			} else {
				Log.d(tag, "Chose Network-location!");
				location = networkLocation;
			} 
		} else if (gpsLocation != null) {
			Log.d(tag, "Had to chose GPS-location!");
			location = gpsLocation;
		} else if (networkLocation != null) {
			Log.d(tag, "Had to chose Network-location!");
			location = networkLocation;
		} else {
			Log.e(tag, "GOT NO LOCATION!");
		}

		return location;
	}

    
    /**
     * Does as the name says, but also have an edge case when
     * chargerStationB is null. Will
     * navigate from current position to the input position (chargestationA)
     * @param chargerStationA
     * @param chargerStationB
     * @return
     */
    public boolean startNavigation(ChargerStation chargerStationA, ChargerStation chargerStationB) {
    	boolean result = true;
    	// chargerStationA is dereferenced in both branches, so it must not be null; with B the
    	// route runs from A to B, without it only a destination is sent and the maps app picks the
    	// start point itself.
    	if (chargerStationB != null) {
    		result = startNavigation(chargerStationA.metadata.getLat(), chargerStationA.metadata.getLon(), chargerStationB.metadata.getLat(), chargerStationB.metadata.getLon());
    	} else {
    		result = startNavigation(chargerStationA.metadata.getLat(), chargerStationA.metadata.getLon());
    	}
    	return result;
    }
	
	
	/**
	 * Starts Google Maps and shows the navigation between two sets of coordinates
	 * @param latA
	 * @param lonA
	 * @param latB
	 * @param lonB
	 */
	private boolean startNavigation(double latA, double lonA, double latB, double lonB) {
		// Doubles are joined using Java's default toString, so 59.91 and 10.75 become
		// "59.91,10.75"; saddr carries the start and daddr the destination.
		String uri ="http://maps.google.com/maps?saddr=" +latA+"," + lonA+
		"&daddr=" + latB +"," + lonB;
		return startNavigation(uri);
	}

	/**
	 * Starts Google Maps and shows the navigation from the current location 
	 * to the coordinates passed as input parameters.
	 * @param lat
	 * @param lon
	 */
	private boolean startNavigation(double lat, double lon) {
		String uri="http://maps.google.com/maps?daddr=" +lat +"," + lon;
		return startNavigation(uri);
	}
	
	private boolean startNavigation(String uri) {
		boolean result;
		try{
	        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
	        Uri.parse(uri));
	        // The explicit class name sends the intent only to the Google Maps app; if that app or
	        // class cannot be started, startActivity throws and the catch turns it into a false
	        // result.
	        intent.setClassName("com.google.android.apps.maps", 
	        "com.google.android.maps.MapsActivity");
	        startActivity(intent);
	        result = true;
	    }catch (Exception ex){
	    	result = false;
	    }
		return result;
	}
	
    public void setHasPermanentMenuKey(boolean hasKey) {
    	try {
        	ViewConfiguration config = ViewConfiguration.get(this);
    	    // Writes a private ViewConfiguration field through reflection; any failure, such as
    	    // the field not existing on a platform version, is logged at debug level and otherwise
    	    // ignored.
    	    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
    	    if(menuKeyField != null) {
    	        menuKeyField.setAccessible(true);
    	        menuKeyField.setBoolean(config, hasKey);
    	    }
    	} catch (Exception e) {
        	Log.d(tag, "setHasPermanentMenuKey, unable to set sHasPermanentMenuKey");
    	}
    }
    
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            // Clearing the callback drops the drawable's reference back to the view, so a drawable
            // held elsewhere no longer keeps this view reachable.
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
        // Children are visited before removeAllViews, since getChildCount is zero afterwards.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    public void proFunction(int message, boolean cancelable) {
        // Both buttons go through proDialogClickListener, which finishes this activity either way;
        // when cancelable is true, the back key dismisses the dialog without calling the listener,
        // so the activity stays open.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message)
        	.setPositiveButton(android.R.string.yes, proDialogClickListener)
            .setNegativeButton(android.R.string.no, proDialogClickListener)
            .setIcon(R.drawable.icon)
            .setTitle(R.string.app_name)
            .setCancelable(cancelable)
            .show();
    }
    
    DialogInterface.OnClickListener proDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface proDialog, int which) {
            // Positive opens the store page through goPro and then finishes; negative dismisses
            // the dialog and finishes.
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                BaseActivity.this.goPro();
                BaseActivity.this.finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                proDialog.dismiss();
                BaseActivity.this.finish();
                break;
            }
        }
    };
    
    /**
     * Starts the Android market application and shows the PRO-version
     */
    protected void goPro() {
        // No package is set, so whichever app handles the market: scheme opens the details page.
        Intent goToMarket = new Intent(Intent.ACTION_VIEW) 
            .setData(Uri.parse("market://details?id=com.example.android.elbil.full"));
        startActivity(goToMarket);
    }
    
    
    /**
     * Sends an SMS to a given destination
     * @param destination
     * @param body
     */
    public void sendSMS(String destination, String body) {
        Intent smsIntent;
        // From KitKat the default SMS app owns sending, so the intent uses SENDTO with an encoded
        // smsto: URI and is pinned to that app when one is set. Before KitKat the generic mms-sms
        // view type is used, with the number in the "address" extra. The body goes in "sms_body"
        // in both cases.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            String myPackage = Telephony.Sms.getDefaultSmsPackage(this);
            smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(destination)));
            smsIntent.putExtra("sms_body", body);
            if (myPackage != null) {
                smsIntent.setPackage(myPackage);
            }
        } else {
            smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", destination);
            smsIntent.putExtra("sms_body", body);
        }
        startActivity(smsIntent);
    }

    public boolean hasLocationPermission() {
        boolean hasPermission;
        // Only ACCESS_COARSE_LOCATION is checked; before M this returns true, because permissions
        // were granted at install time.
        if (!isOldschool()) {
            if (checkSelfPermission( android.Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
                Log.d(tag, "Has location-permission");
                hasPermission = true;
            } else {
                Log.d(tag, "Does not have location-permission");
                hasPermission = false;
            }
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    public boolean hasProfilePermission() {
        boolean hasPermission;
        // Same pattern as hasLocationPermission, applied to GET_ACCOUNTS.
        if (!isOldschool()) {
            if (checkSelfPermission( android.Manifest.permission.GET_ACCOUNTS ) == PackageManager.PERMISSION_GRANTED) {
                Log.d(tag, "Has accounts-permission");
                hasPermission = true;
            } else {
                Log.d(tag, "Does not have accounts-permission");
                hasPermission = false;
            }
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    public boolean hasStoragePermission() {
        boolean hasPermission;
        // Same pattern as hasLocationPermission, applied to WRITE_EXTERNAL_STORAGE.
        if (!isOldschool()) {
            if (checkSelfPermission( android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED) {
                Log.d(tag, "Has storage-permission");
                hasPermission = true;
            } else {
                Log.d(tag, "Does not have storage-permission");
                hasPermission = false;
            }
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    public void requestLocationPermission(int REQUEST_CODE) {
        // Coarse and fine location are requested together, and the outcome arrives in
        // onRequestPermissionsResult with REQUEST_CODE. Before M nothing is requested and no
        // callback follows.
        if (!isOldschool()) {
            Log.d(tag, "Does not have location permission! Requesting with REQUEST_CODE " + REQUEST_CODE);
            requestPermissions(new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
        }
    }

    public void requestProfilePermission(int REQUEST_CODE) {
        if (!isOldschool()) {
            Log.d(tag, "Does not have accounts permission! Requesting with REQUEST_CODE " + REQUEST_CODE);
            requestPermissions(new String[] {android.Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE);
        }
    }

    public void requestStoragePermission(int REQUEST_CODE) {
        if (!isOldschool()) {
            Log.d(tag, "Does not have storage permission! Requesting with REQUEST_CODE " + REQUEST_CODE);
            requestPermissions(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        }
    }

    public boolean isOldschool() {
        // True below API 23, where checkSelfPermission and requestPermissions do not exist on
        // Activity.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start is reported after super.onStart and stop before super.onStop, so the reported span
        // lies inside the time the activity is fully started.
        Ladestasjon.analytics.reportActivityStart(this);
    }

    @Override
    public void onStop() {
        Ladestasjon.analytics.reportActivityStop(this);
        super.onStop();
    }
}
