package com.zalnovex.netspay.host;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the SDK's requests on an OkHttpClient.
 */
public class OkhttpHelper {

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public final OkHttpClient client;

    public OkhttpHelper(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Posts the body (JSON unless another media type is given) with the given headers, if any, and
     * waits for the answer, which the caller reads and closes.
     */
    public Response sendPostRequestSynchronous(String url, Map<String, String> headers, String mediaType, String body) throws IOException {
        Request.Builder request = new Request.Builder().url(url)
                .post(RequestBody.create(body, mediaType == null ? JSON : MediaType.get(mediaType)));
        if (headers != null) {
            headers.forEach(request::header);
        }
        return client.newCall(request.build()).execute();
    }
}
