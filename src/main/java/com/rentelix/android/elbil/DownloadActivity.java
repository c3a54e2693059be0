/*
 * Lets the user fetch or refresh charger-station data for four country codes: NOR, SWE, FIN and
 * DAN. Each country has a button, a row layout and a date view. setButtonTexts asks c whether data
 * exists for each code and colours each row by its date; it runs on every resume and after each
 * download. A country's click handler starts MyAsyncTask, which shows a progress dialog, fetches
 * and parses the dump off the UI thread, saves it, fills the application cache and then refreshes
 * the rows.
 */
package com.rentelix.android.elbil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentelix.android.elbil.domain.ChargerStation;

import java.io.BufferedReader;
import java.util.Date;
import java.util.List;

public class DownloadActivity extends BaseActivity {
	/**
	 * Day count passed to c.longerThan; rows for which it returns true are shown red.
	 */
	public static final int OLD_DATA_DAYCOUNT = 14;
	
	Button buttonNOR;
	LinearLayout layoutNOR;
	TextView dateNOR;
    /**
     * Each isDownloaded flag is recomputed at the start of setButtonTexts and read right after it.
     */
    boolean isDownloadedNOR;
    
	Button buttonSWE;
	LinearLayout layoutSWE;
	TextView dateSWE;
    boolean isDownloadedSWE;
    
	Button buttonFIN;
	LinearLayout layoutFIN;
	TextView dateFIN;
    boolean isDownloadedFIN;
    
	Button buttonDAN;
	LinearLayout layoutDAN;
	TextView dateDAN;
    boolean isDownloadedDAN;
    
	Button buttonGoToMap;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
        getActionBar().setDisplayHomeAsUpEnabled(true);
		
		buttonNOR = (Button) findViewById(R.id.buttonNOR);
		buttonSWE = (Button) findViewById(R.id.buttonSWE);
		buttonFIN = (Button) findViewById(R.id.buttonFIN);
		buttonDAN = (Button) findViewById(R.id.buttonDAN);
		layoutNOR = (LinearLayout) findViewById(R.id.layoutNOR);
		layoutSWE = (LinearLayout) findViewById(R.id.layoutSWE);
		layoutFIN = (LinearLayout) findViewById(R.id.layoutFIN);
		layoutDAN = (LinearLayout) findViewById(R.id.layoutDAN);
		dateNOR = (TextView) findViewById(R.id.dateNOR);
		dateSWE = (TextView) findViewById(R.id.dateSWE);
		dateFIN = (TextView) findViewById(R.id.dateFIN);
		dateDAN = (TextView) findViewById(R.id.dateDAN);
				
