/*
 * Sends a request object as JSON by HTTP POST to the host URL plus a path and parses the JSON
 * answer into the given type. getService creates one instance on first use and shares it. post
 * reads the URL from NetspayService on every call, so NetspayService.initialize must have run
 * first.
 */
package com.zalnovex.netspay.host;

import com.google.gson.Gson;
import com.quamera.nofsdk.internal.HttpClientFactory;
import com.zalnovex.nets.hcesdk.exception.ServiceNotInitializedException;
import com.zalnovex.netspay.api.NetspayService;
import com.zalnovex.netspay.host.message.DHRequest;
import com.zalnovex.netspay.host.message.DHResponse;

import java.io.IOException;

import okhttp3.Response;

/**
 * The payment host's messages, posted as JSON to the host URL that NetspayService was started
 * with.
 */
public class HostAdaptor {

    public static HostAdaptor service;

    public final OkhttpHelper okhttpHelper;
    public final Gson gson = new Gson();

    public HostAdaptor(OkhttpHelper okhttpHelper) {
        this.okhttpHelper = okhttpHelper;
    }

    public static synchronized HostAdaptor getService() {
        if (service == null) {
            service = new HostAdaptor(new OkhttpHelper(new HttpClientFactory().create()));
        }
        return service;
    }

    public <T> T post(String path, Object request, Class<T> responseType) throws IOException, ServiceNotInitializedException {
        String url = NetspayService.getInstance().getHostUrl() + path;
        // try-with-resources closes the response, and with it the body, on every path, including
        // the throw for a failed status.
        try (Response response = okhttpHelper.sendPostRequestSynchronous(url, null, null, gson.toJson(request))) {
            if (!response.isSuccessful()) {
                throw new IOException("Host answered HTTP " + response.code());
            }
            // Gson returns null for an empty body, so requestDH can return null without raising an
            // error.
            return gson.fromJson(response.body().string(), responseType);
        }
    }

    public DHResponse requestDH(DHRequest request) throws IOException, ServiceNotInitializedException {
        return post("/dh", request, DHResponse.class);
    }
}
