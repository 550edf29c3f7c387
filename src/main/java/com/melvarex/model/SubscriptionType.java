package com.melvarex.model;

/**
 * A kind of subscription: bought on the store (Play Billing), or taken with the publisher and
 * signed in to with an editor account. AppParameters.DEFAULT_SUBSCRIPTION_REDIRECTION says which
 * of the two screens opens when content open to both kinds is locked.
 */
public enum SubscriptionType {
    STORE,
    EDITOR;

    /**
     * @return the type with that name, case ignored, or STORE for null or an unknown name
     */
    public static SubscriptionType fromString(String name) {
        for (SubscriptionType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return STORE;
    }
}
