/*
 * Gives Application.onCreate one start-up hook; init takes the application object and does no work
 * with it.
 */
package appbase;

import android.app.Application;

/**
 * One-time set-up of the libraries, run first in Application.onCreate. The served libraries need
 * nothing here: Firebase, the fingerprint sensor, the channels and ads are set up by the app right
 * after this call.
 */
public class LibraryInit {

    public static void init(Application app) {
    }
}
