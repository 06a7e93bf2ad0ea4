package com.zenrelix.call.recorder.callsbox;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class WizardPage2Fragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        // Sets up the channels on every resume, but only above API 32, that is Android 13 and
        // later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            NotificationChannelHelper.create(getContext()).setupAllChannels();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_page2, null);
    }
}
