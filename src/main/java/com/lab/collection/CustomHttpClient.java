package com.lab.collection;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the HttpClient DataAgent posts its logs with: a DefaultHttpClient with connection and
 * socket timeouts.
 */
class CustomHttpClient {

    /**
     * Both timeouts are in milliseconds (10000 = 10 s), so a request that cannot connect, or gets
     * no data for that long, fails instead of hanging.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int SOCKET_TIMEOUT = 10000;

    static HttpClient getHttpClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        return httpClient;
    }
}
