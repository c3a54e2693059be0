/*
 * Lists the connectors of the ChargerStation passed under "chargerstation", one list_detail_item
 * row each through DetailAdapter, with the station name as the title; the home button closes the
 * screen.
 */
package com.rentelix.android.elbil;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.rentelix.android.elbil.adapter.DetailAdapter;
import com.rentelix.android.elbil.domain.ChargerStation;
import com.rentelix.android.elbil.domain.Connector;
import com.rentelix.android.elbil.domain.Station;

import java.util.List;

public class StationDetailActivity extends BaseActivity {

    ListView lv;
    ChargerStation cs;
    DetailAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stationdetail);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        lv = (ListView)findViewById(R.id.detailListView);

        // Needs extras that hold the station; StationActivity.stationDetails supplies them.
        cs = (ChargerStation) getIntent().getExtras().getSerializable("chargerstation");
        setTitle(cs.metadata.getName());

        createAdapter(cs.attributes.connectors);
    }

    @Override
    public void onStart(){
        super.onStart();
    }
    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * When getConnectors() returns null no adapter is set, so the list stays empty and a long
     * no_data toast explains why. An empty but non-null list still gets an adapter and just shows
     * no rows.
     */
    public void createAdapter(Connector connectors){
        List<Station> stations = connectors.getConnectors();
        if(stations != null){
            adapter = new DetailAdapter(this, R.layout.list_detail_item, stations);
            lv.setAdapter(adapter);
        } else {
            try{
                Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();

            } catch(Exception ex) {
                Log.e("Ladestasjon", ex.getLocalizedMessage(), ex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        if(item.getItemId() == android.R.id.home){
            finish();
        } else {
            returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }
}
