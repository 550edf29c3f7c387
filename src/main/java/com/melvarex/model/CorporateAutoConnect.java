package com.melvarex.model;

/**
 * Whether a corporate account stays signed in from one start of the application to the next:
 * always, never (signed out at each start), or as the user chooses with the sign-in screen's
 * checkbox. The application data names it in "corporateAutoConnectStrategy" (see AppParameters).
 */
public enum CorporateAutoConnect {
    ALWAYS,
    NEVER,
    USER_DEFINED;

    /**
     * @return the strategy with that name, case ignored, or USER_DEFINED for null or an unknown
     * name
     */
    public static CorporateAutoConnect fromString(String name) {
        for (CorporateAutoConnect strategy : values()) {
            if (strategy.name().equalsIgnoreCase(name)) {
                return strategy;
            }
        }
        return USER_DEFINED;
    }
}
