package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One theme (section) of an issue's table of contents and its articles. The default theme groups
 * the articles that belong to no section; it is shown without a header.
 * <p>
 * JSON form, one element of the array served at the issue's tableOfContentsURL:
 * <pre>
 * { "themeTitle": "string",
 *   "isDefaultTheme": bool (missing: false),
 *   "articles": [ { "title": "string", "description": "string" }, ... ] }
 * </pre>
 */
public class IssueTableOfContentsTheme {

    /**
     * One article listed under a theme.
     */
    public static class ArticleEntry {
        public String title;
        public String description;
    }

    private static final String THEME_TITLE = "themeTitle";
    private static final String IS_DEFAULT_THEME = "isDefaultTheme";
    private static final String ARTICLES = "articles";
    private static final String ARTICLE_TITLE = "title";
    private static final String ARTICLE_DESCRIPTION = "description";

    public String themeTitle;
    private boolean defaultTheme;
    private final List<ArticleEntry> articlesList;

    public IssueTableOfContentsTheme() {
        articlesList = new ArrayList<>();
    }

    /**
     * @return true for the theme of articles outside any section, shown without a header
     */
    public boolean isDefaultTheme() {
        return defaultTheme;
    }

    /**
     * @return the theme's articles in reading order; never null
     */
    public List<ArticleEntry> getArticlesList() {
        return articlesList;
    }

    /**
     * @throws JSONException when an element of "articles" is not an object
     */
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        themeTitle = jsonObject.optString(THEME_TITLE);
        defaultTheme = jsonObject.optBoolean(IS_DEFAULT_THEME);

        articlesList.clear();
        JSONArray articles = jsonObject.optJSONArray(ARTICLES);
        if (articles != null) {
            for (int i = 0; i < articles.length(); i++) {
                JSONObject article = articles.getJSONObject(i);
                ArticleEntry articleEntry = new ArticleEntry();
                articleEntry.title = article.optString(ARTICLE_TITLE);
                articleEntry.description = article.optString(ARTICLE_DESCRIPTION);
                articlesList.add(articleEntry);
            }
        }
    }
}
