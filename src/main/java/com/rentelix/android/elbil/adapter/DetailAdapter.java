/*
 * Renders each Station of the list as one row of the list_detail_item layout. getView inflates
 * that layout when no recycled row is given and finds the text view for each of the 25 station
 * fields. It passes each value to setData, which shows it as HTML or hides the view when the value
 * is null. The inflated layout is fixed; the resource id given to the constructor only reaches the
 * superclass.
 */
package com.rentelix.android.elbil.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.domain.Station;

import java.util.List;

public class DetailAdapter extends ArrayAdapter<Station> {

	public DetailAdapter(Context context, int textViewResourceId,
			List<Station> aList) {
		super(context, textViewResourceId, aList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows handed back by the list are reused as they are, so every field is set again below.
		View v = convertView;

		if (v == null) {

			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the list does not supply layout parameters for the row's
			// root.
			v = vi.inflate(R.layout.list_detail_item, null);

		}

		Station o = getItem(position);
		// For a null item the view is returned without any field being set, so a recycled row
		// keeps its old content.
		if (o != null) {
			TextView accessibility = (TextView) v
					.findViewById(R.id.accessibility);
			TextView availability = (TextView) v
					.findViewById(R.id.availability);
			TextView location = (TextView) v.findViewById(R.id.location);
			TextView connector = (TextView) v.findViewById(R.id.connector);
			TextView chargingCapacity = (TextView) v
					.findViewById(R.id.chargingCapacity);
			TextView timeLimit = (TextView) v.findViewById(R.id.timeLimit);
			TextView parkingFee = (TextView) v.findViewById(R.id.parkingFee);

			TextView connectorStatus = (TextView) v
					.findViewById(R.id.connectorStatus);
			TextView connectorErrorStatus = (TextView) v
					.findViewById(R.id.connectorErrorStatus);
			TextView connectorSensorStatus = (TextView) v
					.findViewById(R.id.connectorSensorStatus);
			TextView powerConsumption = (TextView) v
					.findViewById(R.id.powerConsumption);
			TextView voltage = (TextView) v.findViewById(R.id.voltage);
			TextView meterValue = (TextView) v.findViewById(R.id.meterValue);
			TextView auxTypeId = (TextView) v.findViewById(R.id.auxTypeId);

			TextView lastUsage = (TextView) v.findViewById(R.id.lastUsage);
			TextView timeStamp = (TextView) v.findViewById(R.id.timeStamp);
			TextView vehicleType = (TextView) v.findViewById(R.id.vehicleType);
			TextView reservable = (TextView) v.findViewById(R.id.reservable);
			TextView paymentMethod = (TextView) v
					.findViewById(R.id.paymentMethod);
			TextView chargeMode = (TextView) v.findViewById(R.id.chargeMode);
			TextView realTimeInformation = (TextView) v
					.findViewById(R.id.realTimeInformation);
			TextView publicFunding = (TextView) v
					.findViewById(R.id.publicFunding);
			TextView manufacturer = (TextView) v.findViewById(R.id.manufacturer);
			TextView open24h = (TextView) v.findViewById(R.id.open24h);
			TextView fixedCable = (TextView) v.findViewById(R.id.fixedCable);

			setData(accessibility, o.getAccessibility());
			setData(availability, o.getAvailability());
			setData(location, o.getLocation());
			setData(connector, o.getConnector());
			setData(chargingCapacity, o.getChargingCapacity());
			setData(timeLimit, o.getTimeLimit());
			setData(parkingFee, o.getParkingFee());
			setData(connectorStatus, o.getConnectorStatus());
			setData(connectorErrorStatus, o.getConnectorErrorStatus());
			setData(connectorSensorStatus, o.getConnectorSensorStatus());
			setData(powerConsumption, o.getPowerConsumption());
			setData(voltage, o.getVoltage());
			setData(meterValue, o.getMeterValue());
			setData(auxTypeId, o.getAuxTypeId());
			setData(lastUsage, o.getLastUsage());
			setData(timeStamp, o.getTimeStampNice());
			setData(vehicleType, o.getVehicleType());
			setData(reservable, o.getReservable());
			setData(paymentMethod, o.getPaymentMethod());
			setData(chargeMode, o.getChargeMode());
			setData(realTimeInformation, o.getRealTimeInformation());
			setData(publicFunding, o.getPublicFunding());
			setData(manufacturer, o.getManufacturer());
			setData(open24h, o.getOpen24h());
			setData(fixedCable, o.getFixedCable());
		}
		return v;
	}

	/**
	 * Setting VISIBLE on the non-null branch matters because a recycled row may have had this view
	 * hidden for an earlier station. Html.fromHtml makes markup in the value render instead of
	 * showing as text, and an empty string still makes the view visible.
	 */
	private void setData(TextView tv, String s) {
		if (s != null) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(Html.fromHtml(s));
		} else
			tv.setVisibility(View.GONE);
	}

	/**
	 * A null observer is ignored here because the superclass rejects null with an exception;
	 * non-null observers are unregistered as usual.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
}
