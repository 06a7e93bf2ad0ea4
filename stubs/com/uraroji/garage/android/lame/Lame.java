// Stand-in for the LAME MP3 encoder wrapper for Android (native libmp3lame), which is not served
// here: the encoding is done by jump3r, a pure-Java port of LAME, so there is no native library.
package com.uraroji.garage.android.lame;

public final class Lame {
    private Lame() {
    }

    /**
     * Where the wrapper loads its native library (failing with UnsatisfiedLinkError). jump3r is
     * plain Java on the class path, so there is nothing to load.
     */
    public static void loadLibrary() {
    }
}
