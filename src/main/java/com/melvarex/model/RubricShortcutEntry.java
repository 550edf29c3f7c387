package com.melvarex.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview entry of type RUBRIC_SHORTCUT: a set of tappable rubric names, each opening its rubric.
 * <p>
 * JSON keys besides "identifier" and "type": {@code "shortcuts"}, an array of
 * {@code {"rubricId": string, "title": string}} objects (both required), in display order.
 */
public class RubricShortcutEntry extends OverviewEntry {

    private static final String SHORTCUTS = "shortcuts";
    private static final String RUBRIC_ID = "rubricId";
    private static final String TITLE = "title";

    private final Map<String, String> shortcuts;

    public RubricShortcutEntry() {
        super(EntryType.RUBRIC_SHORTCUT);
        shortcuts = new LinkedHashMap<>();
    }

    /**
     * @return rubric id to displayed title, in the served order
     */
    public Map<String, String> getAllShortcuts() {
        return shortcuts;
    }

    @Override
    protected void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        JSONArray shortcutsArray = jsonObject.optJSONArray(SHORTCUTS);

        if (shortcutsArray == null) {
            return;
        }

        for (int i = 0; i < shortcutsArray.length(); i++) {
            JSONObject shortcut = shortcutsArray.getJSONObject(i);
            shortcuts.put(shortcut.getString(RUBRIC_ID), shortcut.getString(TITLE));
        }
    }
}
