package com.melvarex.actions;

import java.util.HashMap;
import java.util.Map;

/**
 * An action the user can trigger from a screen, a web page ("mozzo://" links) or a server-defined
 * element (overview entries, "Plus" links, associated applications). UIActionManager performs it.
 * <p>
 * A link as served by the kiosk and parsed by {@link UIActionParser} reads
 * {@code mozzo://<wire name>[||key=value]...}, for example
 * {@code mozzo://openWebPageInternally||url=https://kiosk.example/page||identifier=rvfSearch}. The
 * wire names are given by {@link UIActionType#getName(UIActionType)}. Link keys are stored under
 * these parameter names:
 * <ul>
 * <li>{@code identifier=} as {@code action_identifier} (GenericConst.ACTION_PARAM_IDENTIFIER)</li>
 * <li>{@code url=} as {@code action_url} (GenericConst.ACTION_PARAM_URL)</li>
 * <li>{@code storeUrl=} as {@code action_store_url} (GenericConst.ACTION_PARAM_STORE_URL)</li>
 * <li>{@code contentId=}, {@code rubricId=}, {@code productId=}, {@code articleId=}, {@code title=},
 * {@code to=} under their own names</li>
 * </ul>
 * Screens add {@code fullscreen_fragment} (GenericConst.FULLSCREEN_FRAGMENT_TITLE, a page title) and
 * {@code protection_algorithm} (GenericConst.ACTION_PARAM_PROTECTION_NAME, a ProtectionAlgoType
 * name) themselves before performing the action.
 */
public class UIAction {

    private final UIActionType actionType;
    private final Map<String, String> parameters;

    public UIAction(UIActionType actionType) {
        this.actionType = actionType;
        parameters = new HashMap<>();
    }

    public UIActionType getActionType() {
        return actionType;
    }

    /**
     * Adds or replaces the value stored under the given key.
     */
    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    /**
     * @return the value stored under the key, or null when the action has no such parameter
     */
    public String getParameterValue(String key) {
        return parameters.get(key);
    }

    /**
     * The kinds of action, each with the wire name used inside "mozzo://" links.
     * OPEN_ISSUE_VIEW and OPEN_RUBRIC_VIEW links carry their contentId= or rubricId=; NONE is
     * what an unknown link gives.
     */
    public enum UIActionType {
        OPEN_EDITOR_SUBSCRIPTION("openEditorSubscription"),
        OPEN_SEARCH_VIEW("openSearchView"),
        OPEN_STORE_SUBSCRIPTION("openStoreSubscription"),
        OPEN_APPLICATION("openApplication"),
        OPEN_WEB_PAGE_EXTERNALLY("openWebPageExternally"),
        OPEN_WEB_PAGE_INTERNALLY("openWebPageInternally"),
        OPEN_SETTINGS_VIEW("openSettingsView"),
        OPEN_BOOKMARKS_VIEW("openBookmarksView"),
        OPEN_SUPPORT_VIEW("openSupportView"),
        OPEN_CREDITS_VIEW("openCreditsView"),
        OPEN_CORPORATE_SIGN_IN("openCorporateSignIn"),
        SEND_MAIL("sendMail"),
        RESTORE_PURCHASES("restorePurchases"),
        RESET_DATA("resetData"),
        PURCHASE_ARTICLE("purchaseArticle"),
        OPEN_AUDIO_PLAYER("openAudioPlayer"),
        OPEN_ISSUE_VIEW("openIssueView"),
        OPEN_RUBRIC_VIEW("openRubricView"),
        NONE("none");

        /**
         * No wire name is contained in another one, so UIActionParser's contains() checks cannot
         * confuse two types.
         */
        private final String wireName;

        UIActionType(String wireName) {
            this.wireName = wireName;
        }

        /**
         * @return the name of the type as written in "mozzo://" links
         */
        public static String getName(UIActionType actionType) {
            return actionType.wireName;
        }
    }
}
