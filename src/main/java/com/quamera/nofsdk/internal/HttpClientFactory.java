package com.quamera.nofsdk.internal;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Makes the HTTP client that the SDK talks to its servers with.
 */
public class HttpClientFactory {

    public OkHttpClient create() {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }
}
