/*
 * Downloads a JSON document in the background from adConfigUrl and copies range-checked integer
 * fields into the AppSettings singleton. doInBackground fetches it through JsonDownloader, parses
 * the body only on HTTP 200 and hands the object to applyAdConfig; any other status is only
 * logged. The URLs passed to execute are not used, and the task always returns null.
 */
package com.zenrelix.call.recorder.callsbox;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class AdConfigTask extends AsyncTask<String, String, String> {
    private final String logTag = "CallRecorder";
    // The system property callsbox.adconfig.url points the download elsewhere (e.g. a local server).
    private String adConfigUrl = System.getProperty("callsbox.adconfig.url", "https://ads-config.example/callboxad.txt");

    /**
     * Keys are read in the order uselist, useexit, useplayer, useinterstitial, and getInt throws
     * on a missing or non-numeric key, which skips every later key while earlier ones stay
     * applied. Example: {"uselist":1,"useexit":3} stores uselist 1, ignores useexit 3 as outside
     * 0..2, then fails on the absent useplayer, so useinterstitial is never set.
     */
    private void applyAdConfig(JSONObject jsonObj) {

        try {

            int uselist;
            uselist = jsonObj.getInt("uselist");
            if (uselist >= 0 &&
                    uselist <= 1) {
                Log.i(logTag, "Setting uselist to:" + uselist);
                AppSettings.getInstance().setUseList(uselist);
            }


            int useExit;
            useExit = jsonObj.getInt("useexit");
            if (useExit >= 0 &&
                    useExit <= 2) {
                Log.i(logTag, "Setting useExit to:" + useExit);
                AppSettings.getInstance().setUseExit(useExit);
            }

            // The player setting is only logged, not stored
            int usePlayer;
            usePlayer = jsonObj.getInt("useplayer");
            if (usePlayer >= 0 &&
                    usePlayer <= 2) {
                Log.i(logTag, "Setting usePlayer to:" + usePlayer);
            }

            int useInterstitial;
            useInterstitial = jsonObj.getInt("useinterstitial");
            if (useInterstitial >= 0 &&
                    useInterstitial <= 2) {
                Log.i(logTag, "Setting useInterstitial to:" + useInterstitial);
                AppSettings.getInstance().setUseInterstitial(useInterstitial);
            }

        } catch (Exception je) {
            je.printStackTrace();
        }

    }

    @Override
    protected String doInBackground(String... urls) {

        JsonDownloader jsonDownloader = new JsonDownloader();
        JsonDownloader.DownloadResult result =
                jsonDownloader.download(adConfigUrl);
        if (result.statusCode == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject jsonObj = new JSONObject(result.json);
                Log.i(logTag, "Received Ad Data:" + result.json);
                applyAdConfig(jsonObj);
            } catch (Exception je) {
                je.printStackTrace();
            }
        } else {
            Log.e(logTag, "Received Ad Data Error");
        }

        return null;
    }
}
