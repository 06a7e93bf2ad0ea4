/*
 * Screen for turning the app's PIN lock on or off, choosing a four-character PIN and, where the
 * hardware supports it, opting into fingerprint unlock. onCreateView inflates the form, reads the
 * stored lock state from PinLockManager and wires the listeners. The PIN checkbox enables or
 * clears the fields, and OK validates and saves through PinLockManager. Cancel or a successful
 * save tells the host activity through PinSetupHost.onPinComplete. The fingerprint checkbox writes
 * to AppSettings at once, and unchecking the PIN box stores an empty, disabled PIN at once, before
 * OK is pressed.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;


public class PinSetupFragment extends Fragment implements FragmentFilter {
    EditText pinField;
    EditText pinConfirmField;
    CheckBox pinEnableCheck;
    CheckBox fingerprintCheck;
    Button cancelButton;
    Button okButton;

    public interface PinSetupHost {
        void onPinComplete();
    }

    private final PinSetupHost host = null;

    /**
     * Tapping the title bar pops the whole back stack, not just this screen, and sets the status
     * bar back to red, undoing the green set in onCreateView.
     */
    View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getFragmentManager();
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Activity context = getActivity();
            if (context != null && !context.isFinishing()) {
                context.getWindow().setStatusBarColor(
                        ContextCompat.getColor(context, R.color.left_drawer_red));
            }
        }
    };

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.cancel_button) {
                finishPinSetup(PinSetupFragment.this);
            } else if (id == R.id.ok_button) {

                // With the box checked the screen stays open until savePin succeeds; unchecked,
                // the disabled state is stored and the screen closes without any validation.
                if (pinEnableCheck.isChecked()) {
                    savePin();
                } else {
                    PinLockManager.setPinEnabled(getActivity().getApplicationContext(), false);
                    finishPinSetup(PinSetupFragment.this);
                }
            }

        }
    };

    /**
     * Consumes the keyboard's Done action on the confirmation field, so the IME does no default
     * handling for it; other actions fall through.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                getActivity();
                return true;
            }
            return false;
        }
    };

    /**
     * Returns false before the views exist. The PIN must be exactly four characters, so "123"
     * fails. The confirmation must then be non-empty and equal: "1234" against "1243" shows the
     * mismatch error and clears the confirmation. Only on success is the PIN stored as enabled,
     * the host notified and the keyboard hidden.
     */
    public boolean savePin() {
        if (pinField != null && pinConfirmField != null) {
            Context ctx = CallRecorderApp.getAppContext();
            String pin = pinField.getText().toString();
            String pinConfirm = pinConfirmField.getText().toString();
            if (TextUtils.isEmpty(pin) || pin.length() < 4 || pin.length() > 4) {
                pinField.setError(ctx.getString(R.string.pin_warning));
                pinField.requestFocus();
                return false;
            }
            if (TextUtils.isEmpty(pinConfirm)) {
                pinConfirmField.setError(ctx.getString(R.string.pin_confirmation_warning));
                pinConfirmField.setText("");
                pinConfirmField.requestFocus();
                return false;
            } else if (!TextUtils.equals(pin, pinConfirm)) {
                pinConfirmField.setError(ctx.getString(R.string.pin_match_warning));
                pinConfirmField.setText("");
                pinConfirmField.requestFocus();
                return false;
            }
            PinLockManager.savePin(ctx, true, pin);
            notifyPinSet();
            KeyboardUtils.hideKeyboard(getActivity().getApplicationContext(), pinConfirmField);
            return true;
        }
        return false;
    }

    /**
     * The hosting activity must implement PinSetupHost, or this cast throws ClassCastException.
     * Both Cancel and a successful save end here.
     */
    private void notifyPinSet() {
        ((PinSetupFragment.PinSetupHost) getActivity()).onPinComplete();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        int apiVer = Build.VERSION.SDK_INT;
        Activity context = getActivity();
        if (context != null && !context.isFinishing()) {
            context.getWindow().setStatusBarColor(
                    ContextCompat.getColor(context, R.color.left_drawer_green));
        }
        View v = inflater.inflate(R.layout.enter_pin_layout, container, false);

        RelativeLayout titleLayout = (RelativeLayout) v.findViewById(R.id.ll_title);
        titleLayout.setOnClickListener(titleClickListener);

        cancelButton = (Button) v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(buttonClickListener);
        okButton = (Button) v.findViewById(R.id.ok_button);
        okButton.setOnClickListener(buttonClickListener);

        pinField = (EditText) v.findViewById(R.id.pin);
        pinConfirmField = (EditText) v.findViewById(R.id.pin_confirmation);
        pinConfirmField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        pinConfirmField.setOnEditorActionListener(editorActionListener);
        // The stored lock state sets both checkboxes; fingerprint starts checked only if the PIN
        // is also on.
        boolean pinEnabled = PinLockManager.isPinLocked(getActivity().getApplicationContext());
        LinearLayout fingerPrintHolder = (LinearLayout) v.findViewById(R.id.fingerprint_holder);
        // Fingerprint needs API 23. Otherwise the row stays hidden and fingerprintCheck stays
        // null, which setPinFieldsEnabled checks for.
        if (apiVer >= Build.VERSION_CODES.M) {

            FingerprintHelper fpm = FingerprintHelper.getInstance();
            if (fpm.isHardwareSupported()) {
                fingerPrintHolder.setVisibility(View.VISIBLE);
                fingerprintCheck = (CheckBox) v.findViewById(R.id.fingerprint_enable_check);
                fingerprintCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking sticks only when the helper can listen. Otherwise an info
                        // dialog appears and the box is unchecked again, which reruns this
                        // listener with false and stores fingerprint as disabled.
                        if (isChecked) {
                            FingerprintHelper fpm = FingerprintHelper.getInstance();
                            if (fpm.canListen()) {
                                AppSettings.getInstance().setFingerprintEnabled(true);
                            } else {
                                showFingerprintDialog(PinSetupFragment.this);
                                fingerprintCheck.setChecked(false);
                            }
                        } else {
                            AppSettings.getInstance().setFingerprintEnabled(false);
                        }
                    }
                });
                boolean useFingerprint = (pinEnabled && AppSettings.getInstance().isFingerprintEnabled());
                // The listener is already registered, so this call can run it and write the
                // fingerprint setting when the checked state changes.
                fingerprintCheck.setChecked(useFingerprint);
            } else {
                fingerPrintHolder.setVisibility(View.GONE);
            }

        } else {
            fingerPrintHolder.setVisibility(View.GONE);
        }

        pinEnableCheck = (CheckBox) v.findViewById(R.id.pin_enable_check);
        // Set before the listener is registered, so opening the screen leaves the stored choices
        // as they are.
        pinEnableCheck.setChecked(pinEnabled);
        pinEnableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking stores a disabled, empty PIN at once, even if the user then leaves
                // with Cancel.
                applyPinEnable(PinSetupFragment.this, isChecked);
                if (!isChecked) {
                    PinLockManager.savePin(getContext(), false, "");
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each time this view is torn down, ActivityTracker is asked to show an ad through the
        // CallRecorder instance.
        ActivityTracker.showAd(CallRecorder.getInstance());
    }

    /**
     * Clears focus and hides the keyboard, so coming back to this screen does not bring the
     * keyboard up over the form.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pinField != null) {
            pinField.clearFocus();
            KeyboardUtils.hideKeyboard(getActivity(), pinField);
        }
    }

    /**
     * Static helpers, called from the anonymous listeners, that forward to the fragment's private
     * methods.
     */
    static void finishPinSetup(PinSetupFragment fragment) {
        fragment.notifyPinSet();
    }

    static void applyPinEnable(PinSetupFragment fragment, boolean isChecked) {
        fragment.setPinFieldsEnabled(isChecked);
    }

    static void showFingerprintDialog(PinSetupFragment fragment) {
        fragment.showFingerprintInfo();
    }

    private void showFingerprintInfo() {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.setContentView(R.layout.fingerprint_info_dialog);
        dialog.setCancelable(true);
        Button okButton = (Button) dialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //Helper methods
    private void setPinFieldsEnabled(boolean isEnabled) {
        // Disabling empties both fields, unchecks fingerprint (its listener then stores it as
        // disabled) and greys everything out. Enabling checks fingerprint only when the helper can
        // listen.
        if (!isEnabled) {
            //do some clearing
            pinField.setText("");
            pinConfirmField.setText("");
        }
        if (fingerprintCheck != null) {
            if (isEnabled) {
                FingerprintHelper fpm = FingerprintHelper.getInstance();
                if (fpm.canListen()) {
                    fingerprintCheck.setChecked(true);
                } else {
                    fingerprintCheck.setChecked(false);
                }
            } else {
                fingerprintCheck.setChecked(false);
            }
            fingerprintCheck.setEnabled(isEnabled);

        }
        pinField.setEnabled(isEnabled);
        pinConfirmField.setEnabled(isEnabled);
    }

    /**
     * Any PinSetupFragment instance matches, whatever its state.
     */
    @Override
    public boolean matches(Fragment f) {
        return f instanceof PinSetupFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
    }
}
