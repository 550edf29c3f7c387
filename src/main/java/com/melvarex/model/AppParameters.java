package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application-wide settings, held in public static fields.
 * <ul>
 * <li>Set on the device: APP_ID (asset generic_properties.xml), the storage paths
 * (GenericMagDataHolder.setupFilePaths and WorkerFragment.resolveIssueFilePath) and the user
 * preferences PUSH_DISABLED and DOWNLOAD_ON_WIFI_ONLY.</li>
 * <li>Served by the kiosk in the application data: every other field, read by
 * {@link #parse(JSONObject)}.</li>
 * </ul>
 * JSON form of the application data's parameters object, read by {@link #parse(JSONObject)}. Every
 * key is optional: a missing string reads as "", a missing boolean as false, a missing number as
 * 0, a missing list as empty, and a missing enum as the default named below.
 * <pre>
 * { "isApplicationFree": bool,             "isApplicationACorporate": bool,
 *   "isFreeDevice": bool,                  "isMozzoReaderDevice": bool,
 *   "ignoreRegisteredPurchases": bool,     "editorSubscriptionEnabled": bool,
 *   "closeLoginViewAfterSignIn": bool,     "isSignatureVisible": bool,
 *   "defaultSubscriptionRedirection": "STORE" | "EDITOR"                   (default STORE),
 *   "searchMode": "NONE" | "WEB"                                           (default NONE),
 *   "corporateAutoConnectStrategy": "ALWAYS" | "NEVER" | "USER_DEFINED"    (default USER_DEFINED),
 *   "aboutViewLogoUrl": "url", "aboutViewDescription": "text", "aboutViewSignatureUrl": "url",
 *   "appStorePageUrl": "url", "shareAppUrl": "url", "mozzoStoreUrl": "url",
 *   "supportServiceEmail": "address",
 *   "corporateSignInPageTitle": "text", "corporateSignInPageDescription": "text",
 *   "corporateWebLoginUrl": "url", "corporateWebLoginInterceptedUrl": "url prefix",
 *   "editorSubscriptionPageTitle": "text", "editorSubscriptionPageDescription": "text",
 *   "editorSubscriptionUrl": "url", "passwordChangeUrl": "url",
 *   "googlePurchaseRestoreUrl": "url", "notifySpareActivationUrl": "url",
 *   "spareApplianceCodes": ["404", "503", "999", ...]   (HTTP codes as strings or numbers),
 *   "fcadInterstitialId": "string", "fcadServerUrl": "url",
 *   "sasSiteId": long, "sasInterstitialPageId": "string", "sasInterstitialFormatId": long }
 * </pre>
 */
public class AppParameters {

    // MARK: - Set on the device

    /**
     * The application's id at the kiosk, from the asset generic_properties.xml (key AppID).
     */
    public static String APP_ID;
    /**
     * Folder of the issue folders: {@code <root>/issues}, plus a per-account subfolder with
     * corporate session protection.
     */
    public static String ISSUE_FILES_PATH;
    public static String RSS_FILES_PATH;
    public static String ISSUE_TABLE_OF_CONTENTS_PATH;
    public static String CACHE_FILES_PATH;
    public static String IMG_FILES_PATH;
    public static String OFFLINE_FILES_PATH;
    public static boolean PUSH_DISABLED;
    public static boolean DOWNLOAD_ON_WIFI_ONLY;

    // MARK: - Served in the application data

    /**
     * Everything is readable without purchase.
     */
    public static boolean IS_APPLICATION_FREE;
    public static boolean IS_APPLICATION_A_CORPORATE;
    /**
     * This device is registered at the kiosk as a free reader.
     */
    public static boolean IS_FREE_DEVICE;
    public static boolean IS_MOZZO_READER_DEVICE;
    /**
     * An empty store inventory clears the locally recorded store subscriptions.
     */
    public static boolean IGNORE_REGISTERED_PURCHASES;
    public static boolean EDITOR_SUBSCRIPTION_ENABLED;
    public static boolean CLOSE_LOGIN_VIEW_AFTER_SIGN_IN;
    public static boolean IS_SIGNATURE_VISIBLE;
    /**
     * The subscription screen opened for content open to both store and editor subscribers.
     */
    public static SubscriptionType DEFAULT_SUBSCRIPTION_REDIRECTION = SubscriptionType.STORE;
    public static SearchMode SEARCH_MODE = SearchMode.NONE;
    public static CorporateAutoConnect CORPORATE_AUTO_CONNECT_STRATEGY = CorporateAutoConnect.USER_DEFINED;

    public static String ABOUT_VIEW_LOGO_URL;
    public static String ABOUT_VIEW_DESCRIPTION;
    public static String ABOUT_VIEW_SIGNATURE_URL;
    public static String APP_STORE_PAGE_URL;
    public static String SHARE_APP_URL;
    public static String MOZZO_STORE_URL;
    public static String SUPPORT_SERVICE_EMAIL;

    public static String CORPORATE_SIGN_IN_PAGE_TITLE;
    public static String CORPORATE_SIGN_IN_PAGE_DESCRIPTION;
    public static String CORPORATE_WEB_LOGIN_URL;
    /**
     * Pages of the corporate web login whose address contains this end the login; their
     * "profile" query parameter names the account.
     */
    public static String CORPORATE_WEB_LOGIN_INTERCEPTED_URL;

    public static String EDITOR_SUBSCRIPTION_PAGE_TITLE;
    public static String EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;
    public static String EDITOR_SUBSCRIPTION_URL;
    public static String PASSWORD_CHANGE_URL;

    public static String GOOGLE_PURCHASE_RESTORE_URL;
    public static String NOTIFY_SPARE_ACTIVATION_URL;
    /**
     * HTTP status codes, as strings, on which a download switches to its spare URL; "999" also
     * switches on a connection failure. Never null.
     */
    public static List<String> SPARE_APPLIANCE_CODES = new ArrayList<>();

    public static String FCAD_INTERSTITIAL_ID;
    public static String FCAD_SERVER_URL;

    public static long SAS_SITE_ID;
    public static String SAS_INTERSTITIAL_PAGE_ID;
    public static long SAS_INTERSTITIAL_FORMAT_ID;

    private AppParameters() {
    }

    /**
     * Sets every served field from the application data's parameters object (see the class
     * comment). Fields whose key is missing go back to their default, so each call replaces the
     * whole served configuration.
     */
    public static void parse(JSONObject parameters) {
        IS_APPLICATION_FREE = parameters.optBoolean("isApplicationFree");
        IS_APPLICATION_A_CORPORATE = parameters.optBoolean("isApplicationACorporate");
        IS_FREE_DEVICE = parameters.optBoolean("isFreeDevice");
        IS_MOZZO_READER_DEVICE = parameters.optBoolean("isMozzoReaderDevice");
        IGNORE_REGISTERED_PURCHASES = parameters.optBoolean("ignoreRegisteredPurchases");
        EDITOR_SUBSCRIPTION_ENABLED = parameters.optBoolean("editorSubscriptionEnabled");
        CLOSE_LOGIN_VIEW_AFTER_SIGN_IN = parameters.optBoolean("closeLoginViewAfterSignIn");
        IS_SIGNATURE_VISIBLE = parameters.optBoolean("isSignatureVisible");
        DEFAULT_SUBSCRIPTION_REDIRECTION = SubscriptionType.fromString(parameters.optString("defaultSubscriptionRedirection"));
        SEARCH_MODE = SearchMode.fromString(parameters.optString(GenericConst.SEARCH_MODE));
        CORPORATE_AUTO_CONNECT_STRATEGY = CorporateAutoConnect.fromString(parameters.optString("corporateAutoConnectStrategy"));

        ABOUT_VIEW_LOGO_URL = parameters.optString("aboutViewLogoUrl");
        ABOUT_VIEW_DESCRIPTION = parameters.optString("aboutViewDescription");
        ABOUT_VIEW_SIGNATURE_URL = parameters.optString("aboutViewSignatureUrl");
        APP_STORE_PAGE_URL = parameters.optString("appStorePageUrl");
        SHARE_APP_URL = parameters.optString("shareAppUrl");
        MOZZO_STORE_URL = parameters.optString("mozzoStoreUrl");
        SUPPORT_SERVICE_EMAIL = parameters.optString("supportServiceEmail");

        CORPORATE_SIGN_IN_PAGE_TITLE = parameters.optString("corporateSignInPageTitle");
        CORPORATE_SIGN_IN_PAGE_DESCRIPTION = parameters.optString("corporateSignInPageDescription");
        CORPORATE_WEB_LOGIN_URL = parameters.optString("corporateWebLoginUrl");
        CORPORATE_WEB_LOGIN_INTERCEPTED_URL = parameters.optString("corporateWebLoginInterceptedUrl");

        EDITOR_SUBSCRIPTION_PAGE_TITLE = parameters.optString("editorSubscriptionPageTitle");
        EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION = parameters.optString("editorSubscriptionPageDescription");
        EDITOR_SUBSCRIPTION_URL = parameters.optString("editorSubscriptionUrl");
        PASSWORD_CHANGE_URL = parameters.optString("passwordChangeUrl");

        GOOGLE_PURCHASE_RESTORE_URL = parameters.optString("googlePurchaseRestoreUrl");
        NOTIFY_SPARE_ACTIVATION_URL = parameters.optString("notifySpareActivationUrl");
        // A new list is built and then swapped in, so a download iterating the old one is not
        // disturbed.
        List<String> spareApplianceCodes = new ArrayList<>();
        JSONArray codes = parameters.optJSONArray("spareApplianceCodes");
        if (codes != null) {
            for (int i = 0; i < codes.length(); i++) {
                spareApplianceCodes.add(codes.optString(i));
            }
        }
        SPARE_APPLIANCE_CODES = spareApplianceCodes;

        FCAD_INTERSTITIAL_ID = parameters.optString("fcadInterstitialId");
        FCAD_SERVER_URL = parameters.optString("fcadServerUrl");

        SAS_SITE_ID = parameters.optLong("sasSiteId");
        SAS_INTERSTITIAL_PAGE_ID = parameters.optString("sasInterstitialPageId");
        SAS_INTERSTITIAL_FORMAT_ID = parameters.optLong("sasInterstitialFormatId");
    }
}
