package com.zenrelix.call.recorder.callsbox;

import api.LookupApi;
import http.HttpRequestor;
import request.RequestConfig;

public class ApiClientHolder {

    private static LookupApi client;
    /**
     * Throws until initClient has run.
     */
    public static LookupApi getClient() {

        if (client == null)
            throw new IllegalStateException("Client not initialized.");

        return client;
    }

    /**
     * Only the first call builds the client. Later calls, even with another token, are ignored.
     */
    public static void initClient(String token) {
        if (client == null) {

            RequestConfig config = RequestConfig.newBuilder("ID")
                    .withHttpRequestor(new HttpRequestor(HttpRequestor.defaultHttpClient()))
                    .build();

            client = new LookupApi(config, token);
        }
    }
}
