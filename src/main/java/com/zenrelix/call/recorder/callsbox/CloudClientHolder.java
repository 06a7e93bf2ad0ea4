package com.zenrelix.call.recorder.callsbox;

import cloudapi.ApiClient;
import cloudconfig.ClientConfig;
import cloudhttp.ClientRequestor;

public class CloudClientHolder {
    /**
     * Process-wide client. init builds it only once, so a later call with another token keeps the
     * first client.
     */
    private static ApiClient client;

    /**
     * Throws until init has run.
     */
    public static ApiClient getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void init(String accessToken) {
        if (client == null) {
            ClientConfig config = ClientConfig
                    .newBuilder("ID")
                    .withRequestor(new ClientRequestor(ClientRequestor.defaultClient()))
                    .build();
            client = new ApiClient(config, accessToken);
        }
    }
}
