package com.melvarex.model;

/**
 * Which search the application offers from the home screen: none, or the kiosk's web search
 * (SearchActivity, opened by the home screen's search button). The application data names it in
 * "searchMode" (see AppParameters).
 */
public enum SearchMode {
    NONE,
    WEB;

    /**
     * @return the mode with that name, case ignored, or NONE for null or an unknown name
     */
    public static SearchMode fromString(String name) {
        for (SearchMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return NONE;
    }
}
