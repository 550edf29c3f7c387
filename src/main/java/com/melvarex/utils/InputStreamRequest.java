package com.melvarex.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Volley GET request that hands back the raw body bytes (e.g. an RSS feed, parsed by the caller).
 */
public class InputStreamRequest extends Request<byte[]> {

    private final Object listenerLock = new Object();
    private Response.Listener<byte[]> listener;

    public InputStreamRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    public void cancel() {
        super.cancel();
        // A cancelled request delivers nothing, so the listener is not kept.
        synchronized (listenerLock) {
            listener = null;
        }
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        Response.Listener<byte[]> responseListener;
        synchronized (listenerLock) {
            responseListener = listener;
        }
        if (responseListener != null) {
            responseListener.onResponse(response);
        }
    }
}
