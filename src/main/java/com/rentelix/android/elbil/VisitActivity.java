/*
 * Shows the visits of one station in a list, each with its vehicle, owner and buttons to dial or
 * text the owner. onCreate takes the visit list and station name from the launching intent's
 * extras, sets the title and starts AsyncTaskVisit. That task shows a spinner, fetches one vehicle
 * and one person per visit off the main thread, then hands all three lists to createAdapter on the
 * main thread. The adapter reports button taps back through visitCall and visitSMS.
 */
package com.rentelix.android.elbil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.rentelix.android.elbil.adapter.VisitAdapter;
import com.rentelix.android.elbil.domain.Person;
import com.rentelix.android.elbil.domain.Vehicle;
import com.rentelix.android.elbil.domain.Visit;

import java.util.ArrayList;
import java.util.List;

public class VisitActivity extends BaseActivity implements VisitAdapter.VisitAdapterCallback {

	ListView lv;
	ArrayList<Visit> visits;
	VisitAdapter adapter;
	String stationName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visits);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		lv = (ListView) findViewById(R.id.visitsListView);

		// The activity must be started with extras; without them getExtras returns null and the
		// next line throws.
		Bundle extras = getIntent().getExtras();
		visits = (ArrayList<Visit>) extras.getSerializable("visits");
		stationName = extras.getString("stationName");

		setTitle(stationName);

		new AsyncTaskVisit(this).execute();
	}

	/**
	 * A null visits list gets a no-data toast instead of an adapter, and a failure to show that
	 * toast is only logged.
	 */
	public void createAdapter(List<Visit> visits, List<Person> persons,
			List<Vehicle> vehicles) {
		if (visits != null) {
			adapter = new VisitAdapter(this, visits, c.getDateController(),
					persons, vehicles);
			adapter.setCallback(this);
			lv.setAdapter(adapter);
		} else {
			try {
				Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG)
						.show();
			} catch (Exception ex) {
				Log.e("Ladestasjon", ex.getLocalizedMessage(), ex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		int itemId = item.getItemId();
		// The action bar's up arrow closes this screen and reports the item as handled; other
		// items go to the superclass.
		if (itemId == android.R.id.home) {
			finish();
		} else
			returnVal = super.onOptionsItemSelected(item);
		return returnVal;
	}

	@Override
	public void visitCall(String phone) {
		// ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
		// the user.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + phone));
		startActivity(callIntent);
	}

	@Override
	public void visitSMS(String phone) {
		sendSMS(phone, "");
	}

	private class AsyncTaskVisit extends AsyncTask<Void, Void, Void> {

		private ProgressDialog dialog;
		/**
		 * Written only in doInBackground and read in onPostExecute, which runs after it; the three
		 * values checked there choose the adapter, a server-data toast or an exception toast.
		 */
		String result = "NOT_STARTED";
		List<Person> persons;
		List<Vehicle> vehicles;

		private AsyncTaskVisit(Activity activity) {
			dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			persons = new ArrayList<Person>();
			vehicles = new ArrayList<Vehicle>();
		}

		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(getText(R.string.downloadData));
				dialog.show();
			} catch (Exception e) {
				Log.d("Ladestasjon", e.getMessage());
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Both lists grow in the same order as visits, one entry per visit; a null visits
				// list, or a lookup that throws or returns null, ends in the EXCEPTION branch.
				for (Visit visit : visits) {
					Vehicle vehicle = c.getVehicle(visit.VehicleId);
					Person person = c.getPerson(vehicle.PersonId);
					vehicles.add(vehicle);
					persons.add(person);
				}
				boolean success = true;
				if (success) {
					result = "SUCCESS";
				} else {
					result = "FAILED";
				}
			} catch (Exception ex) {
				Log.e("Ladestasjon", "Could not process visit!", ex);
				result = "EXCEPTION";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void response) {
			super.onPostExecute(response);
			try {
				if (result.equals("SUCCESS")) {
					createAdapter(visits, persons, vehicles);
				} else if (result.equals("FAILED")) {
					Toast.makeText(VisitActivity.this,
							getString(R.string.noDataFromServer),
							Toast.LENGTH_SHORT).show();
				} else if (result.equals("EXCEPTION")) {
					Toast.makeText(VisitActivity.this, "Failed, exception!",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(VisitActivity.this,
						getString(R.string.noDataFromServer),
						Toast.LENGTH_SHORT).show();
				Log.e("Ladestasjon", e.getLocalizedMessage(), e);
			} finally {
				// In finally so the spinner is dismissed whichever branch ran, even if showing a
				// toast throws.
				dismissDialog(dialog);
			}
		}
	}
}
