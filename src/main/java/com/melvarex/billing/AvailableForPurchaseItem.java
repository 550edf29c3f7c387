/*
 * Holds the billing details of one product: a fixed product id, price text, purchase type and
 * trial length in days. setPurchaseItemType maps "subs" to SUBSCRIPTION and any other value,
 * including null, to MANAGED. setTrialPeriodString turns a duration string into a whole number of
 * days.
 */
package com.melvarex.billing;

import android.text.TextUtils;

public class AvailableForPurchaseItem {

    private final String productId;
    private String price;
    private PurchaseItemType purchaseItemType;
    private int trialPeriodInDays;

    public AvailableForPurchaseItem(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }


    public PurchaseItemType getPurchaseItemType() {
        return purchaseItemType;
    }

    public void setPurchaseItemType(String purchaseItemType) {
        if (TextUtils.equals(purchaseItemType, "subs"))
            this.purchaseItemType = PurchaseItemType.SUBSCRIPTION;
        else
            this.purchaseItemType = PurchaseItemType.MANAGED;
    }

    public int getTrialPeriodInDays() {
        return trialPeriodInDays;
    }

    public void setTrialPeriodString(String trialPeriod) {
        trialPeriodInDays = convertTrialPeriodToNumberOfDays(trialPeriod);
    }


    /**
     * After any P is removed, digits collect in a buffer until a unit letter multiplies and clears
     * them. For "P1W3D" the result is 1×7 + 3×1 = 10. Digits left with no unit after them are
     * dropped. A unit with no digits before it makes parseInt throw NumberFormatException.
     */
    private int convertTrialPeriodToNumberOfDays(String trialPeriod) {
        String tmpTrialPeriod = trialPeriod.replace("P","");
        StringBuilder value = new StringBuilder();
        int numberOfDaysInTrialPeriod = 0;
        for(int x = 0; x < tmpTrialPeriod.length(); ++x) {
            char c = tmpTrialPeriod.charAt(x);
            int multiplier = getFactorForLetter(c);
            if(multiplier > 0)
            {
                int time = Integer.parseInt(value.toString());
                numberOfDaysInTrialPeriod += time * multiplier;
                value.setLength(0);
            }
            else
                value.append(c);
        }
        return numberOfDaysInTrialPeriod;
    }


    private int getFactorForLetter(char c) {
        if (Character.isDigit(c))
            return 0;
        if (c == 'D')
            return 1;
        if (c == 'W')
            return 7;
        // A month is counted as 30 days and a year as 365, so the result is an approximation.
        if (c == 'M')
            return 30;
        if (c == 'Y')
            return 365;
        // Letters without a unit factor also return 0, so they are appended to the digit buffer
        // like digits.
        return 0;
    }
}
