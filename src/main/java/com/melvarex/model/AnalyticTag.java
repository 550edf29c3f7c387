package com.melvarex.model;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event: a name (for example "édition_téléchargée") and its parameters, sent through
 * AnalyticsManager.sendTag.
 */
public class AnalyticTag {

    private final String name;
    private final Map<String, String> parameters;

    private AnalyticTag(String name) {
        this.name = name;
        this.parameters = new HashMap<>();
    }

    public static AnalyticTag newInstance(String name) {
        return new AnalyticTag(name);
    }

    /**
     * Adds a parameter; a second value for the same key replaces the first.
     */
    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the parameters by key; the map itself, not a copy
     */
    public Map<String, String> getParameters() {
        return parameters;
    }
}
