/*
 * Lists favourite charger stations, one row each with the station name and a status line of
 * available versus total charging points. updateDataList swaps the whole contents, and
 * updateStation swaps in a fresh copy of one station found by its international id. Both are
 * synchronized on the adapter, so two updates cannot interleave.
 */
package com.rentelix.android.elbil.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentelix.android.elbil.Ladestasjon;
import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.domain.ChargerStation;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAdapter extends ArrayAdapter<ChargerStation> {

	Location location;
	Ladestasjon appState;
	protected ImageLoader loader;
	
	public FavoriteAdapter(Context context, int textViewResourceId,
			List<ChargerStation> aList) {
		super(context, textViewResourceId, aList);
		this.appState = (Ladestasjon) context
				.getApplicationContext();
		this.loader = ImageLoader.getInstance();
	}

	public synchronized  void updateDataList(List<ChargerStation> aList) {
		clear();
		addAll(aList);
		notifyDataSetChanged();
	}

	public synchronized void updateStation(ChargerStation cs) {
		// Builds a new list of the same length and order in which every item whose
		// International_id equals the new station's is replaced by it; with no match the content
		// stays the same. Each item's International_id must be non-null because equals is called
		// on it. The nested updateDataList call can take the same lock again because Java monitors
		// are reentrant.
		List<ChargerStation> myList = new ArrayList<ChargerStation>(getCount());
		for(int i = 0;i<getCount();i++) {
			ChargerStation item = getItem(i);
			if(item.metadata.International_id.equals(cs.metadata.International_id)) myList.add(cs);
			else myList.add(item);
		}
		updateDataList(myList);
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
		// Cleared on every bind so a recycled row does not keep an earlier image.
		holder.image.setImageBitmap(null);

		final ChargerStation o = getItem(position);
		if (o != null) {
			final TextView stationName = (TextView) v
					.findViewById(R.id.favoriteStationName);

			final TextView status = (TextView) v
					.findViewById(R.id.favoriteStatus);
			
			// Fills the statusTextFresh format with the available count first and the total
			// second, e.g. 2 then 4.
			final String statusText = String.format(getContext().getString(R.string.statusTextFresh),
					o.metadata.Available_charging_points,o.metadata.Number_charging_points);

			
			stationName.setText(o.metadata.getName());
			status.setText(statusText);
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
