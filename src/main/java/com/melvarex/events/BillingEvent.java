package com.melvarex.events;

/**
 * Reports a step of a purchase or of a purchase restoration, for the screen that shows billing
 * messages. A failure carries the billing error code (GenericConst BILLING_ERROR_DEFAULT,
 * BILLING_ERROR_ALREADY_OWNED, BILLING_NETWORK_ERROR); a successful restore carries the counts of
 * restored managed items and subscriptions.
 */
public class BillingEvent {

    public enum Type {
        VERIFICATION_STARTED,
        PURCHASE_FAILED,
        RESTORE_SUCCESS,
        RESTORE_FAILED
    }

    private final Type type;
    private int errorCode;
    private int restoredManagedItemsCount;
    private int restoredSubscriptionsCount;

    public BillingEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setRestoreData(int restoredManagedItemsCount, int restoredSubscriptionsCount) {
        this.restoredManagedItemsCount = restoredManagedItemsCount;
        this.restoredSubscriptionsCount = restoredSubscriptionsCount;
    }

    public int getRestoredManagedItemsCount() {
        return restoredManagedItemsCount;
    }

    public int getRestoredSubscriptionsCount() {
        return restoredSubscriptionsCount;
    }
}
