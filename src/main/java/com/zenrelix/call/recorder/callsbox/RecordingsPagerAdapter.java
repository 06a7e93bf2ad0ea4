package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Wizard pager with four pages on API 23+ and only the first two below that.
 */
public class RecordingsPagerAdapter extends FragmentStateAdapter {
    Context context;

    public static int pageCountModern = 4;
    public static int pageCountLegacy = 2;

    public RecordingsPagerAdapter(FragmentActivity fa, Context context) {
        super(fa);
        this.context = context;
    }

    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            WizardPage1Fragment page1 = new WizardPage1Fragment();
            return page1;
        } else if (position == 1) {
            WizardPage2Fragment page2 = new WizardPage2Fragment();
            return page2;
        } else if (position == 2) {
            WizardPage3Fragment page3 = new WizardPage3Fragment();
            return page3;
        } else if (position == 3) {
            WizardPage4Fragment page4 = new WizardPage4Fragment();
            return page4;
        }

        // Any position outside 0–3 yields null.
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
