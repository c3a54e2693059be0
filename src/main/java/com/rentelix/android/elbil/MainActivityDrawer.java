package com.rentelix.android.elbil;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.rentelix.android.elbil.domain.ChargerStation;
import com.rentelix.android.elbil.domain.IDataPass;
import com.rentelix.android.elbil.fragment.AboutFragment;
import com.rentelix.android.elbil.fragment.FavoriteFragment;
import com.rentelix.android.elbil.fragment.ProfileFragment;
import com.rentelix.android.elbil.fragment.RealtimeFragment;
import com.rentelix.android.elbil.fragment.SearchOwnerFragment;
import com.rentelix.android.elbil.fragment.StationListFragment;
import com.rentelix.android.elbil.fragment.VehicleListFragment;
import com.google.android.gms.maps.MapsInitializer;

import java.util.List;

/**
 * Drawer host activity: each drawer row either swaps a fragment into content_frame or launches
 * another screen.
 */
public class MainActivityDrawer extends BaseActivity implements IDataPass {

	public static final int OPEN_MAP_REQUEST = 44444;

	public static final int REQUEST_LOCATION = 100;
	public static final int REQUEST_STORAGE = 300;
	public static final int REQUEST_ACCOUNT = 200;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private ActionBarDrawerToggle mDrawerToggle;
	private android.support.v7.app.ActionBarDrawerToggle mDrawerToggleV7;
	private String[] mDrawerTitles;
	MenuItem menuMyLocation;
	MenuItem menuRefresh;
	MenuItem menuSettings;
	MenuItem menuAdd;
	MenuItem ladestasjon_full;	
	private List<ChargerStation> chargersDownloaded;

