package com.melvarex.helpers;

import android.content.ContextWrapper;

import com.melvarex.events.UnlockContentEvent;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs the user in and out of the editor (publisher) subscription.
 * <p>
 * Sign-in is a form POST through WebserviceProxy to the kiosk service {@value #EDITOR_SIGN_IN_SERVICE}
 * with {@code login} and {@code password}; the kiosk checks them and answers with the account's
 * subscription:
 * <pre>
 * { "message": "text shown to the user",
 *   "editorSubscription": {EditorSubscription JSON, with the signed-in "login"} }
 * </pre>
 * or a service error ({@code "status": 1}, its {@code "errorMessage"} shown). The subscription
 * becomes SecureDataHandler's active one and is saved, then the callback hears of it and an
 * UnlockContentEvent is posted. Signing out is local: the active subscription is dropped.
 */
public class EditorSubscriptionManager extends ContextWrapper {

    public interface EditorSubscriptionManagerCallback {
        /**
         * The account is signed in; its subscription is SecureDataHandler's active one.
         */
        void connectedToEditorSubscriptionWithMessage(String message);

        void failedToConnectWithMessage(String errorMessage);
    }

    private static final String EDITOR_SIGN_IN_SERVICE = "editorSignIn";
    private static final String EDITOR_SIGN_IN_URL = GenericConst.FETCH_APPLICATION_DATA_URL
            .replace("fetchApplicationData", EDITOR_SIGN_IN_SERVICE);

    private static final String EDITOR_SUBSCRIPTION = "editorSubscription";

    private final SecureDataHandler secureDataHandler;

    /**
     * Held weakly: the owner keeps its own reference. Without a callback the outcome is only
     * stored.
     */
    private WeakReference<EditorSubscriptionManagerCallback> editorSubscriptionManagerCallbackWeakReference;

    public EditorSubscriptionManager(GenericMagDataHolder genericMagDataHolder) {
        super(genericMagDataHolder);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        editorSubscriptionManagerCallbackWeakReference = new WeakReference<>(null);
    }

    public void setEditorSubscriptionManagerCallback(EditorSubscriptionManagerCallback editorSubscriptionManagerCallback) {
        this.editorSubscriptionManagerCallbackWeakReference = new WeakReference<>(editorSubscriptionManagerCallback);
    }

    // MARK: - Sign-in

    /**
     * Asks the kiosk to sign this account in; the outcome goes to the callback, on the main thread.
     */
    public void loginToEditorSubscription(String login, String password) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(GenericConst.LOGIN, login);
        parameters.put(GenericConst.PASSWORD, password);

        new WebserviceProxy.WebserviceProxyBuilder(this, EDITOR_SIGN_IN_URL)
                .withParameters(parameters)
                .responseCallback(signInCallback)
                .build()
                .callWebservice();
    }

    /**
     * Held by this manager, since WebserviceProxy holds it weakly.
     */
    private final WebserviceProxy.WebserviceProxyCallback signInCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int requestCode, boolean fromCache, JSONObject jsonObject) {
            EditorSubscription editorSubscription;
            try {
                JSONObject subscriptionJSON = jsonObject.getJSONObject(EDITOR_SUBSCRIPTION);
                editorSubscription = new EditorSubscription(subscriptionJSON);
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                notifyFailure(getString(R.string.sign_in_failed));
                return;
            }

            // An answer without a signed-in login gives nothing.
            if (!editorSubscription.isConnectedToEditor()) {
                notifyFailure(getString(R.string.sign_in_failed));
                return;
            }

            secureDataHandler.setActiveEditorSubscription(editorSubscription);
            secureDataHandler.saveData();

            String message = jsonObject.optString(GenericConst.MESSAGE);
            EditorSubscriptionManagerCallback callback = editorSubscriptionManagerCallbackWeakReference.get();
            if (callback != null) {
                callback.connectedToEditorSubscriptionWithMessage(Utils.isEmptyString(message)
                        ? getString(R.string.editor_subscription_connected) : message);
            }

            // Posted after the callback: with CLOSE_LOGIN_VIEW_AFTER_SIGN_IN the event closes the
            // screen that the callback updates.
            EventBus.getDefault().post(new UnlockContentEvent());
        }

        @Override
        public void onServiceError(int requestCode, JSONObject jsonObject) {
            String errorMessage = jsonObject.optString(GenericConst.ERROR_MESSAGE);
            notifyFailure(Utils.isEmptyString(errorMessage) ? getString(R.string.sign_in_failed) : errorMessage);
        }

        @Override
        public void onNetworkError(int requestCode, int responseCode) {
            notifyFailure(getString(R.string.sign_in_network_error));
        }
    };

    private void notifyFailure(String errorMessage) {
        EditorSubscriptionManagerCallback callback = editorSubscriptionManagerCallbackWeakReference.get();
        if (callback != null) {
            callback.failedToConnectWithMessage(errorMessage);
        }
    }

    // MARK: - Sign-out

    /**
     * Drops the active subscription and saves; an UnlockContentEvent is posted so that the
     * screens lock again what it gave.
     */
    public void logoutEditorSubscription() {
        secureDataHandler.setActiveEditorSubscription(null);
        secureDataHandler.saveData();

        EventBus.getDefault().post(new UnlockContentEvent());
    }
}
