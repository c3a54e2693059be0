/*
 * Lists charger stations with name, distance, connector summary and an optional photo. getView
 * reuses rows through a ViewHolder that caches the four views and builds the distance and
 * connector texts with static Controller helpers. It hands the photo to the shared ImageLoader,
 * which loads it asynchronously into the row's image view.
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
import com.rentelix.android.elbil.domain.Controller;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class StationAdapter extends ArrayAdapter<ChargerStation> {

	Location location;
	Ladestasjon appState;
	protected ImageLoader loader;
	
	public StationAdapter(Context context, int textViewResourceId,
			List<ChargerStation> aList) {
		super(context, textViewResourceId, aList);
		this.appState = (Ladestasjon) context
				.getApplicationContext();
		this.loader = ImageLoader.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		ViewHolder holder;
		if (v == null) {

			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.list_item, null);

			// The holder is built only when a row is first inflated, so the findViewById lookups
			// run once per row view, not once per bind.
			holder = new ViewHolder();
			holder.image = (ImageView) v.findViewById(R.id.imgStation);
			holder.name = (TextView) v.findViewById(R.id.stationName);
			holder.distance = (TextView) v.findViewById(R.id.stationDistance);
			holder.stationConnectors = (TextView) v
					.findViewById(R.id.stationConnectors);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// Clearing first means a recycled row does not show the previous station's photo while the
		// new one loads.
		holder.image.setImageBitmap(null);

		final ChargerStation o = getItem(position);
		if (o != null) {
			final String distText = Controller.createDistanceText(o
					.metadata.getDistanceInt());
			final String stationConnectors = Controller.createStationConnectorsText(o.attributes.connectors);
			holder.name.setText(o.metadata.getName());
			holder.distance.setText(distText);
			holder.stationConnectors.setText(stationConnectors);

			// Image must be non-null. When it equals this literal, no load starts and the view is
			// hidden. Otherwise the file name is appended to the image path (setting elbil.images). Visibility is
			// set on both branches because rows are recycled.
			if (!o.metadata.Image.equals("Kommer")) {

				// System.getProperty returns the built-in base when the property is not set, so
				// the base can be changed without touching this code; the Image value is appended
				// as is, with no separator added.
				final String uri = System.getProperty("elbil.images", "http://nobil.no/img/ladestasjonbilder/")
						+ o.metadata.Image;
				loader.displayImage(uri, holder.image);
				holder.image.setVisibility(View.VISIBLE);
			} else {
				holder.image.setImageBitmap(null);
				holder.image.setVisibility(View.GONE);
			}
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
		public TextView name;
		public TextView stationConnectors;
		public TextView distance;
		public ImageView image;
	}
}
