package com.melvarex.actions;

public class UIActionParser {

    public static UIAction parseUIAction(String uiActionString) {

        String str = uiActionString.replace("mozzo://", "");

        // Matching uses contains, not equality, so the order of these checks decides the type when
        // one name contains another or a name also appears inside a parameter value; the first
        // match returns at once.
        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION))) {
            return new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION);
        }

        // Search, store subscription, settings, bookmarks, credits, restore and reset actions are
        // built without parameters, so any text after their names is ignored.
        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_SEARCH_VIEW)))
            return new UIAction(UIAction.UIActionType.OPEN_SEARCH_VIEW);

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION)))
            return new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_APPLICATION))) {
            UIAction action = new UIAction(UIAction.UIActionType.OPEN_APPLICATION);
            addActionParameters(str, UIAction.UIActionType.OPEN_APPLICATION, action);
            return action;
        }

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY))) {
            UIAction action = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
            addActionParameters(str, UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY, action);
            return action;
        }

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY))) {
            UIAction action = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY);
            addActionParameters(str, UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY, action);
            return action;
        }

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_SETTINGS_VIEW)))
            return new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW);

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_BOOKMARKS_VIEW)))
            return new UIAction(UIAction.UIActionType.OPEN_BOOKMARKS_VIEW);

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_SUPPORT_VIEW))) {
            UIAction action = new UIAction(UIAction.UIActionType.OPEN_SUPPORT_VIEW);
            addActionParameters(str, UIAction.UIActionType.OPEN_SUPPORT_VIEW, action);
            return action;
        }

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_CREDITS_VIEW)))
            return new UIAction(UIAction.UIActionType.OPEN_CREDITS_VIEW);

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN))) {
            UIAction action = new UIAction(UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN);
            addActionParameters(str, UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN, action);
            return action;
        }

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.SEND_MAIL))) {
            UIAction action = new UIAction(UIAction.UIActionType.SEND_MAIL);
            addActionParameters(str, UIAction.UIActionType.SEND_MAIL, action);
            return action;
        }

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_ISSUE_VIEW))) {
            UIAction action = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
            addActionParameters(str, UIAction.UIActionType.OPEN_ISSUE_VIEW, action);
            return action;
        }

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_RUBRIC_VIEW))) {
            UIAction action = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
            addActionParameters(str, UIAction.UIActionType.OPEN_RUBRIC_VIEW, action);
            return action;
        }

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.RESTORE_PURCHASES)))
            return new UIAction(UIAction.UIActionType.RESTORE_PURCHASES);

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.RESET_DATA)))
            return new UIAction(UIAction.UIActionType.RESET_DATA);

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.PURCHASE_ARTICLE))) {
            UIAction action = new UIAction(UIAction.UIActionType.PURCHASE_ARTICLE);
            addActionParameters(str, UIAction.UIActionType.PURCHASE_ARTICLE, action);
            return action;
        }

        if (str.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_AUDIO_PLAYER))) {
            UIAction action = new UIAction(UIAction.UIActionType.OPEN_AUDIO_PLAYER);
            addActionParameters(str, UIAction.UIActionType.OPEN_AUDIO_PLAYER, action);
            return action;
        }

        // Returned when no type name occurs in the string; UIActionManager has no branch for it,
        // so nothing happens.
        return new UIAction(UIAction.UIActionType.NONE);
    }

    /**
     * For some UIActions, parameters can be added to the UIAction
     *
     * @param uiActionString The UIActionString
     * @param actionType The UIAction type
     * @param action The UIAction on which to add the parameters
     */
    private static void addActionParameters(String uiActionString, UIAction.UIActionType actionType, UIAction action) {

        // Every occurrence of the type name is removed, including any inside a parameter value.
        String remainingString = uiActionString.replace(UIAction.UIActionType.getName(actionType), "");
        // The pipes are escaped because split takes a regex, where "|" means alternation. Example:
        // "<name>||url=abc||title=T" becomes "||url=abc||title=T" and splits into "", "url=abc"
        // and "title=T"; the empty first segment matches no key and is skipped.
        String[] parameters = remainingString.split("\\|\\|");

        // Segments are matched by prefix and unknown keys are dropped; a value that itself
        // contains "||" is cut into separate segments, and only the first piece is kept under its
        // key.
        for (String nextParam : parameters) {
            // startsWith is case-sensitive and needs the key at the very start of the segment, so
            // "URL=x" or " url=x" with a leading space is ignored.
            if (nextParam.startsWith("identifier=")) {
                // Only the leading key is cut off, so a value holding the key text, for example
                // "url=a?returnurl=b", keeps it.
                String value = nextParam.substring("identifier=".length());
                // Three keys are renamed when stored: identifier becomes "action_identifier", url
                // becomes "action_url" and storeUrl becomes "action_store_url"; the other keys
                // keep their names.
                action.addParameter("action_identifier", value);
            } else if (nextParam.startsWith("url=")) {
                String value = nextParam.substring("url=".length());
                action.addParameter("action_url", value);
            } else if (nextParam.startsWith("storeUrl=")) {
                String value = nextParam.substring("storeUrl=".length());
                action.addParameter("action_store_url", value);
            } else if (nextParam.startsWith("contentId=")) {
                String value = nextParam.substring("contentId=".length());
                action.addParameter("contentId", value);
            } else if (nextParam.startsWith("rubricId=")) {
                String value = nextParam.substring("rubricId=".length());
                action.addParameter("rubricId", value);
            } else if (nextParam.startsWith("productId=")) {
                String value = nextParam.substring("productId=".length());
                action.addParameter("productId", value);
            } else if (nextParam.startsWith("articleId=")) {
                String value = nextParam.substring("articleId=".length());
                action.addParameter("articleId", value);
            } else if (nextParam.startsWith("title=")) {
                String value = nextParam.substring("title=".length());
                action.addParameter("title", value);
            } else if (nextParam.startsWith("to=")) {
                String value = nextParam.substring("to=".length());
                action.addParameter("to", value);
            }
        }
    }
}
