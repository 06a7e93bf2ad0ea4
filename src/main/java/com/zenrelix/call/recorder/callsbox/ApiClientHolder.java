package com.zenrelix.call.recorder.callsbox;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.DbxRequestConfig;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class ApiClientHolder {

    private static DbxClientV2 client;
    private static String clientToken;
    /**
     * Throws until initClient has run.
     */
    public static DbxClientV2 getClient() {

        if (client == null)
            throw new IllegalStateException("Client not initialized.");

        return client;
    }

    /**
     * The first call builds the client; a later call builds it again only for another token (a
     * relinked account).
     */
    public static void initClient(String token) {
        if (client == null || !String.valueOf(token).equals(clientToken)) {

            DbxRequestConfig config = DbxRequestConfig.newBuilder("ID")
                    .withHttpRequestor(new OkHttp3Requestor(httpClient()))
                    .build();

            client = new DbxClientV2(config, token);
            clientToken = String.valueOf(token);
        }
    }

    /**
     * The SDK's HTTP client. The system property callsbox.dropbox.url (http://host:port) sends
     * every Dropbox call to that server instead, a stand-in (README: Stand-ins).
     */
    static OkHttpClient httpClient() {
        OkHttpClient http = OkHttp3Requestor.defaultOkHttpClient();
        HttpUrl server = HttpUrl.parse(System.getProperty("callsbox.dropbox.url", ""));
        if (server == null) {
            return http;
        }
        return http.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme(server.scheme()).host(server.host())
                        .port(server.port()).build()).build())).build();
    }
}
