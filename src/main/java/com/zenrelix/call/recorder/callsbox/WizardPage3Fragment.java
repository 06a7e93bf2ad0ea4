/*
 * Inflates the third wizard page and keeps the hosting activity as its TripleCallback.
 */
package com.zenrelix.call.recorder.callsbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class WizardPage3Fragment extends Fragment {

	TripleCallback wizard;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.wizard_page3_new, null);

		// The cast throws ClassCastException if the fragment is hosted by any activity other than
		// WizardActivity.
		wizard = (WizardActivity) getActivity();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
