/*
 * Fetches a URL with HttpURLConnection using its default request and packs the body and a reduced
 * status code into a DownloadResult. Only three codes come out: 200 with the body text, 204 with
 * no body, and 500 for any other response code or any exception. The connection is disconnected in
 * finally on every path.
 */
package com.zenrelix.call.recorder.callsbox;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonDownloader {
    public DownloadResult download(String url) {
        DownloadResult result = new DownloadResult();
        // Starts at 500, so a failure before any response is read reports an error.
        result.statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        HttpURLConnection urlConnection = null;
        try {
            URL jsonUrl = new URL(url);
            urlConnection = (HttpURLConnection)
                    jsonUrl.openConnection();

            int response = urlConnection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(
                        urlConnection.getInputStream());

                // parse json
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        in));
                StringBuilder jsonText = new StringBuilder();
                String line = null;
                // readLine drops line breaks, so a body spread over several lines is joined into
                // one string with no separators.
                while ((line = reader.readLine()) != null) {
                    jsonText.append(line);
                }
                reader.close();
                result.json = jsonText.toString();
                result.statusCode = HttpURLConnection.HTTP_OK;
            } else if (response == HttpURLConnection.HTTP_NO_CONTENT) {
                result.statusCode = HttpURLConnection.HTTP_NO_CONTENT;
            } else {
                result.statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
        } catch (Exception e) {
            Log.i("", "Json Downloader, System Error" + e);
            CrashReporter.recordException(e);
            result.statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Inner class, so each instance belongs to a JsonDownloader; json is set only when the status
     * is 200.
     */
    public class DownloadResult {
        // json
        public String json;

        // http status code returned
        public int statusCode;
    }
}
