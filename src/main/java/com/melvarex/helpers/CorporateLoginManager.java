package com.melvarex.helpers;

import android.content.ContextWrapper;

import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.model.CorporateData;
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
 * Signs a corporate (company) account in, with its login and password or with the profile that
 * the corporate web login hands back.
 * <p>
 * Sign-in is a form POST through WebserviceProxy to the kiosk service
 * {@value #CORPORATE_SIGN_IN_SERVICE}, with {@code login} and {@code password}, or with
 * {@code profile}; the kiosk checks them and answers:
 * <pre>
 * { "message": "text shown to the user",
 *   "account": {CorporateData.CorporateAccount JSON: "login", "kioskUserToken"},
 *   "sessionProtectionEnabled": bool }
 * </pre>
 * or a service error ({@code "status": 1}, its {@code "errorMessage"} shown). The account becomes
 * CorporateData's signed-in one (any other is signed out) and is saved, the callback hears of it,
 * then a CorporateLoginEvent is posted: WorkerFragment reloads the kiosk data for the account,
 * which ends with a ContentIdListLoadedEvent. Signing out is local (CorporateData).
 */
public class CorporateLoginManager extends ContextWrapper {

    public interface CorporateLoginManagerCallback {
        /**
         * The account is signed in; it is CorporateData's signed-in account.
         */
        void connectedToCorporateWithMessage(String message);

        void failedToConnectWithMessage(String message);
    }

    private static final String CORPORATE_SIGN_IN_SERVICE = "corporateSignIn";
    private static final String CORPORATE_SIGN_IN_URL = GenericConst.FETCH_APPLICATION_DATA_URL
            .replace("fetchApplicationData", CORPORATE_SIGN_IN_SERVICE);

    private static final String ACCOUNT = "account";
    private static final String SESSION_PROTECTION_ENABLED = "sessionProtectionEnabled";

    private final SecureDataHandler secureDataHandler;

    /**
     * Held weakly: the owner keeps its own reference. Without a callback the outcome is only
     * stored.
     */
    private WeakReference<CorporateLoginManagerCallback> corporateLoginManagerCallbackWeakReference;

    public CorporateLoginManager(GenericMagDataHolder genericMagDataHolder) {
        super(genericMagDataHolder);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        corporateLoginManagerCallbackWeakReference = new WeakReference<>(null);
    }

    public void setCorporateLoginManagerCallback(CorporateLoginManagerCallback corporateLoginManagerCallback) {
        this.corporateLoginManagerCallbackWeakReference = new WeakReference<>(corporateLoginManagerCallback);
    }

    /**
     * Asks the kiosk to sign this account in; the outcome goes to the callback, on the main thread.
     */
    public void connectToCorporate(String login, String password) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(GenericConst.LOGIN, login);
        parameters.put(GenericConst.PASSWORD, password);
        callCorporateSignIn(parameters);
    }

    /**
     * Asks the kiosk to sign in the account of this web login profile. A null profile (the web
     * login's page carried none) fails at once.
     */
    public void connectToCorporateByProfile(String profile) {
        if (profile == null) {
            notifyFailure(getString(R.string.sign_in_failed));
            return;
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put(GenericConst.CORPORATE_PROFILE, profile);
        callCorporateSignIn(parameters);
    }

    private void callCorporateSignIn(Map<String, String> parameters) {
        new WebserviceProxy.WebserviceProxyBuilder(this, CORPORATE_SIGN_IN_URL)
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
            CorporateData.CorporateAccount corporateAccount;
            try {
                corporateAccount = new CorporateData.CorporateAccount(jsonObject.getJSONObject(ACCOUNT));
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                notifyFailure(getString(R.string.sign_in_failed));
                return;
            }

            if (corporateAccount.isNil()) {
                notifyFailure(getString(R.string.sign_in_failed));
                return;
            }

            CorporateData corporateData = secureDataHandler.getCorporateData();
            corporateData.signInCorporateAccount(corporateAccount);
            corporateData.setSessionProtectionEnabled(jsonObject.optBoolean(SESSION_PROTECTION_ENABLED));
            secureDataHandler.saveData();

            String message = jsonObject.optString(GenericConst.MESSAGE);
            CorporateLoginManagerCallback callback = corporateLoginManagerCallbackWeakReference.get();
            if (callback != null) {
                callback.connectedToCorporateWithMessage(Utils.isEmptyString(message)
                        ? getString(R.string.corporate_account_connected) : message);
            }

            EventBus.getDefault().post(new CorporateLoginEvent());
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

    private void notifyFailure(String message) {
        CorporateLoginManagerCallback callback = corporateLoginManagerCallbackWeakReference.get();
        if (callback != null) {
            callback.failedToConnectWithMessage(message);
        }
    }
}
