/*
 * Shows a warning screen asking for the draw-over-other-apps permission, and offers two static
 * checks for that permission, both true below Android 6.0 (API 23). The close button only
 * dismisses the screen. The grant button opens WizardActivity with skip=1 when remote config says
 * the warning should not be shown. Otherwise it opens the system overlay settings for this
 * package. Either way the screen is then dismissed, which pops the whole back stack and restores
 * the red status bar.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class OverlayPermissionFragment extends Fragment {
    /**
     * Gives the same result as hasOverlayPermission.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.canDrawOverlays(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.permissions_warning, container, false);
        ImageButton closeButton = v.findViewById(R.id.permissions_close);
        closeButton.setOnClickListener(closeListener);
        Button grantPermissionButton = v.findViewById(R.id.button1);
        grantPermissionButton.setOnClickListener(grantListener);
        return v;
    }

    View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            dismissSelf();
        }
    };

    /**
     * Does nothing when there is no fragment manager. An IllegalStateException from the pop is
     * swallowed.
     */
    private void dismissSelf() {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                try {
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    Activity target = getActivity();
                    if(target != null && !target.isFinishing()) {
                        target.getWindow().setStatusBarColor(ContextCompat.getColor(target, R.color.left_drawer_red));
                    }
                } catch (IllegalStateException ilex) {
                    // silently catch
                }
            }

    }

    View.OnClickListener grantListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Falls back to the application context when the fragment is detached, so the package
            // name can still be read.
            Context con = getContext();
            if(con == null) {
                con = CallRecorderApp.getAppContext();
            }

            if(!RemoteConfigHelper.shouldShowPermissionsWarning(con)) {
                Intent intent = new Intent(getActivity(), WizardActivity.class);
                intent.putExtra("skip", 1);
                startActivity(intent);
                dismissSelf();
                return;
            }

            // The package:<name> data URI opens the settings page for this app only.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + con.getPackageName()));
            try {
                startActivity(intent);


            } catch (ActivityNotFoundException ex) {
                // If no activity handles the intent, the same intent is offered through a chooser
                // started with FLAG_ACTIVITY_NEW_TASK.
                Intent chooser = Intent.createChooser(intent, "");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
            }
            // The warning is dismissed as soon as settings is launched, without waiting for the
            // user's choice.
            dismissSelf();

        }
    };

    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }
}
