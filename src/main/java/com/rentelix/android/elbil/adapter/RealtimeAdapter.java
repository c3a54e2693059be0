/*
 * Lists live status updates for charger stations, one row per StreamChargerStation showing a name
 * and its numeric status. The name comes from the relevantStations map keyed by the update's uuid.
 * updateDataList replaces that map together with the list, so rows and names change in one step.
 */
package com.rentelix.android.elbil.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentelix.android.elbil.Ladestasjon;
import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.domain.ChargerStation;
import com.rentelix.android.elbil.websocket.init.StreamChargerStation;

import java.util.HashMap;
import java.util.List;

public class RealtimeAdapter extends ArrayAdapter<StreamChargerStation> {

	Location location;
	Ladestasjon appState;
	HashMap<String, ChargerStation> relevantStations;
	
	public RealtimeAdapter(Context context, int textViewResourceId,
			List<StreamChargerStation> aList,HashMap<String, ChargerStation> relevantStations) {
		super(context, textViewResourceId, aList);
		this.appState = (Ladestasjon) context
				.getApplicationContext();
		setMap(relevantStations);
	}

	/**
	 * The map is set before the list changes so that any redraw triggered by clear, addAll or
	 * notifyDataSetChanged already sees the new names.
	 */
	public synchronized  void updateDataList(List<StreamChargerStation> aList,HashMap<String, ChargerStation> relevantStations) {
		setMap(relevantStations);
		clear();
		addAll(aList);
		notifyDataSetChanged();
	}

	public void setMap(HashMap<String, ChargerStation> map) {
		this.relevantStations = map;
		// Replacing null with an empty map lets getView call containsKey without a null check.
		if(relevantStations == null) relevantStations = new HashMap<String, ChargerStation>();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		ViewHolder holder;
		if (v == null) {

			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.list_favorite, null);

			holder = new ViewHolder();
			holder.image = (ImageView) v.findViewById(R.id.imgStation);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		holder.image.setImageBitmap(null);

		final StreamChargerStation o = getItem(position);
		if (o != null) {
			final TextView stationName = (TextView) v
					.findViewById(R.id.favoriteStationName);

			final TextView status = (TextView) v
					.findViewById(R.id.favoriteStatus);
			
			// The uuid is used as the name unless the map knows it, and the status int is shown as
			// decimal text, e.g. status 3 becomes "3".
			String name = o.uuid;
			String statusString = Integer.toString(o.status);
			
			// With no map entry yet for the uuid, the row shows the uuid and a debug line is
			// logged; the name appears once an update brings a map that contains it.
			if(relevantStations.containsKey(o.uuid)) {
				name = relevantStations.get(o.uuid).metadata.name;
			} else {
				Log.d("Ladestasjon", "Did not find match (yet for: " + o.uuid);
			}

			stationName.setText(name);
			status.setText(statusString);
		}

		return v;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	private class ViewHolder {
		public ImageView image;
	}
}
