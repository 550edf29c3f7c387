package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's subscription taken with the publisher (editor), known after signing in with the
 * editor account. It gives access either to a list of issues ("by content") or to whole rubrics
 * during periods ("by period"). {@code new EditorSubscription()} is the signed-out state.
 * <p>
 * JSON form, read by {@link #EditorSubscription(JSONObject)} from the editor sign-in answer and
 * written back by {@link #parseToJSON()} for storage:
 * <pre>
 * { "login": "string (the signed-in editor login; missing: signed out)",
 *   "contentIds": ["contentId", ...]   (issues the subscription gives),
 *   "periods": [ { "startDate": "yyyy-MM-dd", "endDate": "yyyy-MM-dd",
 *                  "rubricIds": ["rubricId", ...] }, ... ] }
 * </pre>
 * A subscription with no period is a subscription by content.
 * <p>
 * SecureDataHandler keeps one instance for the whole run and updates it in place with
 * {@link #updateFrom(EditorSubscription)}, so a screen holding it sees every sign-in and sign-out.
 */
public class EditorSubscription {

    /**
     * A period during which every issue of the listed rubrics is available.
     */
    public static class SubscriptionPeriod {

        private static final String START_DATE = GenericConst.START_DATE;
        private static final String END_DATE = GenericConst.END_DATE;
        private static final String RUBRIC_IDS = GenericConst.RUBRIC_IDS;

        private final String startDate;
        private final String endDate;
        private final List<String> relatedRubricsList;

        /**
         * @throws JSONException when a date is missing or "rubricIds" holds a non-string
         */
        public SubscriptionPeriod(JSONObject jsonObject) throws JSONException {
            startDate = jsonObject.getString(START_DATE);
            endDate = jsonObject.getString(END_DATE);
            relatedRubricsList = new ArrayList<>();
            readStringList(jsonObject.optJSONArray(RUBRIC_IDS), relatedRubricsList);
        }

        /**
         * @return the first day, in GenericConst.SOURCE_DATE_FORMAT (yyyy-MM-dd)
         */
        public String getStartDate() {
            return startDate;
        }

        /**
         * @return the last day, in GenericConst.SOURCE_DATE_FORMAT (yyyy-MM-dd)
         */
        public String getEndDate() {
            return endDate;
        }

        /**
         * @return the ids of the rubrics the period covers; never null
         */
        public List<String> getRelatedRubricsList() {
            return relatedRubricsList;
        }

        JSONObject parseToJSON() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(START_DATE, startDate);
            jsonObject.put(END_DATE, endDate);
            jsonObject.put(RUBRIC_IDS, new JSONArray(relatedRubricsList));
            return jsonObject;
        }
    }

    private static final String LOGIN = GenericConst.LOGIN;
    private static final String CONTENT_IDS = GenericConst.CONTENT_IDS;
    private static final String PERIODS = "periods";

    private String editorSubscriptionLogin;
    private final List<String> availableContentIdList;
    private final List<SubscriptionPeriod> availablePeriodsList;

    /**
     * Builds the signed-out subscription, which gives nothing.
     */
    public EditorSubscription() {
        editorSubscriptionLogin = null;
        availableContentIdList = new ArrayList<>();
        availablePeriodsList = new ArrayList<>();
    }

    /**
     * Builds the subscription of an editor account (see the class comment); without "login" it is
     * the signed-out subscription.
     *
     * @throws JSONException when a list element is malformed
     */
    public EditorSubscription(JSONObject jsonObject) throws JSONException {
        editorSubscriptionLogin = jsonObject.isNull(LOGIN) ? null : jsonObject.getString(LOGIN);
        availableContentIdList = new ArrayList<>();
        readStringList(jsonObject.optJSONArray(CONTENT_IDS), availableContentIdList);

        availablePeriodsList = new ArrayList<>();
        JSONArray periods = jsonObject.optJSONArray(PERIODS);
        if (periods != null) {
            for (int i = 0; i < periods.length(); i++) {
                availablePeriodsList.add(new SubscriptionPeriod(periods.getJSONObject(i)));
            }
        }
    }

    private static void readStringList(JSONArray jsonArray, List<String> target) throws JSONException {
        if (jsonArray == null) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            target.add(jsonArray.getString(i));
        }
    }

    /**
     * Takes the state of the given subscription (a sign-in's answer, or the signed-out state).
     */
    public void updateFrom(EditorSubscription editorSubscription) {
        editorSubscriptionLogin = editorSubscription.editorSubscriptionLogin;
        availableContentIdList.clear();
        availableContentIdList.addAll(editorSubscription.availableContentIdList);
        availablePeriodsList.clear();
        availablePeriodsList.addAll(editorSubscription.availablePeriodsList);
    }

    /**
     * @return true once an editor account is signed in
     */
    public boolean isConnectedToEditor() {
        return !TextUtils.isEmpty(editorSubscriptionLogin);
    }

    /**
     * @return the signed-in editor login, null when signed out
     */
    public String getEditorSubscriptionLogin() {
        return editorSubscriptionLogin;
    }

    /**
     * @return the content ids of the issues the subscription gives; never null
     */
    public List<String> getAvailableContentIdList() {
        return availableContentIdList;
    }

    /**
     * @return the subscription periods, empty for a subscription by content; never null
     */
    public List<SubscriptionPeriod> getAvailablePeriodsList() {
        return availablePeriodsList;
    }

    /**
     * @return the JSON described in the class comment, without "login" when signed out
     */
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(LOGIN, editorSubscriptionLogin);
            jsonObject.put(CONTENT_IDS, new JSONArray(availableContentIdList));
            JSONArray periods = new JSONArray();
            for (SubscriptionPeriod period : availablePeriodsList) {
                periods.put(period.parseToJSON());
            }
            jsonObject.put(PERIODS, periods);
        } catch (JSONException exception) {
            // put only throws for a null key or a non-finite number, which no field holds.
            exception.printStackTrace();
        }
        return jsonObject;
    }
}
