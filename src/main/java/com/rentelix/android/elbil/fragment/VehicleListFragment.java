/*
 * Lists the vehicles registered to the person id stored in the app, and opens VehicleActivity to
 * add or edit one. Without a stored person id, loading and the menu actions show noProfileMessage
 * instead. Loading starts from onActivityCreated, the refresh item or an add or edit that returned
 * RESULT_OK, and goes into startNewAsyncTask. Its MyAsyncTask fetches the vehicles in the
 * background, stores them in the app and binds them to the ListView. Because the instance is
 * retained, an existing list is reused rather than fetched again.
 */
package com.rentelix.android.elbil.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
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
import com.rentelix.android.elbil.VehicleActivity;
import com.rentelix.android.elbil.adapter.VehicleAdapter;
import com.rentelix.android.elbil.domain.Vehicle;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.List;

public class VehicleListFragment extends BaseFragment {

    /**
     * Request codes for VehicleActivity; onActivityResult reloads the list when either one comes
     * back with RESULT_OK.
     */
    public static int EDIT_VEHICLE=8000;
    public static int ADD_VEHICLE=8001;

    AdView adView;

    List<Vehicle> list;
    VehicleAdapter adapter;
    ListView lv;

    private WeakReference<MyAsyncTask> asyncTaskWeakRef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the list field across activity recreation, so onActivityCreated can reuse it.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.list_fragment, container, false);
        lv = (ListView) rootView.findViewById(R.id.cardListView);
        lv.setOnItemClickListener(clickListener);
        adView=(AdView) rootView.findViewById(R.id.ad);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Vehicles are tied to a person id, so nothing loads until one is stored in the app.
        if(hasPersonIdInApp()) {
            if (list != null) {
                Log.d("Ladestasjon", "Got vehicle-list, are not downloading any new ones: " + list.size());
                this.createAdapter(list);
            } else {
                Log.d("Ladestasjon", "Has no vehicles, we download new!");
                startNewAsyncTask(null);
            }
        } else {
            noProfileMessage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Ladestasjon", "RequestCode "+requestCode +", resultCode "+resultCode);
        // A cancelled result or any other request code leaves the list as it is.
        if((requestCode==EDIT_VEHICLE || requestCode==ADD_VEHICLE) && resultCode == Activity.RESULT_OK ) {
            startNewAsyncTask(null);
        }
    }

    private void startNewAsyncTask(Location location) {
        // Without network, a toast is shown and the current list stays.
        if (!isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.noNetwork), Toast.LENGTH_SHORT).show();
        } else {
            MyAsyncTask asyncTask = new MyAsyncTask(this);
            this.asyncTaskWeakRef = new WeakReference<MyAsyncTask>(asyncTask);
            asyncTask.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Without a person id, the message is shown and the item goes to the superclass, so
        // refresh and add do nothing here.
        if(!hasPersonIdInApp()) {
            noProfileMessage();
            result = super.onOptionsItemSelected(item);
        } else {
            if (item.getItemId() == R.id.refresh) {
                startNewAsyncTask(null);
            } else if (item.getItemId() == R.id.addItem) {
                Intent i = new Intent(getActivity(), VehicleActivity.class);
                startActivityForResult(i, ADD_VEHICLE);
            } else {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }


    /**
     * A null list shows a toast and keeps the previous adapter.
     */
    public void createAdapter(List<Vehicle> myList) {
        if (myList != null) {
            adapter = new VehicleAdapter(getActivity().getApplicationContext(), myList);
            lv.setAdapter(adapter);
        } else {
            try {
                Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Log.e("Ladestasjon", ex.getLocalizedMessage(), ex);
            }
        }
    }

    ListView.OnItemClickListener clickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(view.getContext(), VehicleActivity.class);
            // The row's vehicle as the adapter shows it; a refresh may have replaced the list field.
            intent.putExtra("vehicle", (Vehicle) parent.getItemAtPosition(position));
            // Uses EDIT_VEHICLE so that a saved edit triggers a reload in onActivityResult.
            startActivityForResult(intent, EDIT_VEHICLE);
        }
    };

    private class MyAsyncTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<VehicleListFragment> fragmentWeakRef;
        private ProgressDialog dialog;

        private MyAsyncTask(VehicleListFragment fragment) {
            this.fragmentWeakRef = new WeakReference<VehicleListFragment>(fragment);
            this.dialog = new ProgressDialog(fragment.getActivity());
            this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected void onPreExecute() {
            try {
                dialog.setMessage(getText(R.string.gettingData));
                dialog.show();
            } catch (Exception e) {
                Log.d("Ladestasjon", e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The list is not cleared first, so if this call throws, the earlier list stays
                // and onPostExecute binds it again.
                list = c.getVehiclesOnPerson(getPersonIdInApp());
                // The fetched list, which may be null, is also stored in the app.
                setVehicleListInApp(list);
            } catch (Exception e) {
                Log.e("Ladestasjon", "Could not get veicles!", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);
            VehicleListFragment station = this.fragmentWeakRef.get();
            if (station == null) {
                return;
            } else {
                try {
                    // A null list means no vehicles came back, so a server message is shown
                    // instead of an empty adapter.
                    if (list != null) {
                        createAdapter(list);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.noDataFromServer), Toast.LENGTH_SHORT).show();
                        Log.d("Ladestasjon", getString(R.string.noDataFromServer));
                    }

                } catch (Exception e) {
                    Log.e("Ladestasjon", e.getLocalizedMessage(), e);
                    try {
                        Toast.makeText(getActivity(), getString(R.string.noDataFromServer), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        Log.e("Ladestasjon", e.getLocalizedMessage(), ex);
                    }

                } finally {
                    // Closes the spinner whether binding succeeded or failed, as long as the
                    // fragment is still reachable.
                    dismissDialog(dialog);
                }
            }
        }
    }
}
