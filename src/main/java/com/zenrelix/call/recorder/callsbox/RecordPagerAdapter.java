/*
 * Pages through 1000 week graphs with the newest last: page p gets
 * WeekGraphFragment.newInstance(999 - p), so page 0 gets 999 and page 999 gets 0.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

class RecordPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    WeekGraphFragment currentFragment;
    private Context context;

    public RecordPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // POSITION is constrained on 0-1000 scale
        WeekGraphFragment fragment = WeekGraphFragment.newInstance(1000 - position - 1);
        // Only page 999 is kept as currentFragment, which stays null until the pager builds that
        // page.
        if (position == 999) {
            currentFragment = fragment;
        }
        return fragment;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public int getCount() {
        return 1000;
    }
}
