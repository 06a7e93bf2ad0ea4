/*
 * Tests a single Fragment, returning true when it matches the caller's condition.
 */
package com.zenrelix.call.recorder.callsbox;

import androidx.fragment.app.Fragment;

public interface FragmentPredicate {
    boolean test(Fragment fragment);
}
