// Stand-in for Firebase Remote Config, which is not served here: it holds the in-app defaults
// read from the XML resource the app names; fetch and activate complete with no new values.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** Throws IllegalStateException, as FirebaseApp.getInstance does, before Firebase is set up. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads {@code <defaultsMap><entry><key/><value/></entry>...</defaultsMap>} from the XML
     * resource. A malformed file keeps the entries read before the fault.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        read.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // keep what was read
        } finally {
            parser.close();
        }
        synchronized (defaults) {
            defaults.clear();
            defaults.putAll(read);
        }
        // The defaults are in place before this returns, and the task is already complete; the SDK
        // stores them on a background thread and completes the task later.
        return Tasks.forResult(null);
    }

    /** No server is reached: the fetch succeeds and brings no values. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forResult(null);
    }

    /** Nothing was fetched, so nothing new is activated. */
    public Task<Boolean> activate() {
        return Tasks.forResult(Boolean.FALSE);
    }

    /** Like the SDK: 1/true/t/yes/y/on (any case) is true; anything else or no value is false. */
    public boolean getBoolean(String key) {
        String value = getValue(key);
        if (value == null) {
            return false;
        }
        switch (value.trim().toLowerCase()) {
            case "1":
            case "true":
            case "t":
            case "yes":
            case "y":
            case "on":
                return true;
            default:
                return false;
        }
    }

    /** No value, or one that is not a whole number, gives 0. */
    public long getLong(String key) {
        String value = getValue(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private String getValue(String key) {
        synchronized (defaults) {
            // Only the defaults are read; the SDK first looks in the activated values, which never
            // exist here.
            return defaults.get(key);
        }
    }
}
