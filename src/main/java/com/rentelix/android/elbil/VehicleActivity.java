/*
 * Edits a vehicle's make, model and registration: the form is prefilled when a Vehicle comes in
 * the extras under "vehicle" and blank otherwise. saveVehicle checks the three fields, copies them
 * into the vehicle (creating one for the current person if needed) and, when the network is up,
 * runs a background task that syncs it through the controller. Only a successful sync closes the
 * screen, with RESULT_OK; failures leave the form open with its values so the user can try again.
 */
package com.rentelix.android.elbil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rentelix.android.elbil.domain.Tools;
import com.rentelix.android.elbil.domain.Vehicle;

public class VehicleActivity extends BaseActivity {

    Vehicle vehicle;
    EditText make, model, reg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // With no extras, or empty ones, vehicle stays null and saveVehicle creates a new one.
        Bundle b = getIntent().getExtras();
        if(b != null && !b.isEmpty())
            vehicle = (Vehicle)b.getSerializable("vehicle");

        make = (EditText)findViewById(R.id.vehicleMakeEdit);
        model = (EditText)findViewById(R.id.vehicleModelEdit);
        reg = (EditText)findViewById(R.id.vehicleRegEdit);

        if(vehicle != null){
            make.setText(vehicle.Make);
            model.setText(vehicle.Model);
            reg.setText(vehicle.REG);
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

    public void saveVehicle(View v){
        String makeString = make.getText().toString();
        String modelString = model.getText().toString();
        String regString = reg.getText().toString();

        boolean errorOccured = false;

        // Each field is checked on its own, so every invalid field gets its error marker at once;
        // any single error stops the save.
        if(!Tools.isValidAuto(makeString)){
            make.setError(getString(R.string.invalidData));
            errorOccured = true;
        }
        if(!Tools.isValidAuto(modelString)){
            model.setError(getString(R.string.invalidData));
            errorOccured = true;
        }
        if(!Tools.isValidReg(regString)){
            reg.setError(getString(R.string.invalidData));
            errorOccured = true;
        }

        if(errorOccured){
            Log.d("Ladestasjon", "Error, ejecting!");
        }else{
            if(vehicle == null){
                vehicle = new Vehicle();
                // A new vehicle gets Id -1 and the person id from the app; an existing one keeps
                // both and only has its three text fields overwritten.
                vehicle.Id = -1;
                vehicle.PersonId = getPersonIdInApp();
            }

            vehicle.Make = make.getText().toString();
            vehicle.Model = model.getText().toString();
            vehicle.REG = reg.getText().toString();

            // Without a network the vehicle object is already updated in memory but not synced,
            // and the screen stays open.
            if(!isNetworkAvailable(this)){
                Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_SHORT).show();
            }else{
                new MyAsyncTask(this).execute();
            }
        }
    }

    public void endActivity(boolean confirmed){
        Intent returnIntent = new Intent();
        if(confirmed)
            setResult(Activity.RESULT_OK, returnIntent);
        else
            setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    private class MyAsyncTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        /**
         * Goes from NOTSTARTED in onPreExecute to SUCCESS or ERROR in doInBackground;
         * onPostExecute only acts on SUCCESS.
         */
        private String RESULT_STATUS;

        private MyAsyncTask(Activity act){
            dialog = new ProgressDialog(act);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected void onPreExecute() {
            try{
                RESULT_STATUS = "NOTSTARTED";
                dialog.setMessage(getText(R.string.gettingData));
                dialog.show();
            } catch (Exception e) {
                Log.d("Ladestasjon", e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Void... params){
            try {
                // A false result and a thrown exception both end as ERROR.
                boolean result = c.syncVehicle(vehicle);

                if(result){
                    RESULT_STATUS = "SUCCESS";
                }else{
                    RESULT_STATUS = "ERROR";
                }
            } catch(Exception e){
                RESULT_STATUS = "ERROR";
                Log.e("Ladestasjon", "Could not sync!", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);

            try {
                // Only SUCCESS sets RESULT_OK and finishes; ERROR shows the no-data toast and
                // keeps the form.
                if(RESULT_STATUS.equals("SUCCESS")){
                    Toast.makeText(VehicleActivity.this, getString(R.string.serverRequestOK), Toast.LENGTH_SHORT).show();
                    //Returnerer suksess, også dukker vi ut
                    endActivity(true);
                }else{
                    Toast.makeText(VehicleActivity.this, getString(R.string.noDataFromServer), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("Ladestasjon", e.getLocalizedMessage(), e);
            } finally {
                // The dialog is dismissed on every path, including right after endActivity has
                // finished the activity.
                dismissDialog(dialog);
            }
        }
    }
}
