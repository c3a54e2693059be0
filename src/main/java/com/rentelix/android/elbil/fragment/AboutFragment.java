/*
 * Shows the fixed about_fragment layout and sets the activity title to the about title.
 */
package com.rentelix.android.elbil.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentelix.android.elbil.R;

/**
 * Drawer row 7: the app's name and a short text about it.
 */
public class AboutFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// False because the fragment manager attaches the returned view to the container itself.
		return inflater.inflate(R.layout.about_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(getString(R.string.title_about));
	}
}
