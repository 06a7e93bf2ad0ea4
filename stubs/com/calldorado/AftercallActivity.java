// Stand-in for the Calldorado caller-ID SDK's after-call screen, which is not served here: when a
// call ends it shows the after-call view the app last handed to Calldorado, with its hooks.
package com.calldorado;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.calldorado.ui.views.custom.CalldoradoCustomView;

public class AftercallActivity extends Activity {
    private CalldoradoCustomView customView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        customView = Calldorado.getAftercallCustomView();
        View root = customView == null ? null : customView.getRootView();
        if (root != null) {
            frame.addView(root);
        }
        setContentView(frame);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (customView != null) customView.executeOnResume();
    }

    @Override
    protected void onPause() {
        if (customView != null) customView.executeOnPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (customView != null) customView.executeOnStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (customView != null) customView.executeOnDestroy();
        super.onDestroy();
    }
}
