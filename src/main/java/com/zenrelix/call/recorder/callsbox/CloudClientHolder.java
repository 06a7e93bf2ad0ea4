package com.zenrelix.call.recorder.callsbox;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;

public class CloudClientHolder {
    /**
     * Process-wide client. init builds it only once, so a later call with another token keeps the
     * first client.
     */
    private static DbxClientV2 client;

    /**
     * Throws until init has run.
     */
    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void init(String accessToken) {
        if (client == null) {
            DbxRequestConfig config = DbxRequestConfig
                    .newBuilder("ID")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            client = new DbxClientV2(config, accessToken);
        }
    }
}
