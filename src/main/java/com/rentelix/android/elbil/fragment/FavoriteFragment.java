/*
 * Shows the user's favourite charging stations in a list and refreshes their status from the
 * server. On each resume, a non-pro user gets the upgrade dialog. For a pro user, favourites load
 * from the Controller and are bound through FavoriteAdapter, and MyAsyncTask refreshes them when
 * the network is up. The task fetches each station in turn and hands the new list to the adapter,
 * and tapping a row opens StationActivity with that station.
 */
package com.rentelix.android.elbil.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.StationActivity;
import com.rentelix.android.elbil.adapter.FavoriteAdapter;
import com.rentelix.android.elbil.domain.ChargerStation;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends BaseFragment {
	ListView lv;
	
	FavoriteAdapter adapter;
	
	List<ChargerStation> list;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps list and adapter across configuration changes; the options
		// menu lets the refresh item reach onOptionsItemSelected.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.favorite_fragment, container, false);
        lv = (ListView) rootView.findViewById(R.id.cardListViewFavorite);	
        lv.setOnItemClickListener(clickListener);
        // The empty view shows while the adapter has no rows, or before any adapter is set.
        lv.setEmptyView(rootView.findViewById(R.id.emptyElement));
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(getString(R.string.title_favorites));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// check if the user is pro
		if(!isPro()){
			proFunction(R.string.goPro, true);
		}else {
			list = c.getFavoriteChargerStations(getActivity());
        }
		// When no favourites come back, an empty list is kept so that later users of list, such as
		// the refresh task, get a list rather than null.
		if (list == null) {
			Log.d(tag, "User has no favorites yet..");
			list = new ArrayList<ChargerStation>();
		} else {
			createAdapter(list);
			// The refresh runs only for a non-empty list with an available network; otherwise the
			// adapter shows the stored data.
			if (list.size()>0) {
				if(isNetworkAvailable(getActivity())){
					new MyAsyncTask(getActivity(), list).execute();
				}
				else{
					Toast.makeText(getActivity(), getString(R.string.noNetwork), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

      if(item.getItemId()==R.id.refresh){
		  // The refresh item starts the task without the network check done in onResume.
		  new MyAsyncTask(getActivity(), list).execute();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void createAdapter(List<ChargerStation> myList){
		if(myList!=null){
			adapter = new FavoriteAdapter(getActivity().getApplicationContext(), R.layout.list_favorite, myList);
			lv.setAdapter(adapter);
		}
		else{
			try{
				Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_LONG).show();
			}
			catch (Exception ex) {
				Log.e(tag, ex.getLocalizedMessage(), ex);
			}
		}
	}

	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(view.getContext(), StationActivity.class);
			// The chosen station goes to StationActivity as an extra under "chargerstation".
			intent.putExtra("chargerstation", list.get(position));
			startActivityForResult(intent, 0);
		}
	};
	
	/**
	 * Runs the refresh. onPreExecute shows a spinner dialog, doInBackground makes one server call
	 * per favourite and publishes progress after each, and onPostExecute updates the adapter and
	 * dismisses the dialog.
	 */
	private class MyAsyncTask extends AsyncTask<Void, Integer, Void> {
		private Activity activity;
		private ProgressDialog dialog;
		List<ChargerStation> listOfFavorites;
		List<ChargerStation> listOfUpdated;


		private MyAsyncTask(Activity activity, List<ChargerStation> aList) {
			this.activity = activity;
			listOfFavorites = aList;

			dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(getText(R.string.gettingRefreshedStatus));
				dialog.show();
			} catch (Exception e) {
				Log.d(tag, e.getMessage());
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				listOfUpdated = new ArrayList<ChargerStation>();
				// i counts finished stations; e.g. after the second of five, onProgressUpdate
				// formats favProgress with 2 and 5.
				int i = 0;
				for (ChargerStation csToCheck : listOfFavorites) {
					Log.d(tag, "Pulling server for update on "
							+ csToCheck.metadata.International_id + "...");
					ChargerStation updatedCS = c.getChargerStationDump(csToCheck.metadata.International_id);
					listOfUpdated.add(updatedCS);
					i++;
					publishProgress(i);
				}
			} catch (Exception e) {
				// An exception ends the loop but keeps the stations fetched so far, so
				// onPostExecute can still show a partial list.
				Log.e(tag, "Could not get data!", e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			String message = String.format(activity.getString(R.string.favProgress), values[0], listOfFavorites.size());
			dialog.setMessage(message);
		}

		@Override
		protected void onPostExecute(Void response) {
			super.onPostExecute(response);
			try {
				// A null or empty result shows the no-data toast and leaves the adapter's data
				// unchanged.
				if (listOfUpdated != null && listOfUpdated.size()>0) {
					adapter.updateDataList(listOfUpdated);
				} else {
					Toast.makeText(activity, getString(R.string.noDataFromServer),
							Toast.LENGTH_SHORT).show();
					Log.d(tag, getString(R.string.noDataFromServer));
				}
			} catch (Exception e) {
				Toast.makeText(activity, getString(R.string.noDataFromServer),
						Toast.LENGTH_SHORT).show();
				Log.e(tag, e.getLocalizedMessage(), e);
			} finally {
				// The finally block dismisses the progress dialog on every path, including after
				// an exception.
				dismissDialog(dialog);
			}
		}
	}	
}
