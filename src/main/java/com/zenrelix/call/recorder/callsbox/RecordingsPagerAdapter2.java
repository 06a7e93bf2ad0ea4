/*
 * Supplies three tabs to a ViewPager. Pages 0 and 1 are RecordingListFragments with list ids 0 and
 * 1, and page 2 is a contact list. Tab titles come from string resources by position.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

class RecordingsPagerAdapter2 extends androidx.fragment.app.FragmentPagerAdapter {

    private static int[] tabTitles = new int[]{R.string.all_calls, R.string.favorites, R.string.contacts};
    private int pageCount = 3;
    /**
     * Must be assigned before pages are created, because getItem hands it to each list fragment as
     * its placeholder view.
     */
    public View rootView;

    private Context context;
    RecordingListFragment currentFragment;

    public RecordingsPagerAdapter2(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            Fragment f = RecordingListFragment.newInstance(0);
            // Only page 0's fragment is kept as currentFragment.
            currentFragment = ((RecordingListFragment) f);
            currentFragment.placeholderView = rootView;
            return f;
        } else if (position == 1) {
            RecordingListFragment f = RecordingListFragment.newInstance(1);
            f.placeholderView = rootView;
            return f;
        } else if (position == 2) {
            return ContactListFragment.newInstance("", "");
        } else
            return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (pageCount >= position) {
            // Generate title based on item position
            return context.getResources().getString(
                    tabTitles[position]);
        } else {
            Log.w("TabOptions", "getPageTitle: " + position);
            return "UNKNOWN";
        }
    }

    public RecordingListFragment getPageFragment(ViewPager pager, int position) {
        // instantiateItem returns the fragment the FragmentManager already holds for that page and
        // calls getItem only if there is none. Page 2 gives null because it is not a list
        // fragment.
        if (position == 0 || position == 1) return (RecordingListFragment) instantiateItem(pager, position);
        else
            return null;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

}
