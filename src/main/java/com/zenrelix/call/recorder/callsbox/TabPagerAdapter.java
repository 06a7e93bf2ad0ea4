/*
 * Supplies the three pages of a ViewPager, titled all calls, favorites and contacts. Pages 0 and 1
 * are CallListFragment instances built with their index and given contentView, and page 2 is a
 * ContactListFragment. getInstantiatedFragment fetches the live list fragment for page 0 or 1
 * through instantiateItem.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private Context context;
    /**
     * Must agree with the length of tabTitles.
     */
    private int tabCount = 3;
    private static int[] tabTitles = new int[]{R.string.all_calls, R.string.favorites, R.string.contacts};
    public View contentView;
    /**
     * Set only when page 0 is created; creating page 1 does not replace it.
     */
    CallListFragment currentFragment;

    public TabPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            currentFragment = CallListFragment.newInstance(0);
            currentFragment.unusedView = contentView;
            return currentFragment;
        } else if (position == 1) {
            CallListFragment fragment = CallListFragment.newInstance(1);
            fragment.unusedView = contentView;
            return fragment;
        } else if (position == 2) {
            return ContactListFragment.newInstance("", "");
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (tabCount >= position) {
            return context.getResources().getString(tabTitles[position]);
        } else {
            Log.w("TabOptions", "getPageTitle: " + position);
        }
        return "UNKNOWN";
    }

    public CallListFragment getInstantiatedFragment(ViewPager pager, int position) {
        if (position == 0 || position == 1) {
            // instantiateItem returns the fragment the manager already holds for this page and
            // calls getItem only when none exists.
            return (CallListFragment) instantiateItem(pager, position);
        }
        return null;
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