	Location userLocation;
	int lastPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_drawer);
		mTitle = mDrawerTitle = getTitle();
		mDrawerTitles = getResources().getStringArray(R.array.drawer_title_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerLayout.requestTransparentRegion(mDrawerLayout);
		/* Set the only shadow above the left_drawer*/ 
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);     
		mDrawerList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.drawer_list_item, mDrawerTitles));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// Before Lollipop the v4 toggle with the ic_drawer icon is used, otherwise the v7 toggle.
		// Only one of the two fields is ever set, so every later use repeats this same SDK check.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mDrawerToggle = new ActionBarDrawerToggle(this,                  
					mDrawerLayout,         
					R.drawable.ic_drawer,  
					R.string.drawer_open,  
					R.string.drawer_close  
					) {

				/** Called when a drawer has settled in a completely closed state. */
				public void onDrawerClosed(View view) {
					// Shows the content title again and rebuilds the menu so the actions reappear.
					getActionBar().setTitle(mTitle);
					invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				}

				/** Called when a drawer has settled in a completely open state. */
				public void onDrawerOpened(View drawerView) {
					getActionBar().setTitle(mDrawerTitle);
					invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				}

			};
			// Set the drawer toggle as the DrawerListener
			mDrawerLayout.setDrawerListener(mDrawerToggle);
		} else {
			mDrawerToggleV7 = new android.support.v7.app.ActionBarDrawerToggle(this,                  
					mDrawerLayout,         
					R.string.drawer_open,  
					R.string.drawer_close  
					) {

				/** Called when a drawer has settled in a completely closed state. */
				public void onDrawerClosed(View view) {
					getActionBar().setTitle(mTitle);
					invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				}

				/** Called when a drawer has settled in a completely open state. */
				public void onDrawerOpened(View drawerView) {
					getActionBar().setTitle(mDrawerTitle);
					invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				}

			};
			// Set the drawer toggle as the DrawerListener
			mDrawerLayout.setDrawerListener(mDrawerToggleV7);
		}
		
		// Only on a fresh start. After recreation the fragment manager restores the fragment that
		// was showing.
		if (savedInstanceState == null) {
			selectItem(0);
		}
		
		if (!isGPSEnabled()) {
			displayGPSdisabledDialog();
		}
		
		initMapsAsync();
		
	}

	/**
	 * Initializes Google Maps on a background thread.
	 */
	private void initMapsAsync() {
		// Maps initialization runs off the UI thread. A failure is only logged, so startup carries
		// on.
		Runnable run = new Runnable() {
			public void run() {
				try {
					Log.d("Ladestasjon", "Initing maps async...");
					MapsInitializer.initialize(getApplicationContext());
					Log.d("Ladestasjon", "Initing maps async done!");
				} catch (Exception e) {
					Log.e("Ladestasjon", "Unable to init maps async, in start of app", e);
				}

			}
		};
		new Thread(run).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		menuMyLocation = menu.findItem(R.id.myLocation);
		menuRefresh = menu.findItem(R.id.refresh);
		menuSettings = menu.findItem(R.id.preferences);
		ladestasjon_full = menu.findItem(R.id.ladestasjon_full);
		menuAdd = menu.findItem(R.id.addItem);
		
		// The ladestasjon_full item is hidden for pro users.
		if (isPro()) {
			ladestasjon_full.setVisible(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	// Called whenever we call invalidateOptionsMenu()
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If the nav drawer is open, hide action items related to the content view
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);

		// My-location shows only on the station list (row 0) and add only on vehicles (row 3).
		// Both are hidden while the drawer is open.
		if (lastPosition == 0) {
			menuMyLocation.setVisible(!drawerOpen);
		} else {
			menuMyLocation.setVisible(false);
		}
		
		if (lastPosition == 3) {
			menuAdd.setVisible(!drawerOpen);
		} else {
			menuAdd.setVisible(false);
		}

		menuRefresh.setVisible(!drawerOpen);
		menuSettings.setVisible(!drawerOpen);

		return super.onPrepareOptionsMenu(menu);
	}

	private void setActionBarUpTint(int color) {
		final Resources res = getResources();
		// getIdentifier returns 0 when the up view id does not exist; the tint is then skipped.
		int actionBarUpId = res.getIdentifier("android:id/up", null, null);
		if (actionBarUpId != 0) {
			final View actionBarUp = getWindow().getDecorView()
					.findViewById(actionBarUpId);
			if (actionBarUp instanceof ImageView) {
				final ImageView actionBarUpImage = (ImageView) actionBarUp;
				actionBarUpImage.setColorFilter(color);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// The toggle consumes home/up taps to open or close the drawer.
			if (mDrawerToggle.onOptionsItemSelected(item)) { return true; }
		} else {
			if (mDrawerToggleV7.onOptionsItemSelected(item)) { return true; }	
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Syncs the indicator after onRestoreInstanceState so it matches the restored drawer
		// state.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mDrawerToggle.syncState();
		} else {
			mDrawerToggleV7.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		} else {
			mDrawerToggleV7.onConfigurationChanged(newConfig);
		}
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	private void selectItem(int position) {
		// update the main content by replacing fragments
		Fragment fragment = null;
		if (position == 0) {
			fragment = new StationListFragment();

			Bundle args = new Bundle();
			fragment.setArguments(args);
		} else if (position == 1) {
			// The map is its own activity: no fragment swap, checked row or title change.
			openMaps();
			return;
		} else if (position == 2) {
			// Without the permission, the request is sent with REQUEST_ACCOUNT and the drawer
			// closes. The user has to pick the row again, because the result handler has no case
			// for this code.
			if (!hasProfilePermission()) {
				requestProfilePermission(REQUEST_ACCOUNT);
				mDrawerLayout.closeDrawer(mDrawerList);
				return;
			}
			fragment = new ProfileFragment();

			Bundle args = new Bundle();
			fragment.setArguments(args);
		} else if (position == 3) {
			fragment = new VehicleListFragment();

			Bundle args = new Bundle();
			fragment.setArguments(args);
		} else if (position == 4) {
			fragment = new FavoriteFragment();

			Bundle args = new Bundle();
			fragment.setArguments(args);
		} else if (position == 5) {
			fragment = new SearchOwnerFragment();

			Bundle args = new Bundle();
			fragment.setArguments(args);
		} else if (position == 6) {
			// Opens the store app. No fragment is replaced.
			Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(OTHER_APPS_MARKET_URL));
			startActivity(goToMarket);
			mDrawerLayout.closeDrawer(mDrawerList);
			mDrawerList.setItemChecked(position, false);
			return;
		} else if (position == 7) {
			fragment = new AboutFragment();

			Bundle args = new Bundle();
			fragment.setArguments(args);
		} else if (position == 8) {
			fragment = new RealtimeFragment();

			Bundle args = new Bundle();
			fragment.setArguments(args);
		}

		// Stored after the early-return rows (map, store), which leave the shown fragment as it is.
		// onPrepareOptionsMenu reads it to decide which actions to show.
		lastPosition = position;
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction()
		.replace(R.id.content_frame, fragment).commit();

		// update selected item and title, then close the drawer
		mDrawerList.setItemChecked(position, true);
		// Titles are indexed by position, so the title array needs an entry for every drawer row
		// that reaches this point.
		setTitle(mDrawerTitles[position]);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	private void openMaps() {
		Intent i = new Intent(this, MyMapActivity.class);
		startActivityForResult(i, OPEN_MAP_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	public void onChargerSelected(ChargerStation cs) {
		// Null selections are ignored.
		if (cs != null) {
			Log.d("Ladestasjon", "Selected charger: " + cs.metadata.getName());
		}
	}

	@Override
	public void onChargersDownloaded(List<ChargerStation> chargerStations) {
		// Keeps the last list received. getChargersDownloaded returns null until the first
		// download.
		this.chargersDownloaded = chargerStations;
	}

	public List<ChargerStation> getChargersDownloaded() {
		return chargersDownloaded;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		Log.d("Ladestasjon", "onRequestPermissionsResult, requestCode " + requestCode );
		switch (requestCode) {
		case REQUEST_LOCATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			}
			return;
		} 
		case REQUEST_STORAGE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openMaps();
			}
			return;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}

	}

}
