package com.melvarex.billing;

import android.text.TextUtils;

import com.melvarex.model.GenericConst;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store subscription bought by the user, as confirmed by the kiosk's purchase restore service.
 * <p>
 * JSON form, the same as one entry of the restore response's "subscriptions" array and the one
 * written by {@link #parseToJSON()}:
 * <pre>
 * { "productId": "string", "orderId": "string",
 *   "startDate": "yyyy-MM-dd", "endDate": "yyyy-MM-dd", "autoRenewing": true|false }
 * </pre>
 * The no-arg constructor gives the "nil" subscription returned on a lookup miss.
 */
public class PurchasedSubscription {

    private static final String PRODUCT_ID = "productId";
    private static final String ORDER_ID = "orderId";
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    private static final String AUTO_RENEWING = "autoRenewing";

    private String productId;
    private String orderId;
    private String startDate;
    private String endDate;
    private boolean autoRenewing;

    /**
     * Builds the nil subscription; see {@link #isNil()}.
     */
    public PurchasedSubscription() {
    }

    /**
     * @param startDate first day, in GenericConst.SOURCE_DATE_FORMAT (yyyy-MM-dd)
     * @param endDate   last day of validity, in the same format
     */
    public PurchasedSubscription(String productId, String orderId, String startDate, String endDate, boolean autoRenewing) {
        this.productId = productId;
        this.orderId = orderId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.autoRenewing = autoRenewing;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /**
     * @return true for the empty subscription built by the no-arg constructor
     */
    public boolean isNil() {
        return TextUtils.isEmpty(productId);
    }

    /**
     * The end date is the last day of validity: the subscription stays valid until that day is
     * over, in the device time zone. A missing or unreadable end date means not valid.
     */
    public boolean isSubscriptionStillValid() {
        if (TextUtils.isEmpty(endDate)) {
            return false;
        }

        Date lastDay;
        try {
            lastDay = new SimpleDateFormat(GenericConst.SOURCE_DATE_FORMAT, Locale.US).parse(endDate);
        } catch (ParseException e) {
            return false;
        }

        Calendar expiry = Calendar.getInstance();
        expiry.setTime(lastDay);
        expiry.add(Calendar.DAY_OF_MONTH, 1);

        return System.currentTimeMillis() < expiry.getTimeInMillis();
    }

    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PRODUCT_ID, productId);
            jsonObject.put(ORDER_ID, orderId);
            jsonObject.put(START_DATE, startDate);
            jsonObject.put(END_DATE, endDate);
            jsonObject.put(AUTO_RENEWING, autoRenewing);
        } catch (JSONException e) {
            // put only throws for non-finite numbers, which this object never holds
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        productId = jsonObject.getString(PRODUCT_ID);
        orderId = jsonObject.optString(ORDER_ID);
        startDate = jsonObject.optString(START_DATE);
        endDate = jsonObject.optString(END_DATE);
        autoRenewing = jsonObject.optBoolean(AUTO_RENEWING);
    }
}
