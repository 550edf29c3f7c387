package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The corporate (company) accounts of the user and their settings: which account is signed in,
 * the last login used, whether the sign-in survives a restart (auto-connect) and whether each
 * account's issues are kept apart (session protection: one issue folder per account). It is kept
 * by SecureDataHandler, which stores it as {@link #parseToJSON()} and reads it back with
 * {@link #CorporateData(JSONObject)}.
 * <p>
 * Stored JSON form:
 * <pre>
 * { "accounts": [ {CorporateAccount JSON}, ... ],
 *   "lastSignedInLogin": "string",
 *   "autoConnectEnabled": bool, "sessionProtectionEnabled": bool }
 * </pre>
 * CorporateAccount JSON, also the form of the account in the kiosk's corporate sign-in answer:
 * <pre>
 * { "login": "string (required)", "kioskUserToken": "string", "signedIn": bool (missing: true) }
 * </pre>
 */
public class CorporateData {

    /**
     * One corporate account. {@code new CorporateAccount()} is the "nil" account returned when
     * none is signed in.
     */
    public static class CorporateAccount {

        private static final String LOGIN = GenericConst.LOGIN;
        private static final String KIOSK_USER_TOKEN = GenericConst.KIOSK_USER_TOKEN;
        private static final String SIGNED_IN = "signedIn";

        private final String corporateLogin;
        private final String kioskUserToken;
        private boolean accountSignedIn;

        /**
         * Builds the nil account, which is not signed in.
         */
        public CorporateAccount() {
            corporateLogin = null;
            kioskUserToken = null;
        }

        /**
         * Builds a signed-in account.
         *
         * @param kioskUserToken the token the kiosk gave at sign-in, sent back with later requests
         */
        public CorporateAccount(String corporateLogin, String kioskUserToken) {
            this.corporateLogin = corporateLogin;
            this.kioskUserToken = kioskUserToken;
            this.accountSignedIn = true;
        }

        /**
         * @throws JSONException when "login" is missing
         */
        public CorporateAccount(JSONObject jsonObject) throws JSONException {
            corporateLogin = jsonObject.getString(LOGIN);
            kioskUserToken = jsonObject.isNull(KIOSK_USER_TOKEN) ? null : jsonObject.getString(KIOSK_USER_TOKEN);
            accountSignedIn = jsonObject.optBoolean(SIGNED_IN, true);
        }

        public boolean isNil() {
            return TextUtils.isEmpty(corporateLogin);
        }

        public boolean isAccountSignedIn() {
            return accountSignedIn;
        }

        public String getCorporateLogin() {
            return corporateLogin;
        }

        public String getKioskUserToken() {
            return kioskUserToken;
        }

        JSONObject parseToJSON() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(LOGIN, corporateLogin);
            jsonObject.put(KIOSK_USER_TOKEN, kioskUserToken);
            jsonObject.put(SIGNED_IN, accountSignedIn);
            return jsonObject;
        }
    }

    private static final String ACCOUNTS = "accounts";
    private static final String LAST_SIGNED_IN_LOGIN = "lastSignedInLogin";
    private static final String AUTO_CONNECT_ENABLED = "autoConnectEnabled";
    private static final String SESSION_PROTECTION_ENABLED = "sessionProtectionEnabled";

    private final List<CorporateAccount> corporateAccountList;
    private String lastSignedInCorporateLogin;
    private boolean autoConnectEnabled;
    private boolean sessionProtectionEnabled;

    /**
     * Builds the data of a user who never signed in.
     */
    public CorporateData() {
        corporateAccountList = new ArrayList<>();
    }

    /**
     * Reads the stored JSON described in the class comment.
     *
     * @throws JSONException when an account is malformed
     */
    public CorporateData(JSONObject jsonObject) throws JSONException {
        this();
        JSONArray accounts = jsonObject.optJSONArray(ACCOUNTS);
        if (accounts != null) {
            for (int i = 0; i < accounts.length(); i++) {
                corporateAccountList.add(new CorporateAccount(accounts.getJSONObject(i)));
            }
        }
        lastSignedInCorporateLogin = jsonObject.isNull(LAST_SIGNED_IN_LOGIN) ? null : jsonObject.getString(LAST_SIGNED_IN_LOGIN);
        autoConnectEnabled = jsonObject.optBoolean(AUTO_CONNECT_ENABLED);
        sessionProtectionEnabled = jsonObject.optBoolean(SESSION_PROTECTION_ENABLED);
    }

    /**
     * @return the signed-in account, or a nil account when none is signed in; never null
     */
    public CorporateAccount getSignedInCorporateAccount() {
        for (CorporateAccount account : corporateAccountList) {
            if (account.isAccountSignedIn()) {
                return account;
            }
        }
        return new CorporateAccount();
    }

    /**
     * @return the login of the last account that signed in, kept after signing out; null if none
     */
    public String getLastSignedInCorporateLogin() {
        return lastSignedInCorporateLogin;
    }

    /**
     * Signs the account in: any other account is signed out and an older entry with the same
     * login is replaced.
     */
    public void signInCorporateAccount(CorporateAccount corporateAccount) {
        signOutAllCorporateAccounts();
        Iterator<CorporateAccount> iterator = corporateAccountList.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next().getCorporateLogin(), corporateAccount.getCorporateLogin())) {
                iterator.remove();
            }
        }
        corporateAccount.accountSignedIn = true;
        corporateAccountList.add(corporateAccount);
        lastSignedInCorporateLogin = corporateAccount.getCorporateLogin();
    }

    /**
     * @return true when at least one account was signed in and is now signed out
     */
    public boolean signOutAllCorporateAccounts() {
        boolean hasSignedOut = false;
        for (CorporateAccount account : corporateAccountList) {
            if (account.isAccountSignedIn()) {
                account.accountSignedIn = false;
                hasSignedOut = true;
            }
        }
        return hasSignedOut;
    }

    /**
     * @return true when the signed-in account must stay signed in at the next start
     */
    public boolean isAutoConnectEnabled() {
        return autoConnectEnabled;
    }

    /**
     * Records the sign-in screen's "stay connected" choice. The application's strategy
     * (AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY) wins over it: ALWAYS stores true and NEVER
     * stores false whatever the choice. The result is stored here because the strategy is not
     * known yet when the next start checks it.
     */
    public void setAutoConnectEnabled(boolean userChoice) {
        switch (AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY) {
            case ALWAYS:
                autoConnectEnabled = true;
                break;
            case NEVER:
                autoConnectEnabled = false;
                break;
            default:
                autoConnectEnabled = userChoice;
                break;
        }
    }

    /**
     * @return true when each signed-in account gets its own issue folder
     */
    public boolean isSessionProtectionEnabled() {
        return sessionProtectionEnabled;
    }

    public void setSessionProtectionEnabled(boolean sessionProtectionEnabled) {
        this.sessionProtectionEnabled = sessionProtectionEnabled;
    }

    /**
     * @return the stored JSON described in the class comment
     */
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray accounts = new JSONArray();
            for (CorporateAccount account : corporateAccountList) {
                accounts.put(account.parseToJSON());
            }
            jsonObject.put(ACCOUNTS, accounts);
            jsonObject.put(LAST_SIGNED_IN_LOGIN, lastSignedInCorporateLogin);
            jsonObject.put(AUTO_CONNECT_ENABLED, autoConnectEnabled);
            jsonObject.put(SESSION_PROTECTION_ENABLED, sessionProtectionEnabled);
        } catch (JSONException exception) {
            // put only throws for a null key or a non-finite number, which no field holds.
            exception.printStackTrace();
        }
        return jsonObject;
    }
}
