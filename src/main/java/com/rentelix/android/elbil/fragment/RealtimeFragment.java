package com.rentelix.android.elbil.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.rentelix.android.elbil.DownloadActivity;
import com.rentelix.android.elbil.Ladestasjon;
import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.StationActivity;
import com.rentelix.android.elbil.adapter.RealtimeAdapter;
import com.rentelix.android.elbil.domain.ChargerStation;
import com.rentelix.android.elbil.websocket.AutobahnController;
import com.rentelix.android.elbil.websocket.init.StreamChargerStation;
import com.rentelix.android.elbil.websocket.init.StreamResponse;
import com.rentelix.android.elbil.websocket.raw.StreamResponseRaw;
import com.rentelix.android.elbil.websocket.update.StreamResponseUpdate;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;

public class RealtimeFragment extends BaseFragment {
	ListView lv = null;
	RealtimeAdapter adapter;
	Ladestasjon appState;
	List<StreamChargerStation> list;
	List<ChargerStation> completeList;
	HashMap<String, ChargerStation> relevantStations;
	Bus eventBus;

	AutobahnController webSocket;
	
	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	// Opens the row's downloaded station; a row without one opens nothing.
	    	ChargerStation cs = relevantStations == null ? null : relevantStations.get(list.get(position).uuid);
	    	if (cs == null)
	    		return;
	    	Intent intent = new Intent(view.getContext(), StationActivity.class);
	    	intent.putExtra("chargerstation", cs);
	    	startActivity(intent);
	    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the bus registration and the open socket across
		// configuration changes, because onCreate, and so connect, does not run again on rotation.
		setRetainInstance(true);
		setHasOptionsMenu(true); 
		appState = (Ladestasjon)getActivity().getApplicationContext();
		eventBus = appState.getBus();
		// Registration comes before connect so no message the controller posts on the bus is
		// missed.
		eventBus.register(this);
		
