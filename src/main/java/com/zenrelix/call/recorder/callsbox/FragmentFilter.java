/*
 * Predicate that callers implement to decide whether a Fragment matches.
 */
package com.zenrelix.call.recorder.callsbox;

import androidx.fragment.app.Fragment;

public interface FragmentFilter {

    boolean matches(Fragment fragment);
}
