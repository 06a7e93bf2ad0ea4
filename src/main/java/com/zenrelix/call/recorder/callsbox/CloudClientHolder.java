/*
 * Keeps one process-wide Dropbox client. init must run before getClient, which otherwise throws
 * IllegalStateException, and init rebuilds the client only when the token differs from the one it
 * was built with.
 */
package com.zenrelix.call.recorder.callsbox;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;

public class CloudClientHolder {
    /**
     * Process-wide client. init builds it again only for another token (a relinked account).
     */
    private static DbxClientV2 client;
    private static String clientToken;

    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void init(String accessToken) {
        // String.valueOf turns a null token into "null", so equals never receives null and
        // repeating a null token reuses the existing client.
        if (client == null || !String.valueOf(accessToken).equals(clientToken)) {
            DbxRequestConfig config = DbxRequestConfig
                    .newBuilder("ID")
                    .withHttpRequestor(new OkHttp3Requestor(ApiClientHolder.httpClient()))
                    .build();
            client = new DbxClientV2(config, accessToken);
            clientToken = String.valueOf(accessToken);
        }
    }
}
