/*
 * Fills vehicle_item rows from a list of Vehicle. getView reuses the recycled row or inflates a
 * new one, then sets the registration number and the full display name.
 */
package com.rentelix.android.elbil.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.domain.Vehicle;

import java.util.List;

/**
 * Rows for the person's vehicles: the registration number and the make and model.
 */
public class VehicleAdapter extends ArrayAdapter<Vehicle> {

	public VehicleAdapter(Context context, List<Vehicle> aList) {
		// Id 0 because getView always supplies its own inflated row.
		super(context, 0, aList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {

			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.vehicle_item, null);

		}

		Vehicle o = getItem(position);
		// With a null item the row is returned as it came, recycled texts included.
		if (o != null) {
			TextView reg = (TextView) v.findViewById(R.id.vehicleReg);
			TextView name = (TextView) v.findViewById(R.id.vehicleName);

			reg.setText(o.REG);
			name.setText(o.getCompleteNiceName());
		}
		return v;
	}
}
