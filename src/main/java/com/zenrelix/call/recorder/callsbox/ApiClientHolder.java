package com.zenrelix.call.recorder.callsbox;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.DbxRequestConfig;

public class ApiClientHolder {

    private static DbxClientV2 client;
    /**
     * Throws until initClient has run.
     */
    public static DbxClientV2 getClient() {

        if (client == null)
            throw new IllegalStateException("Client not initialized.");

        return client;
    }

    /**
     * Only the first call builds the client. Later calls, even with another token, are ignored.
     */
    public static void initClient(String token) {
        if (client == null) {

            DbxRequestConfig config = DbxRequestConfig.newBuilder("ID")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();

            client = new DbxClientV2(config, token);
        }
    }
}
