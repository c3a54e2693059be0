/*
 * Application subclass that sets up process-wide services once at startup (a screen-sized image
 * loader, the Firebase context, an Otto event bus and an analytics tracker) and holds state shared
 * across screens. That state is four per-session flags, which the shown code only ever sets from
 * false to true, and a lazily created map from a country key to its cached charger stations.
 */
package com.rentelix.android.elbil;

import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;

import com.firebase.client.Firebase;
import com.rentelix.android.elbil.domain.ChargerStation;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.otto.Bus;

import java.util.HashMap;
import java.util.List;

public class Ladestasjon extends MultiDexApplication {

	/**
	 * Null means no cache; getCache creates it on demand and deleteCache() sets it back to null.
	 */
	private HashMap<String, List<ChargerStation>> chargerStationCache;
	private boolean hasShownInterstitialThisSession = false;
	private boolean hasFoundPositionThisSession = false;
	private boolean hasShownTrialChargersThisSession = false;
	private boolean hasShownStationThisSession = false;

	private Bus eventBus;
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	
	private static final String UA = "UA-XXXXXXXX-X";

    public static final String adInterstitialId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	
	public void onCreate() {
		super.onCreate();
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int w = dm.widthPixels;
		int h = dm.heightPixels;

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();
		// The in-memory cache keeps decoded images no larger than the screen's pixel width and
		// height.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).memoryCacheExtraOptions(w, h)
				.defaultDisplayImageOptions(defaultOptions).build();
		ImageLoader.getInstance().init(config);

		/* Backend */
		Firebase.setAndroidContext(this);
		
		/* Message bus */
		eventBus = new Bus();

		/* Google Analytics */
		analytics = GoogleAnalytics.getInstance(this);
		// The period is in seconds, so hits are batched and sent every 30 minutes.
		analytics.setLocalDispatchPeriod(1800);

		analytics.enableAutoActivityReports(this);
		// Static so other classes can reach it as Ladestasjon.tracker; it stays null until
		// onCreate has run.
		tracker = analytics.newTracker(UA);
		tracker.enableAutoActivityTracking(true);
		tracker.enableExceptionReporting(true);
		
	}
	
	public boolean hasShownTrialChargersThisSession()	{
		return hasShownTrialChargersThisSession;
	}
	
	public void setShowedTrialChargersThisSession()	{
		this.hasShownTrialChargersThisSession = true;
	}
	
	public boolean hasShownInterstitialThisSession() {
		return hasShownInterstitialThisSession;
	}

	public void setShowedInterstitialThisSession() {
		this.hasShownInterstitialThisSession = true;
	}

	/* Cache */

	public boolean hasChargerStationCached(String country) {
		if (chargerStationCache == null) {
			return false;
		}
		// A key whose list is empty, for example after deleteCache(key), counts as not cached.
		return chargerStationCache.containsKey(country)
				&& chargerStationCache.get(country).size() > 0;
	}

	public HashMap<String, List<ChargerStation>> getCache() {
		if (chargerStationCache == null) {
			chargerStationCache = new HashMap<String, List<ChargerStation>>();
		}
		return chargerStationCache;
	}

	public void setChargerStationCache(String country,
			List<ChargerStation> chargerStations) {
		// Replaces any earlier list for the same country.
		getCache().put(country, chargerStations);
	}

	public List<ChargerStation> getChargerStationCache(String country) {
		// Returns null for a country that was never stored.
		return getCache().get(country);
	}

	public void deleteCache() {
		if (chargerStationCache != null) {
			chargerStationCache.clear();
		}
		// A later getCache call then starts a fresh, empty map.
		chargerStationCache = null;
	}

	public void deleteCache(String key) {
		if (chargerStationCache != null) {
			if (chargerStationCache.containsKey(key)) {
				// The list is emptied in place and its key kept, so anyone holding that list sees
				// it empty.
				chargerStationCache.get(key).clear();
			} else {
				Log.d("Ladestasjon", "No cache found for " + key);
			}
		} else {
			Log.d("Ladestasjon", "No cache found!");
		}
	}

	public boolean hasFoundPositionThisSession() {
		return hasFoundPositionThisSession;
	}

	public void foundPositionThisSession() {
		this.hasFoundPositionThisSession = true;
	}

	public boolean hasShownStationThisSession() {
		return hasShownStationThisSession;
	}

	public void showedStationThisSession() {
		this.hasShownStationThisSession = true;
	}

	public Bus getBus() {
		return eventBus;

	}

}
