/*
 * Validates a typed registration number, looks up its owner in a background task and shows the
 * owner's name and phone, revealing SMS and call buttons only when an owner is found. The task
 * writes the shared person field and a status string on the worker thread, then onPostExecute
 * reads both on the UI thread to pick what to show. Each new search first clears the previous
 * result.
 */
package com.rentelix.android.elbil.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.domain.Person;
import com.rentelix.android.elbil.domain.Tools;

public class SearchOwnerFragment extends BaseFragment {

	EditText regNr;
	Button searchButton;
	TextView ownerText;
	Button ownerSMS;
	Button ownerCall;
	Person person;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setRetainInstance(true);
	    getActivity().setTitle(this.getString(R.string.searchOwner));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.search_owner_fragment, container, false);
		regNr = (EditText) rootView.findViewById(R.id.regNrEdit);
		searchButton = (Button) rootView.findViewById(R.id.buttonSearch);
		ownerText = (TextView) rootView.findViewById(R.id.ownerText);
		ownerSMS = (Button) rootView.findViewById(R.id.ownerSMS);
		ownerCall = (Button) rootView.findViewById(R.id.ownerCall);
		resetOwnerText();
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Normalises input before validation, e.g. " AB 123 45 " is trimmed and loses
				// every space to become "AB12345".
				String regNrText = regNr.getText().toString().trim().replace(" ", "");
				// Clearing before validation means an invalid entry also removes the previous
				// owner and hides the buttons.
				resetOwnerText();
				if (Tools.isValidReg(regNrText))
				{
					hideSoftKeyboard(getActivity(), v);
					searchOwner(regNrText);
				}
				else
					Toast.makeText(getActivity(), R.string.invalidData, Toast.LENGTH_SHORT).show();
			}
		});
		
		ownerSMS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// person is non-null here because this button is visible only after a FOUND
				// result, and every new search hides it again first.
				sendSMS(person.Phone, "");
			}
		});
		
		ownerCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startCall(person.Phone);
			}
		});
		return rootView;
	}
		
	private void resetOwnerText()
	{
		ownerText.setText("");
		// Hidden by default so the SMS and call handlers cannot run before an owner has been
		// found.
		ownerSMS.setVisibility(View.GONE);
		ownerCall.setVisibility(View.GONE);
	}
	
	private void searchOwner(String regNrText)
	{
		//Start the owner search in a seperate thread
		new MyAsyncTask(getActivity(), regNrText).execute();
	}
	
	private class MyAsyncTask extends AsyncTask<Void, Void, Void>{
		private ProgressDialog dialog;
		String regNrText;
	    /**
	     * Holds NOTSTARTED, FOUND, NOTFOUND or ERROR; onPostExecute treats any value other than
	     * FOUND or NOTFOUND as a server failure.
	     */
	    private String RESULT_STATUS;
		private MyAsyncTask(Activity activity, String regNrText) {
			this.dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.regNrText = regNrText;
		} 

		
		//show wait message
		@Override
		protected void onPreExecute() {
			try {
		    	// Set before the dialog calls so the status is non-null even if showing the dialog
		    	// throws.
		    	RESULT_STATUS = "NOTSTARTED";
				dialog.setMessage(getText(R.string.gettingData));
		        dialog.show(); 
			} catch (Exception e) {
				Log.d("Ladestasjon", e.getMessage());
			} 
		}
		
		//Search for the owner in the background
		@Override
		protected Void doInBackground(Void... params) {
			  try {
				  //returned object is the Person object found (may be NULL)
				  person = c.searchOwner(regNrText);
				  if (person != null)
					  RESULT_STATUS = "FOUND";
				  else
					  RESULT_STATUS = "NOTFOUND";
		    } catch (Exception e) {
		    	RESULT_STATUS = "ERROR";
		    	Log.e("Ladestasjon", "Could not sync!", e);
		    } 	                 
		    return null;
		}

		//Show the result of doInBackground()
		@Override
		protected void onPostExecute(Void response) {
			super.onPostExecute(response);
			try {
				// doInBackground sets the status on every path, so the final else branch is
				// reached for ERROR.
				if (RESULT_STATUS.equals("FOUND"))
				{
					String ownerInfo = person.Name + "\n" + person.Phone;
					ownerText.setText(ownerInfo);
	    			ownerSMS.setVisibility(View.VISIBLE);
	    			ownerCall.setVisibility(View.VISIBLE);
				}
				else
					if (RESULT_STATUS.equals("NOTFOUND"))
					{
						Toast.makeText(getActivity(), getString(R.string.ownerNotFound), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(getActivity(), getString(R.string.noDataFromServer) , Toast.LENGTH_SHORT).show();
					}
			}catch(Exception myEx)
			{	
				// Failures while updating the views are only logged, and the finally block still
				// dismisses the progress dialog.
				Log.e("Ladestasjon", myEx.getLocalizedMessage(), myEx);
			}finally{
				// Hide progress dialog
				dismissDialog(dialog);
			}
		}

		
		}
   
}
