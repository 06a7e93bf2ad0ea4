/*
 * Supplies the wizard page fragments to a ViewPager2 by position. On Android 6.0 and later it
 * shows four pages; before that, it shows only the first two.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class RecordingsPagerAdapter extends FragmentStateAdapter {
    Context context;

    /**
     * These counts are public and not final, so other code can change them. A count above 4 would
     * reach the null return in createFragment.
     */
    public static int pageCountModern = 4;
    public static int pageCountLegacy = 2;

    public RecordingsPagerAdapter(FragmentActivity fa, Context context) {
        super(fa);
        this.context = context;
    }

    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new WizardPage1Fragment();
        } else if (position == 1) {
            return new WizardPage2Fragment();
        } else if (position == 2) {
            return new WizardPage3Fragment();
        } else if (position == 3) {
            return new WizardPage4Fragment();
        }

        // This is reached only for positions outside 0 to 3.
        return null;
    }

    @Override
    public int getItemCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return pageCountModern;
        }
        return pageCountLegacy;

    }
}
