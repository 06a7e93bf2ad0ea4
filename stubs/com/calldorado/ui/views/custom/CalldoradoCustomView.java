// Stand-in for the Calldorado caller-ID SDK, which is not served here: the base of an app's own
// after-call view. It gives the RelativeLayout the app inflates into and the lifecycle hooks.
package com.calldorado.ui.views.custom;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class CalldoradoCustomView {
    private final Context context;
    private RelativeLayout relativeViewGroup;

    public CalldoradoCustomView(Context context) {
        this.context = context;
    }

    /** The container the app's layout goes into; created on first use. */
    public RelativeLayout getRelativeViewGroup() {
        if (relativeViewGroup == null) {
            relativeViewGroup = new RelativeLayout(context);
        }
        return relativeViewGroup;
    }

    /** The view to show; subclasses inflate their layout into getRelativeViewGroup(). */
    public View getRootView() {
        return getRelativeViewGroup();
    }

    public void executeOnPause() {
    }

    public void executeOnResume() {
    }

    public void executeOnStop() {
    }

    public void executeOnDestroy() {
    }
}