		/*
		 * Fire up server connection in one thread. Data will get in asynchronously through the the eventBus!
		 */
		webSocket = new AutobahnController("Ladestasjon", System.getProperty("elbil.stream", "ws://realtime.nobil.no/api/v1/stream?apikey=YOUR_API_KEY"), eventBus);
		// The connection is paired with disconnect in onDestroy. With a retained instance, that
		// runs only when the fragment is finally destroyed, not on rotation.
		webSocket.connect();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.favorite_fragment, container, false);

        lv = (ListView) rootView.findViewById(R.id.cardListViewFavorite);
        lv.setOnItemClickListener(clickListener);
		return rootView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(this.getString(R.string.title_realtime));

		// The task reads list, which is filled by the init message from the socket, and writes
		// completeList and relevantStations from a background thread.
		new MyAsyncTask(getActivity(), appState).execute();
	}
	
	@Override
    public void onResume() {
        // This check runs on every resume, so coming back from the download screen without data
        // shows the dialog again.
        super.onResume();
        
      //Eventually must download data!
      		if(!c.listExistsOnDisk(appState, "NOR")) {
      		    //Data not available, download first...
      		    showDownloadDialog();
      		}
      		else
      			Log.d("Ladestasjon", "Got NOR-data");
    }
	
	//Ask the user if new data should be downloaded!
	public void showDownloadDialog()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(R.string.downloadDataDesc).setTitle(R.string.downloadData);

	    // Only a neutral button is set. Dismissing the dialog leaves the user on this screen
	    // without the data.
	    builder.setNeutralButton(R.string.proceed, new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int id) {
	            	 Intent downloadIntent = new Intent(getActivity(), DownloadActivity.class);
				     startActivity(downloadIntent);
	           }
	           });
	    
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.refresh:
			new MyAsyncTask(getActivity(), appState).execute();
			return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void createAdapter( List <StreamChargerStation> myList)
	{	
		if(myList != null)
		{
			if (appState != null)
			{
				// The adapter is rebuilt on every call with whatever relevantStations holds at
				// that moment. A later call picks up the map once the background task has built
				// it.
				adapter = new RealtimeAdapter(appState, R.layout.list_favorite, myList, relevantStations);
				lv.setAdapter(adapter);	
			}
			else
				Log.e("Ladestasjon", "Activity has gone away !!!!!!!!!!!!!!!!!!");
		}
		else
		{
			try{
				// getActivity() returns null once the fragment is detached. The catch keeps that
				// from ending the caller.
				Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_LONG).show();
			}catch(Exception ex)
			{
				Log.e("Ladestasjon", ex.getLocalizedMessage(), ex);
			}
		}
	}
	
	/*
	 * AsyncTask class to load the stations from cache or file and map them against the realtime list.
	 */
	private class MyAsyncTask extends AsyncTask<Void, Void, Void>{
		private ProgressDialog dialog;
		Context context;
		String dataDump;
		Ladestasjon appState;

		private MyAsyncTask(Context context, Ladestasjon appState) {
			this.context = context;
			this.appState = appState;
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		} 

		/*
		 * Show wait message
		 */
		@Override
		protected void onPreExecute() {
			try {
		    	dialog.setMessage(getText(R.string.loadingDataFromFile));
		        dialog.show();
			} catch (Exception e) {
				Log.d("Ladestasjon", e.getMessage());
			}

		}
		
		/*
		 * Fetch data in background
		 */
		@Override
		protected Void doInBackground(Void... params) {
			 try {
				 completeList = c.loadFromCacheOrFile(appState);
				 if (completeList != null)
				 {
					// A map is built here only if the init message arrived before this point. Otherwise
					// the init handler builds it from completeList.
					if (list != null)
					{
					 //Map the two arrays
					 relevantStations = c.createMap(completeList, list);
					}
					 else
						 Log.d("Ladestasjon", "No data in list!");
				 }
				else
					Log.d("Ladestasjon", "No data in completeList!");
				 
			 } catch (Exception e) {
			   		Log.e("Ladestasjon", "Could not get stations!", e);
			   	} 
			    return null;
		}

		/*
		 * Treat result
		 */
		@Override
		protected void onPostExecute(Void response) {
			super.onPostExecute(response);
			try {
				// The realtime list is shown, not completeList. If list is still null,
				// createAdapter shows the no-data toast instead.
				createAdapter(list);
			}catch(Exception myEx)
			{	
				Log.e("Ladestasjon", myEx.getLocalizedMessage(), myEx);
	   			try{
	   				Toast.makeText(getActivity(), getString(R.string.noDataFromServer) , Toast.LENGTH_SHORT).show();
	   			} catch (Exception e){
	   				//Use logging if exception hits
	   				Log.e("Ladestasjon", e.getLocalizedMessage(), e);
	   			}
			}finally{
				// This is in finally so the spinner is dismissed even when building the adapter
				// throws.
				dismissDialog(dialog);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		eventBus.unregister(this);
		// Close the server connection together with the fragment
		if ( webSocket != null)
		{
			Log.d("Ladestasjon", "Disconnecting...");
			webSocket.disconnect();
		}
	}
	
	
	/*
	 * EVENT METHODS BY USE OF BUS
	 */
	public RealtimeFragment() {
	}

	/*
	 * After a succesful connection to the server, this handler will receive a StreamResponse object with 
	 * the initial data and show it in the list.
	 */
	@Subscribe public void answerAvailable(StreamResponse init) {
		Log.d("Ladestasjon", "Got init-message over bus!");
		// Each init message replaces the list reference and rebuilds the adapter. Later updates
		// modify this object.
		list = init.chargers;
		// The task may have loaded the stations before this message came: build the map here then.
		if (completeList != null)
			relevantStations = c.createMap(completeList, list);
		createAdapter(list);
	}
	
	/*
	 * Raw messages are only logged for now
	 */
	@Subscribe public void answerAvailable(StreamResponseRaw raw) {
		Log.d("Ladestasjon", "Got raw-message over bus!");
		if(raw == null)
			Log.d("Ladestasjon", "raw is null!");
		else
			Log.d("Ladestasjon", "Did nothing further... yet!");
	}
	
	/*
	 * Replaces the matching station in the list with the updated one and refreshes the screen
	 */
	@Subscribe public void answerAvailable(StreamResponseUpdate update) {
		Log.d("Ladestasjon", "Got update-message over bus!");
		if(update == null)
			Log.d("Ladestasjon", "update is null!");
		else
		{
			// Every entry with a matching uuid is replaced, not only the first. The adapter was
			// created with this same list object, so notifying it redraws the change.
			for (int i = 0; i < list.size(); i++)
		    {
		        StreamChargerStation temp = list.get(i);
		        //Lets compare UUIDs
		        if (update.chargers.uuid.equals(temp.uuid))
		        {
		            Log.d("Ladestasjon", "Found match for update, replacing item in list and notifing adapater...");
		            list.set(i, update.chargers);
		            //Never mind, just mark for refresh! 
		            adapter.notifyDataSetChanged();
		        }
		    } 
		}
	}
}
