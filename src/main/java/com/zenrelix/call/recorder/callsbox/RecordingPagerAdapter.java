/*
 * Supplies ViewPager2 with the setup wizard pages: the terms page, two further wizard pages and
 * the overlay-permission page. getItemCount gives 4 pages on Android 6.0 (M) and later and 2 below
 * it, so older devices see only the first two. createFragment returns null for a position outside
 * 0 to 3.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class RecordingPagerAdapter extends FragmentStateAdapter {
    /**
     * These counts are static and mutable, so a change affects every instance of this adapter.
     */
    public static int tabCountNew = 4;
    public static int tabCountOld = 2;
    Context context;
    public RecordingPagerAdapter (FragmentActivity fragmentActivity, Context context) {
        super(fragmentActivity);
        this.context = context;
    }
    @Override
    public Fragment createFragment(int position) {

        if (position == 0) {
            return new WizardTermsFragment();
        } else if (position == 1) {
            return new WizardPage2Fragment();

        } else if (position == 2) {
            return new WizardPage3Fragment();
        }
        else if (position == 3) {
            return new OverlayPermissionFragment2();
        }

        return null;
    }

    @Override
    public int getItemCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return tabCountNew;
        } else {
            return tabCountOld;
        }
    }
}
