/*
 * Lets the user view and save a profile made of name, phone and the device account's email. When
 * the view is created, the email field is filled from getGoogleAccountName, and a lookup task asks
 * c for a person with that email. If one is found, its name and phone fill the form, it is kept in
 * the person field, the button reads "update" and its Id is stored through setPersonIdInApp.
 * Saving validates name and phone, writes the form into person (creating one if needed) and, when
 * the network is up, runs a sync task. After a successful sync, a new lookup runs if no person id
 * is stored yet.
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
import android.widget.Toast;

import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.domain.Person;
import com.rentelix.android.elbil.domain.Tools;

public class ProfileFragment extends BaseFragment{
    EditText name;
    EditText phone;
    EditText email;
    Button saveButton;
    // Kept across orientation changes through setRetainInstance
    private Person person;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the instance retained, onCreate does not run again on rotation while onCreateView
		// does, so the title and person are set only once.
		setRetainInstance(true);
		getActivity().setTitle(getString(R.string.title_profile));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.profile_fragment, container, false);

        name = (EditText)rootView.findViewById(R.id.personNameEdit);
        phone = (EditText)rootView.findViewById(R.id.personPhoneEdit);
        email = (EditText)rootView.findViewById(R.id.personEmailEdit);

        saveButton = (Button) rootView.findViewById(R.id.buttonSavePerson);
        saveButton.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        savePerson(v);
                    }
                }
        );
        // Must run before the email field is read from the account name on the next line.
        setGoogleAccountInApp();
        email.setText(getGoogleAccountName());

        // Fire of a asynctask to see if we have a record of this person on the server
        new AsyncGetPersonFromCloud(getActivity()).execute();
						
		return rootView;
	}
	
	/**
	 * Both checks run before deciding, so name and phone can show errors at the same time; the
	 * email is not checked.
	 */
	public void savePerson(View v){
		
		String nameString = name.getText().toString();
		String phoneString = phone.getText().toString();
		String emailString = email.getText().toString();

        boolean errorOccured = false;

            if (!Tools.isValidAuto(nameString)) {
                name.setError(getString(R.string.invalidData));
                errorOccured = true;
            }
            if (!Tools.isValidPhone(phoneString)) {
                phone.setError(getString(R.string.invalidData));
                errorOccured = true;
            }

            if(errorOccured){
                Log.d("Ladestasjon", "Error, ejecting!");
            }else{

                // Create a new person if the person var is null
                if (person == null){
                    person = new Person();
                    // -1 is the Id of a person created here rather than loaded from the server.
                    person.Id = -1;
                }

                // A person loaded earlier keeps its server Id and only gets the new field values.
                person.Name = nameString;
                person.Phone = phoneString;
                person.Email = emailString;

                hideSoftKeyboard(getActivity(),v);

                // Without network nothing is sent, but person already holds the new values for a
                // later save.
                if (!isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), R.string.noNetwork, Toast.LENGTH_SHORT).show();
                }else{
                    //Sync
                    new MyAsyncTask(getActivity()).execute();
                }
		}
	}
	
	private class MyAsyncTask extends AsyncTask<Void,Void,Void> {
		private  ProgressDialog dialog;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible on the UI thread.
		 */
		private String RESULT_STATUS;
		
		private MyAsyncTask(Activity activity){
			dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		
		protected void onPreExecute(){
	        try {
	        	RESULT_STATUS = "NOTSTARTED";
	        	dialog.setMessage(getText(R.string.gettingData));
	            dialog.show();
	        } catch (Exception e) {
	            Log.d("Ladestasjon", e.getMessage());
	        }
	    }
	         
	    protected Void doInBackground(Void ... params) {
			try{
			    boolean result = c.syncPerson(person);
				
				if(result){
					RESULT_STATUS = "SUCCESS";
				}else{
					RESULT_STATUS = "ERROR";
				}
				
			}catch (Exception e) {
			    RESULT_STATUS = "ERROR";
			    Log.e("Ladestasjon", "Could not sync!", e);
			}					
		    return null;
		}
	    
	    protected void onPostExecute(Void response) {  
	        super.onPostExecute(response);

            try{

                // Any status except SUCCESS, including ERROR, gives the same failure toast.
                if(RESULT_STATUS.equals("SUCCESS")){
                    Toast.makeText(getActivity(), getString(R.string.serverRequestOK), Toast.LENGTH_SHORT).show();

                    // Looks the person up again so a record found on the server can store its Id
                    // in the app.
                    if(!hasPersonIdInApp()){
                        Log.d("Ladestasjon", "Has no PersonId in app yet, so we fire of this one!");
                        new AsyncGetPersonFromCloud(getActivity()).execute();
                    }

                }else{
                    Toast.makeText(getActivity(), getString(R.string.noDataFromServer), Toast.LENGTH_SHORT).show();
                }
            }catch(Exception e){
                Log.e("Ladestasjon", e.getLocalizedMessage(), e);
            }finally{
                // In finally so the spinner closes even when showing the toast throws, such as
                // after the fragment is detached.
                dismissDialog(dialog);
            }

            
	    }
	}

    private class AsyncGetPersonFromCloud extends AsyncTask<Void,Void,Void> {
        private  ProgressDialog dialog;
        private String RESULT_STATUS;
        /**
         * Held by the task until onPostExecute copies it into person on the UI thread.
         */
        Person tempPerson;

        private AsyncGetPersonFromCloud(Activity activity){
            dialog = new ProgressDialog(activity);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        protected void onPreExecute(){
            try {
                RESULT_STATUS = "NOT_STARTED";
                dialog.setMessage(getText(R.string.gettingData));
                dialog.show();
            } catch (Exception e) {
                Log.d("Ladestasjon", e.getMessage());
            }
        }

        protected Void doInBackground(Void ... params) {
            try{
                // Looks up by the account name, not by whatever the user typed into the email
                // field.
                tempPerson = c.getPersonOnEmail(getGoogleAccountName());

                if(tempPerson != null){
                    RESULT_STATUS = "FOUND";
                }else{
                    RESULT_STATUS = "NOT_FOUND";
                }

            }catch (Exception e) {
                RESULT_STATUS = "ERROR";
                Log.e("Ladestasjon", "Could not sync!", e);
            }
            return null;
        }

        protected void onPostExecute(Void response) {
            super.onPostExecute(response);

            try{

                // Three outcomes: ERROR shows a toast, FOUND fills the form, NOT_FOUND only logs
                // and leaves the form as typed.
                if(RESULT_STATUS.equals("ERROR")){
                    Toast.makeText(getActivity(), getString(R.string.noDataFromServer), Toast.LENGTH_SHORT).show();
                }else if(RESULT_STATUS.equals("FOUND")){
                    Log.d("Ladestasjon", "Person FOUND on server");
                    person = tempPerson;
                    // Only name and phone are copied; the email field keeps the account name.
                    name.setText(person.Name);
                    phone.setText(person.Phone);
                    saveButton.setText(getString(R.string.update));
                    setPersonIdInApp(person.Id);
                }else{
                    Log.d("Ladestasjon", "Person NOT FOUND on server");
                }

            }catch(Exception e){
                Log.e("Ladestasjon", e.getLocalizedMessage(), e);
            }finally{
                dismissDialog(dialog);
            }
        }
    }
}
