package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rubric (collection) of the catalog: a named, ordered list of issue content ids. Only the ids
 * are listed; the issues themselves are fetched page by page through their content ids.
 * {@code new IssueRubric("")} is the "nil" rubric returned by failed lookups. Rubrics are equal
 * when their ids are equal.
 * <p>
 * JSON form, one element of the application data's rubric list, read by
 * {@link #IssueRubric(JSONObject)}:
 * <pre>
 * { "rubricId": "string (required)",
 *   "rubricName": "string",
 *   "relatedContentIds": ["contentId", ...]   (every issue of the rubric, newest first),
 *   "offeredContentIds": ["contentId", ...]   (issues of the rubric offered for free),
 *   "issueCount": int                         (missing: the size of relatedContentIds),
 *   "overviewIssueDisplayRange": int          (how many of the first issues are suggested;
 *                                              missing: GenericConst.ISSUES_COUNT_ON_RUBRIC_PREVIEW) }
 * </pre>
 */
public class IssueRubric {

    private static final String RUBRIC_ID = GenericConst.RUBRIC_ID;
    private static final String RUBRIC_NAME = "rubricName";
    private static final String RELATED_CONTENT_IDS = "relatedContentIds";
    private static final String OFFERED_CONTENT_IDS = "offeredContentIds";
    private static final String ISSUE_COUNT = "issueCount";
    private static final String OVERVIEW_ISSUE_DISPLAY_RANGE = "overviewIssueDisplayRange";

    private final String rubricId;
    private String rubricName;
    private int issueCount;
    private int overviewIssueDisplayRange;
    private final List<String> relatedContentIdsList;
    private final List<String> offeredContentIdsList;

    /**
     * Builds an empty rubric with that id; an empty id gives the nil rubric.
     */
    public IssueRubric(String rubricId) {
        this.rubricId = rubricId;
        this.overviewIssueDisplayRange = GenericConst.ISSUES_COUNT_ON_RUBRIC_PREVIEW;
        this.relatedContentIdsList = new ArrayList<>();
        this.offeredContentIdsList = new ArrayList<>();
    }

    /**
     * Builds a rubric from its application-data JSON (see the class comment).
     *
     * @throws JSONException when "rubricId" is missing or an id list holds a non-string
     */
    public IssueRubric(JSONObject jsonObject) throws JSONException {
        this(jsonObject.getString(RUBRIC_ID));
        rubricName = jsonObject.optString(RUBRIC_NAME);
        readIdList(jsonObject.optJSONArray(RELATED_CONTENT_IDS), relatedContentIdsList);
        readIdList(jsonObject.optJSONArray(OFFERED_CONTENT_IDS), offeredContentIdsList);
        issueCount = jsonObject.optInt(ISSUE_COUNT, relatedContentIdsList.size());
        overviewIssueDisplayRange = jsonObject.optInt(OVERVIEW_ISSUE_DISPLAY_RANGE,
                GenericConst.ISSUES_COUNT_ON_RUBRIC_PREVIEW);
    }

    private static void readIdList(JSONArray jsonArray, List<String> target) throws JSONException {
        if (jsonArray == null) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            target.add(jsonArray.getString(i));
        }
    }

    public String getRubricId() {
        return rubricId;
    }

    public String getRubricName() {
        return rubricName;
    }

    /**
     * @return the number of issues the rubric holds, loaded or not
     */
    public int getIssueCount() {
        return issueCount;
    }

    /**
     * @return how many of the rubric's first issues are offered as suggestions
     */
    public int getOverviewIssueDisplayRange() {
        return overviewIssueDisplayRange;
    }

    /**
     * @return the content ids of every issue of the rubric, in display order; never null
     */
    public List<String> getRelatedContentIdsList() {
        return relatedContentIdsList;
    }

    /**
     * @return the content ids offered for free; never null
     */
    public List<String> getOfferedContentIdsList() {
        return offeredContentIdsList;
    }

    /**
     * @return the index in issueList of the issue with that content id, or -1 when absent
     */
    public int getIssueIndexByContentId(List<Issue> issueList, String contentId) {
        for (int index = 0; index < issueList.size(); index++) {
            if (TextUtils.equals(issueList.get(index).contentId, contentId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * @return true for the rubric returned by failed lookups, which has no id
     */
    public boolean isNil() {
        return TextUtils.isEmpty(rubricId);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IssueRubric)) {
            return false;
        }
        return TextUtils.equals(rubricId, ((IssueRubric) other).rubricId);
    }

    @Override
    public int hashCode() {
        return rubricId == null ? 0 : rubricId.hashCode();
    }
}
