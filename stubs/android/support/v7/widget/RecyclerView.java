// Stand-in for the old Android support library (not served here), which the served
// SlidingUpPanelLayout 3.4.0 names at run time: its ScrollableViewHelper checks for this
// RecyclerView type. The app's lists are androidx RecyclerViews, so none is ever this one; a
// subclass supplies its adapter, layout manager and child positions.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Abstract here, unlike the support library's RecyclerView, which is a concrete class holding its
 * own adapter and layout manager.
 */
public abstract class RecyclerView extends ViewGroup {
    public RecyclerView(Context context) {
        super(context);
    }

    public abstract Adapter getAdapter();

    public abstract LayoutManager getLayoutManager();

    public abstract int getChildLayoutPosition(View child);

    public abstract static class Adapter {
        public abstract int getItemCount();
    }

    /** Children carry no item decorations here, so their decorated bounds are their own. */
    public abstract static class LayoutManager {
        public int getDecoratedTop(View child) {
            return child.getTop();
        }

        public int getDecoratedBottom(View child) {
            return child.getBottom();
        }

        public int getDecoratedMeasuredHeight(View child) {
            return child.getMeasuredHeight();
        }
    }
}