		buttonGoToMap = (Button) findViewById(R.id.buttonGoToMap);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputed on every resume, so the rows reflect data that changed while this screen was
		// hidden.
		setButtonTexts();
	}
	
	
	private void setButtonTexts() {
		isDownloadedNOR = c.listExistsOnDisk(appState, "NOR");
		isDownloadedSWE = c.listExistsOnDisk(appState, "SWE");
		isDownloadedFIN = c.listExistsOnDisk(appState, "FIN");
		isDownloadedDAN = c.listExistsOnDisk(appState, "DAN");
		
		setButtonText(isDownloadedNOR, buttonNOR, layoutNOR, dateNOR, "NOR");
		setButtonText(isDownloadedSWE, buttonSWE, layoutSWE, dateSWE, "SWE");
		setButtonText(isDownloadedFIN, buttonFIN, layoutFIN, dateFIN, "FIN");
		setButtonText(isDownloadedDAN, buttonDAN, layoutDAN, dateDAN, "DAN");
	}
	
	private void setButtonText(boolean isDownloaded, Button button, LinearLayout layout, TextView date, String countryCode) {
		// Downloaded: the button reads refresh, the date from c.getDateDownloaded is shown, and
		// the row is red when c.longerThan(lastModified, OLD_DATA_DAYCOUNT) is true and green
		// otherwise. Not downloaded: the button reads get, the row is transparent and the date is
		// empty.
		if (isDownloaded) {
			button.setText(getText(R.string.refresh));
			Date lastModified = c.getDateDownloaded(this, countryCode);
			date.setText(c.formatDateMedium(lastModified));
			if (c.longerThan(lastModified, OLD_DATA_DAYCOUNT)) {
				layout.setBackgroundResource(R.color.redTrans);
			} else {
				layout.setBackgroundResource(R.color.greenTrans);				
			}

		} else {
			button.setText(getText(R.string.get));
			layout.setBackgroundResource(R.color.transparent);
			date.setText("");
		}
	}
	
	public void goToMap(View v) {
		// Takes a View so it can serve as a layout click handler, and is also called with null
		// from the up button; finish removes this screen from the back stack.
		Intent myIntent = new Intent(this, MyMapActivity.class);
		startActivity(myIntent);
		finish();
	}
	
	
	private void download(String countryCode) {
		// Each call builds a new task, because an AsyncTask instance can execute only once.
		new MyAsyncTask(this, appState, countryCode).execute();
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		switch (item.getItemId()) {
			// The up button opens the map screen instead of returning to the previous one.
			case android.R.id.home:
		    	goToMap(null);
		        break;
			default:
				consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	
	
	
	
	/**
	 * The four click handlers differ only in the country code they pass to download.
	 */
	public void downloadNOR(View v) {
		download("NOR");
	}
	
	public void downloadSWE(View v) {
		download("SWE");
	}
	
	public void downloadFIN(View v) {
		download("FIN");
	}
	
	public void downloadDAN(View v) {
		download("DAN");
	}

	
	
	
	
	/**
	 * Downloads a data dump and saves it
	 * 
	 */
	private class MyAsyncTask extends AsyncTask<Void, String, String> {
	    /**
	     * doInBackground returns null on success and an error message otherwise, falling back to
	     * "ERROR" when the exception has no message; a failed save still returns null, so no toast
	     * appears for it.
	     */
	    private ProgressDialog dialog;
	    private String countryCode;
	    Ladestasjon appState;
	    
	    private MyAsyncTask(Context context, Ladestasjon appState, String countryCode) {
	    	this.appState = appState;
	    	this.countryCode = countryCode;
	        // Built with the activity context, because a dialog needs the activity's window to
	        // show.
	        this.dialog = new ProgressDialog(context);
	        this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    }
	    
		@Override
		protected void onPreExecute() {
			try {
				this.dialog.setMessage(getText(R.string.gettingData));
				this.dialog.show();
			} catch (Exception e) {
				Log.d(BaseActivity.tag, e.getMessage());
			}
		}
		
		@Override
		protected String doInBackground(Void... inMessages) {
			try {
				// Removes old file, to release memory
				this.appState.deleteCache(this.countryCode);
				System.gc();
				
				// Each publishProgress hands a stage message to onProgressUpdate on the UI thread,
				// which replaces the dialog text.
				String message = getText(R.string.gettingData).toString();
				publishProgress(message);
				Log.d(BaseActivity.tag, message);
	
				// The inner finally closes the reader even when parsing throws; the outer catch
				// then turns that exception into the result string.
				BufferedReader rd = new BufferedReader(c.getDataDumpStream(this.countryCode));

				message = getText(R.string.parsingData).toString();
				publishProgress(message);
				Log.d(BaseActivity.tag, message);

				List<ChargerStation> localList;
				try {
					localList = c.json2responseStream(rd);
				} finally {
					if (rd != null) {
						rd.close();
					}
				}
				
				System.gc();
				
				message = getText(R.string.savingData).toString();
				publishProgress(message);
				Log.d(BaseActivity.tag, message);
				
				// And saves the list
	    		if (c.saveList(localList, this.appState, this.countryCode)) {
	    			Log.d(BaseActivity.tag, "Stream saved.");
					// Update the cache manually instead of having to download the data dump twice.
					this.appState.setChargerStationCache(this.countryCode, localList);
	    		} else {
	    			Log.d(BaseActivity.tag, "Stream NOT saved to disk!!!");
	    		}
			} catch (Exception e) {
				return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "ERROR";
			}
			
		   return null;	
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			try {
				this.dialog.setMessage(values[0]);				
			} catch (Exception e) {
				Log.e(BaseActivity.tag, e.getLocalizedMessage(), e);
			}
        }

		@Override
		protected void onPostExecute(String error) {
			super.onPostExecute(error);

			// Rows are refreshed before the dialog is dismissed on both success and failure; on an
			// error the exception text goes only to the log, and the toast shows a generic
			// message.
			setButtonTexts();
			dismissDialog(this.dialog);
			
			if (error != null) {
				Log.e(BaseActivity.tag, error);
		        try {
		        	Toast.makeText(DownloadActivity.this, getText(R.string.noDataFromServer), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Log.e(BaseActivity.tag, "Unable to display toast!", e);
				}
			}
		}
	}
}
