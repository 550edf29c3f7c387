/*
 * Sends one form-encoded POST per call through a shared Volley queue and turns the reply into one
 * of three callbacks: a JSON object, a server error when its status field is 1, or an error code.
 * Callers set it up through the builder, which stores the application context, URL, fields and a
 * weakly held callback, then call callWebservice. Volley delivers the outcome asynchronously, and
 * a callback that has been collected by then is skipped.
 */
package com.melvarex.fcframework.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class permettant d'appeler un webservice s'en retournant un objet JSON
 */
public class FCWebserviceProxy extends ContextWrapper {

    /**
     * Error codes passed to onNetworkError: -1 for an HTTP 500 reply, -11 for a timeout or no
     * connection, 99 for any other failure or an unparseable body.
     */
    public static final int SYSTEM_ERROR = -1;
    public static final int NETWORK_ERROR = -11;
    public static final int DEFAULT_ERROR_CODE = 99;

    /**
     * One queue for every call, started by the first one: a queue per call would leave its
     * dispatcher threads running.
     */
    private static RequestQueue requestQueue;

    private final String urlString;
    private final Map<String, String> parameters;
    private final WeakReference<FCWebserviceProxyCallback> webserviceProxyCallbackWeakReference;

    private FCWebserviceProxy(FCWebserviceProxyBuilder webserviceProxyBuilder) {
        super(webserviceProxyBuilder.context);
        this.urlString = webserviceProxyBuilder.urlString;
        // A missing parameter map becomes an empty one, so getParams never returns null and the
        // request simply has no form fields.
        if (webserviceProxyBuilder.parameters == null) {
            this.parameters = new HashMap<>();
        } else {
            this.parameters = webserviceProxyBuilder.parameters;
        }
        this.webserviceProxyCallbackWeakReference = webserviceProxyBuilder.webserviceProxyCallbackWeakReference;
    }

    public void callWebservice() {
        final StringRequest stringRequest = new StringRequest(StringRequest.Method.POST,
                urlString,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing status reads as 0, so only status 1 counts as a server error;
                        // any other value, absent included, is passed on as data.
                        int statusCode = jsonObject.optInt("status", 0);
                        if (statusCode == 1) {
                            // Got an error from server
                            if (webserviceProxyCallbackWeakReference.get() != null) {
                                webserviceProxyCallbackWeakReference.get().onServiceError(jsonObject);
                            }
                            return;
                        }
                        if (webserviceProxyCallbackWeakReference.get() != null) {
                            webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(jsonObject);
                        }
                    } catch (JSONException e) {
                        // A body that is not a JSON object is reported as a network error with
                        // code 99.
                        e.printStackTrace();
                        if (webserviceProxyCallbackWeakReference.get() != null) {
                            webserviceProxyCallbackWeakReference.get().onNetworkError(DEFAULT_ERROR_CODE);
                        }
                    }
                }, error -> {
                    int callbackErrorCode = DEFAULT_ERROR_CODE;
                    // Timeouts and connection failures are checked first; a reply with status 500
                    // gives SYSTEM_ERROR, and any other status or error keeps 99, so a 404 reply
                    // yields 99.
                    if ((error instanceof TimeoutError) || (error instanceof NetworkError)) {
                        callbackErrorCode = NETWORK_ERROR;
                    } else if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        callbackErrorCode = SYSTEM_ERROR;
                    }
                    if (webserviceProxyCallbackWeakReference.get() != null) {
                        webserviceProxyCallbackWeakReference.get().onNetworkError(callbackErrorCode);
                    }
                }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley form-encodes this map into the POST body using the content type
                    // below.
                    return parameters;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=utf-8";
                }
            };
        // Zero backoff and a negative retry count leave Volley no retry attempt, so each call
        // sends the request once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 0.0f));
        stringRequest.setTag(urlString);
        // Add the request to the RequestQueue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(stringRequest);
    }

    public static class FCWebserviceProxyBuilder {

        private final Context context;
        private final String urlString;
        private Map<String, String> parameters;
        private WeakReference<FCWebserviceProxyCallback> webserviceProxyCallbackWeakReference;

        public FCWebserviceProxyBuilder(Context context, String urlString) {
            // Only the application context is kept, so a proxy does not hold on to an activity
            // while its request is pending.
            this.context = context.getApplicationContext();
            this.urlString = urlString;
            // Starts with an empty reference, so replies are dropped when no callback is given.
            webserviceProxyCallbackWeakReference = new WeakReference<>(null);
        }

        public FCWebserviceProxyBuilder withParameters(Map<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        public FCWebserviceProxyBuilder responseCallback(FCWebserviceProxyCallback webserviceProxyCallback) {
            this.webserviceProxyCallbackWeakReference = new WeakReference<FCWebserviceProxyCallback>(webserviceProxyCallback);
            return this;
        }

        public FCWebserviceProxy build() {
            return new FCWebserviceProxy(this);
        }
    }

    public interface FCWebserviceProxyCallback {

        void onJSONObjectReturned(JSONObject jsonObject);

        void onServiceError(JSONObject jsonObject);

        void onNetworkError(int errorCode);
    }
}
