package com.melvarex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Calls a kiosk web service and hands back its JSON answer.
 *
 * <h3>Request</h3>
 * An HTTP POST to the URL, body {@code application/x-www-form-urlencoded; charset=UTF-8}: the
 * standard properties of {@link #addStandardPropertiesToMap(Context, Map)} plus the caller's
 * parameters (a caller's value wins over a standard one of the same name). One attempt, 30 s
 * timeout, through the application's Volley queue.
 *
 * <h3>Response</h3>
 * A JSON object. Its integer {@code "status"} tells the outcome: {@code 1} is a service error
 * (the object may carry GenericConst.ERROR_CODE {@code "errorCode"} and GenericConst.ERROR_MESSAGE
 * {@code "errorMessage"}) and goes to {@link WebserviceProxyCallback#onServiceError}; no status,
 * or any other value, is a success and goes to {@link WebserviceProxyCallback#onJSONObjectReturned}.
 * A body that is not a JSON object is a service error too, with
 * {@code {"status":1,"errorMessage":"Invalid JSON response"}}. A failed HTTP exchange goes to
 * {@link WebserviceProxyCallback#onNetworkError} with the HTTP status code when the server
 * answered, {@link #NETWORK_ERROR} for a timeout or no connection, or {@link #DEFAULT_ERROR_CODE}.
 * <p>
 * The callback is held weakly and runs on the main thread. Answers are never cached, so
 * {@code fromCache} is false, and the request code is {@link #DEFAULT_REQUEST_CODE}.
 */
public class WebserviceProxy extends ContextWrapper {

    public static final int NETWORK_ERROR = -11;
    public static final int DEFAULT_ERROR_CODE = 99;
    public static final int DEFAULT_REQUEST_CODE = 0;

    private static final String STATUS_KEY = "status";
    private static final int STATUS_SERVICE_ERROR = 1;
    private static final int TIMEOUT_MS = 30 * 1000;

    /**
     * Device type values of GenericConst.DEVICE_TYPE.
     */
    private static final String DEVICE_TYPE_PHONE = "PHONE";
    private static final String DEVICE_TYPE_TABLET = "TABLET";

    /**
     * The installation's id (GenericConst.UUID) is kept in its own preferences file, so clearing
     * "system_prefs" on an update keeps it.
     */
    private static final String UUID_PREFS_NAME = "installation_prefs";

    private final String urlString;
    private final Map<String, String> parameters;
    private final WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;

    private WebserviceProxy(WebserviceProxyBuilder webserviceProxyBuilder) {
        super(webserviceProxyBuilder.context);
        this.urlString = webserviceProxyBuilder.urlString;
        this.parameters = new HashMap<>();
        addStandardPropertiesToMap(webserviceProxyBuilder.context, this.parameters);
        if (webserviceProxyBuilder.parameters != null) {
            this.parameters.putAll(webserviceProxyBuilder.parameters);
        }
        this.webserviceProxyCallbackWeakReference = webserviceProxyBuilder.webserviceProxyCallbackWeakReference;
    }

    /**
     * Sends the request; the answer goes to the callback, if any is still alive.
     */
    public void callWebservice() {
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, urlString,
                this::handleResponse,
                error -> {
                    int responseCode = DEFAULT_ERROR_CODE;
                    if (error.networkResponse != null) {
                        responseCode = error.networkResponse.statusCode;
                    } else if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                        responseCode = NETWORK_ERROR;
                    }
                    WebserviceProxyCallback callback = webserviceProxyCallbackWeakReference.get();
                    if (callback != null) {
                        callback.onNetworkError(DEFAULT_REQUEST_CODE, responseCode);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return parameters;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        stringRequest.setShouldCache(false);
        stringRequest.setTag(urlString);
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(stringRequest);
    }

    private void handleResponse(String response) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);
        } catch (JSONException e) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put(STATUS_KEY, STATUS_SERVICE_ERROR);
                jsonObject.put(GenericConst.ERROR_MESSAGE, "Invalid JSON response");
            } catch (JSONException ignored) {
                // Cannot happen with non-null keys and values.
            }
        }
        WebserviceProxyCallback callback = webserviceProxyCallbackWeakReference.get();
        if (callback == null) {
            return;
        }
        if (jsonObject.optInt(STATUS_KEY, 0) == STATUS_SERVICE_ERROR) {
            callback.onServiceError(DEFAULT_REQUEST_CODE, jsonObject);
        } else {
            callback.onJSONObjectReturned(DEFAULT_REQUEST_CODE, false, jsonObject);
        }
    }

    /**
     * Puts the parameters every kiosk call carries into the map:
     * <ul>
     * <li>GenericConst.APP_ID_PARAM "appId": AppParameters.APP_ID;</li>
     * <li>GenericConst.OS "os": GenericConst.ANDROID "ANDROID";</li>
     * <li>GenericConst.VERSION "version": GenericConst.SOFTWARE_VERSION_NUMBER, e.g. "5.4.4";</li>
     * <li>GenericConst.DEVICE_TYPE "deviceType": "PHONE" or "TABLET" (R.bool.deviceIsATablet);</li>
     * <li>GenericConst.SCREEN_RESOLUTION "screenResolution": "&lt;width&gt;x&lt;height&gt;" in
     * pixels, e.g. "1080x1920";</li>
     * <li>GenericConst.LOCALE "locale": the device locale, e.g. "fr_FR";</li>
     * <li>GenericConst.UUID "uuId": a random UUID made once per installation.</li>
     * </ul>
     * A missing app id is sent as "".
     */
    public static void addStandardPropertiesToMap(Context context, Map<String, String> parameters) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        boolean isTablet = context.getResources().getBoolean(R.bool.deviceIsATablet);

        parameters.put(GenericConst.APP_ID_PARAM, AppParameters.APP_ID != null ? AppParameters.APP_ID : "");
        parameters.put(GenericConst.OS, GenericConst.ANDROID);
        parameters.put(GenericConst.VERSION, GenericConst.SOFTWARE_VERSION_NUMBER);
        parameters.put(GenericConst.DEVICE_TYPE, isTablet ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE);
        parameters.put(GenericConst.SCREEN_RESOLUTION,
                String.format(Locale.US, "%dx%d", displayMetrics.widthPixels, displayMetrics.heightPixels));
        parameters.put(GenericConst.LOCALE, Locale.getDefault().toString());
        parameters.put(GenericConst.UUID, getInstallationUuid(context));
    }

    private static synchronized String getInstallationUuid(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext()
                .getSharedPreferences(UUID_PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = sharedPreferences.getString(GenericConst.UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sharedPreferences.edit().putString(GenericConst.UUID, uuid).apply();
        }
        return uuid;
    }

    public static class WebserviceProxyBuilder {

        private final Context context;
        private final String urlString;
        private Map<String, String> parameters;
        private WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;

        public WebserviceProxyBuilder(Context context, String urlString) {
            // Only the application context is kept, so a pending request holds no activity.
            this.context = context.getApplicationContext();
            this.urlString = urlString;
            this.webserviceProxyCallbackWeakReference = new WeakReference<>(null);
        }

        public WebserviceProxyBuilder withParameters(Map<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        /**
         * Held weakly: the caller keeps the callback alive until the answer arrives.
         */
        public WebserviceProxyBuilder responseCallback(WebserviceProxyCallback webserviceProxyCallback) {
            this.webserviceProxyCallbackWeakReference = new WeakReference<>(webserviceProxyCallback);
            return this;
        }

        public WebserviceProxy build() {
            return new WebserviceProxy(this);
        }
    }

    public interface WebserviceProxyCallback {

        /**
         * A successful answer (status absent or not 1).
         */
        void onJSONObjectReturned(int requestCode, boolean fromCache, JSONObject jsonObject);

        /**
         * An answer with status 1, or a body that is not a JSON object.
         */
        void onServiceError(int requestCode, JSONObject jsonObject);

        /**
         * No usable HTTP answer: responseCode is the HTTP status, NETWORK_ERROR or
         * DEFAULT_ERROR_CODE.
         */
        void onNetworkError(int requestCode, int responseCode);
    }
}
