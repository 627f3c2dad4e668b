/*
 * Posts each event's bytes as a protobuf body through one shared OkHttp client and passes the
 * outcome to the given EventCallback. A URL that OkHttp cannot parse is reported to the callback
 * at once, on the caller's thread. Transport failures and every HTTP response, 2xx or not, arrive
 * later on OkHttp's own threads.
 */
package com.unity3d.mediation.tracking;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts each event's bytes with OkHttp.
 */
public class HttpEventSender implements EventSender {
    private static final MediaType PROTOBUF = MediaType.get("application/x-protobuf");

    /**
     * The HTTP client.
     */
    public final OkHttpClient httpClient = new OkHttpClient();

    @Override
    public void send(@NonNull byte[] bytes, @NonNull String url, @NonNull EventCallback callback) {
        Request request;
        // Without this catch, a malformed URL string would throw out of send instead of reaching
        // the callback's onFailure.
        try {
            request = new Request.Builder().url(url).post(RequestBody.create(bytes, PROTOBUF)).build();
        } catch (IllegalArgumentException e) {
            callback.onFailure(e);
            return;
        }
        // enqueue returns at once, so send never blocks on the network.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // The response is handed over open; by the EventCallback contract, the callback is
                // the one that closes it.
                callback.onResponse(response);
            }
        });
    }
}
