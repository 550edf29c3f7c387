package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription offer sold on the store (a Play Billing "subs" product), as listed in the
 * application data. Only visible offers are shown and priced.
 * <p>
 * JSON form, one element of the application data's store subscription list, read by
 * {@link #StoreSubscription(JSONObject)}:
 * <pre>
 * { "productId": "string (required, the store product id)",
 *   "visible": bool (missing: true),
 *   "periodicity": "d7" | "m1" | "m3" | "m6" | "y1"   (GenericConst.PERIODICITY_*; required),
 *   "title": "string", "description": "string" }
 * </pre>
 */
public class StoreSubscription {

    /**
     * How often the subscription renews, with its GenericConst periodicity code.
     */
    public enum Periodicity {
        WEEKLY(GenericConst.PERIODICITY_ONE_WEEK),
        MONTHLY(GenericConst.PERIODICITY_ONE_MONTH),
        QUARTERLY(GenericConst.PERIODICITY_THREE_MONTHS),
        SEMI_ANNUALLY(GenericConst.PERIODICITY_SIX_MONTHS),
        ANNUALLY(GenericConst.PERIODICITY_ONE_YEAR);

        private final String code;

        Periodicity(String code) {
            this.code = code;
        }

        /**
         * @return the periodicity code, for example "m1"
         */
        public String getCode() {
            return code;
        }

        /**
         * @return the periodicity of that exact code, or null when unknown
         */
        public static Periodicity fromCode(String code) {
            for (Periodicity periodicity : values()) {
                if (TextUtils.equals(periodicity.code, code)) {
                    return periodicity;
                }
            }
            return null;
        }
    }

    private static final String PRODUCT_ID = GenericConst.PRODUCT_ID;
    private static final String VISIBLE = GenericConst.VISIBLE;
    private static final String PERIODICITY = GenericConst.PERIODICITY;
    private static final String TITLE = GenericConst.TITLE;
    private static final String DESCRIPTION = "description";

    public String productId;
    /**
     * Whether the offer is shown to the user.
     */
    public boolean visible;
    public Periodicity periodicity;
    public String title;
    public String description;

    /**
     * @throws JSONException when "productId" is missing, or "periodicity" is missing or unknown
     */
    public StoreSubscription(JSONObject jsonObject) throws JSONException {
        productId = jsonObject.getString(PRODUCT_ID);
        visible = jsonObject.optBoolean(VISIBLE, true);
        periodicity = Periodicity.fromCode(jsonObject.getString(PERIODICITY));
        if (periodicity == null) {
            throw new JSONException("Unknown periodicity: " + jsonObject.getString(PERIODICITY));
        }
        title = jsonObject.optString(TITLE);
        description = jsonObject.optString(DESCRIPTION);
    }
}
