package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One module of the home (overview) screen, as served by the kiosk in the application data. The
 * overview screen builds one view per entry, in list order, choosing the view from
 * {@link #entryType}; each type has its own subclass.
 * <p>
 * JSON form read by {@link #fromJSON(JSONObject)}: an object with
 * <ul>
 * <li>{@code "identifier"}: string, required, unique among the entries (views report it back on
 * taps);</li>
 * <li>{@code "type"}: string, required, one of the {@link EntryType} names (case ignored):
 * A_LA_UNE, RUBRIC_SHORTCUT, SUBSCRIPTION_HIGHLIGHT, RUBRIC_PREVIEW, HIGHLIGHT, BANNER,
 * ASSOCIATED_APPLICATIONS, SAS_BANNER, RSS_FEED, INFO, WEB_LINKS, USER_FEEDBACK;</li>
 * <li>the keys of that type, listed in the Javadoc of its subclass.</li>
 * </ul>
 * Keys holding an action (for example {@code "action"}) are "mozzo://" action links, parsed with
 * {@link UIActionParser}; see {@link UIAction} for the link format. A missing action gives NONE.
 * Optional string keys that are missing read as "".
 */
public abstract class OverviewEntry {

    /**
     * The kind of module, in the JSON's "type" key.
     */
    public enum EntryType {
        A_LA_UNE,
        RUBRIC_SHORTCUT,
        SUBSCRIPTION_HIGHLIGHT,
        RUBRIC_PREVIEW,
        HIGHLIGHT,
        BANNER,
        ASSOCIATED_APPLICATIONS,
        SAS_BANNER,
        RSS_FEED,
        INFO,
        WEB_LINKS,
        USER_FEEDBACK;

        /**
         * @return the type with that name, case ignored, or null when unknown
         */
        public static EntryType fromString(String type) {
            for (EntryType entryType : values()) {
                if (entryType.name().equalsIgnoreCase(type)) {
                    return entryType;
                }
            }
            return null;
        }
    }

    private static final String IDENTIFIER = "identifier";
    private static final String TYPE = "type";

    /**
     * The entry's id, unique in the overview. Null for a nil entry.
     */
    public String identifier;
    public final EntryType entryType;

    protected OverviewEntry(EntryType entryType) {
        this.entryType = entryType;
    }

    /**
     * Builds the subclass named by the object's "type" key and fills it.
     *
     * @throws JSONException when the identifier or type is missing, the type is unknown, or a
     *                       required key of that type is missing
     */
    public static OverviewEntry fromJSON(JSONObject jsonObject) throws JSONException {
        String typeName = jsonObject.getString(TYPE);
        EntryType type = EntryType.fromString(typeName);

        if (type == null) {
            throw new JSONException("Unknown overview entry type: " + typeName);
        }

        OverviewEntry entry;

        switch (type) {
            case A_LA_UNE:
                entry = new ALaUneEntry();
                break;
            case RUBRIC_SHORTCUT:
                entry = new RubricShortcutEntry();
                break;
            case SUBSCRIPTION_HIGHLIGHT:
                entry = new SubscriptionHighlightEntry();
                break;
            case RUBRIC_PREVIEW:
                entry = new RubricPreviewEntry();
                break;
            case HIGHLIGHT:
                entry = new HighlightEntry();
                break;
            case BANNER:
                entry = new BannerEntry();
                break;
            case ASSOCIATED_APPLICATIONS:
                entry = new AssociatedApplicationsEntry();
                break;
            case SAS_BANNER:
                entry = new SASBannerEntry();
                break;
            case RSS_FEED:
                entry = new RssFeedEntry();
                break;
            case INFO:
                entry = new InfoEntry();
                break;
            case WEB_LINKS:
                entry = new WebLinksEntry();
                break;
            default:
                entry = new UserFeedbackEntry();
                break;
        }

        entry.identifier = jsonObject.getString(IDENTIFIER);
        entry.fillObjectFromJSON(jsonObject);

        return entry;
    }

    /**
     * Reads the keys of the subclass' type.
     */
    protected abstract void fillObjectFromJSON(JSONObject jsonObject) throws JSONException;

    /**
     * Parses the action link held under the given key; a missing key gives a NONE action.
     */
    protected static UIAction parseAction(JSONObject jsonObject, String key) {
        return UIActionParser.parseUIAction(jsonObject.optString(key));
    }

    /**
     * @return true for an entry without identifier, such as the one returned when a lookup fails
     */
    public boolean isNil() {
        return TextUtils.isEmpty(identifier);
    }

    /**
     * Entries are the same when they have the same type and identifier.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OverviewEntry)) return false;
        OverviewEntry that = (OverviewEntry) o;
        return entryType == that.entryType && TextUtils.equals(identifier, that.identifier);
    }

    @Override
    public int hashCode() {
        return entryType.hashCode() * 31 + (identifier == null ? 0 : identifier.hashCode());
    }
}
