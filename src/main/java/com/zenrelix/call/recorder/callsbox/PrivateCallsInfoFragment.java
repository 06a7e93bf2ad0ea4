/*
 * Shows the private calls info screen with a close button. Closing it pops the whole fragment back
 * stack, sets the status bar colour back and records in AppSettings that the info was dismissed. A
 * separate static check, isAutoRecordSupported, combines the Android version, the private calls
 * setting and the overlay permission to decide whether automatic recording applies.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/*
 * Shows a dialog with information about the private calls feature. It allows the user to dismiss the dialog by clicking on the close button.
* */
public class PrivateCallsInfoFragment extends Fragment
{
    /**
     * A method reference, so the close button's listener just forwards to onCloseClicked.
     */
    View.OnClickListener clickListener = this::onCloseClicked;

    private void dismissDialog()
    {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null)
        {
            try
            {
                // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack,
                // not only this fragment. An IllegalStateException from the pop is swallowed, so
                // the dismissed flag below is still saved.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Activity activity = getActivity();
                // The status bar colour is only set while the activity exists and is not
                // finishing.
                if (activity != null && !activity.isFinishing()) {
                    activity.getWindow().setStatusBarColor(
                            ContextCompat.getColor(activity, R.color.left_drawer_red));
                }
            }
            catch (IllegalStateException ignore)
            {
            }
        }
        // This is reached even when there is no FragmentManager or the pop threw, so the dismissal
        // is recorded in every case.
        AppSettings.getInstance(getActivity()).setPrivateCallsInfoDismissed();
    }

    public static boolean isAutoRecordSupported(Context context)
    {
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.P &&
                AppSettings.getInstance(context).isPrivateCallsEnabled())
        {
            // && binds tighter than ||. On API 28 exactly, hasOverlayPermission decides. Above API
            // 28, canDrawOverlays decides. For example, on SDK 29 with private calls enabled, the
            // result is whatever canDrawOverlays returns.
            if (version == Build.VERSION_CODES.P && OverlayPermissionFragment.hasOverlayPermission(context) ||
                    version > Build.VERSION_CODES.P && OverlayPermissionFragment.canDrawOverlays(context))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.private_calls_info, container, false);
        ImageButton closeButton = mainView.findViewById(R.id.close);
        closeButton.setOnClickListener(clickListener);

        return mainView;
    }

    private void onCloseClicked(View ignore)
    {
        dismissDialog();
    }
}
