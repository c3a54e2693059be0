/*
 * Lists visits with start time, vehicle registration and name, owner name and buttons to text or
 * call the owner. For each row the vehicle is found by the visit's VehicleId and the person by
 * that vehicle's PersonId, through linear searches of the lists given to the constructor. The
 * buttons forward the person's phone number to the VisitAdapterCallback set through setCallback.
 */
package com.rentelix.android.elbil.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.domain.DateController;
import com.rentelix.android.elbil.domain.Person;
import com.rentelix.android.elbil.domain.Vehicle;
import com.rentelix.android.elbil.domain.Visit;

import java.util.Calendar;
import java.util.List;

public class VisitAdapter extends ArrayAdapter<Visit> {

	private DateController dateController;
	private List<Person> persons;
	private List<Vehicle> vehicles;
	private VisitAdapterCallback callback;

	public VisitAdapter(Context context, List<Visit> aList,
			DateController dateController, List<Person> persons,
			List<Vehicle> vehicles) {
		// Resource id 0 is passed because getView inflates visit_item itself.
		super(context, 0, aList);
		this.dateController = dateController;
		this.persons = persons;
		this.vehicles = vehicles;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {

			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.visit_item, null);

		}
		Visit o = getItem(position);
		final Vehicle vehicle = getVehicle(o);
		final Person person = getPerson(vehicle);

		if (o != null) {

			final TextView start = (TextView) v.findViewById(R.id.visitStart);
			final TextView visitVehicle = (TextView) v
					.findViewById(R.id.visitVehicle);
			final TextView visitVehicleName = (TextView) v
					.findViewById(R.id.visitVehicleName);
			final TextView visitName = (TextView) v.findViewById(R.id.visitName);

			final Button sms = (Button) v.findViewById(R.id.visitSMS);
			final Button call = (Button) v.findViewById(R.id.visitCall);

			Calendar startTime = o.getStartTime();
			final String startTimeText;

			// Today and yesterday show a label plus the time from DateController; any other day
			// falls back to the visit's own formatted start date.
			if (dateController.isDateToday(startTime)) {
				startTimeText = getContext().getText(R.string.todayText) + " "
						+ dateController.getNiceTime(startTime);
			} else if (dateController.isDateYesterday(startTime)) {
				startTimeText = getContext().getText(R.string.yesterdayText)
						+ " " + dateController.getNiceTime(startTime);
			} else {
				startTimeText = o.getNiceStartDate();
			}

			visitVehicle.setText(vehicle.REG);
			visitVehicleName.setText(vehicle.getCompleteNiceName());
			visitName.setText(person.Name);
			start.setText(startTimeText);

			// Listeners are set again on each bind so a recycled row's buttons act for the person
			// now shown. The callback field is read at click time, so setCallback must be called
			// before a button is tapped but may come after binding.
			sms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					callback.visitSMS(person.Phone);
				}
			});

			call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					callback.visitCall(person.Phone);
				}
			});
		}
		return v;
	}

	/**
	 * Returns the first person whose Id equals the vehicle's PersonId, or null if none does; each
	 * call scans the whole list, so a bind costs time in proportion to the list sizes.
	 */
	private Person getPerson(Vehicle v) {
		for (Person p : persons) {
			if (v.PersonId == p.Id)
				return p;
		}
		return null;
	}

	/**
	 * Same first-match rule as getPerson, comparing the visit's VehicleId with each vehicle's Id.
	 */
	private Vehicle getVehicle(Visit visit) {
		for (Vehicle v : vehicles) {
			if (visit.VehicleId == v.Id)
				return v;
		}
		return null;
	}

	public void setCallback(VisitAdapterCallback callback) {
		this.callback = callback;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	/**
	 * Implemented by the screen that hosts the list; both methods receive the owner's phone number
	 * as stored on the person.
	 */
	public interface VisitAdapterCallback {
		public void visitCall(String phone);

		public void visitSMS(String phone);
	}
}
