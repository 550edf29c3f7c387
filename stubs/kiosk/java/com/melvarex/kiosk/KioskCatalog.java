package com.melvarex.kiosk;

import com.melvarex.utils.GenericFileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the kiosk web service: the catalog, read from the data files (application.json,
 * issues.json, rss.json, users.json, purchases.json), with every file it serves made at start, and
 * the answer to every request worked out from that data and the request.
 */
final class KioskCatalog {

    /**
     * One HTTP answer.
     */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        /**
         * A downloadable file: ranges are honoured.
         */
        boolean isFile;
        String location;
        /**
         * The WWW-Authenticate header of a 401.
         */
        String authenticate;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(JSONObject jsonObject) {
            return new Reply(200, "application/json; charset=utf-8",
                    jsonObject.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply file(byte[] body, String contentType) {
            Reply reply = new Reply(200, contentType, body);
            reply.isFile = true;
            return reply;
        }

        static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Reply redirect(String location) {
            Reply reply = new Reply(302, "text/plain; charset=utf-8", new byte[0]);
            reply.location = location;
            return reply;
        }

        static Reply notFound(String path) {
            return new Reply(404, "text/plain; charset=utf-8",
                    ("kiosk stand-in: nothing at " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final String BASE = KioskServer.BASE_URL;
    /**
     * Colours of the images made from a name: mid tones, under white or black text alike.
     */
    private static final int[] PALETTE = {0x3F6E9A, 0x9A3F4C, 0x4C8A4A, 0x8A6D2F, 0x6B4C9A, 0x2F8A85, 0x9A5E2F, 0x5C5C70};
    private static final String API = "/api54/";

    private final File dataDirectory;
    private final JSONObject application;
    private final JSONObject rss;
    private final JSONObject users;
    private final JSONObject purchases;

    /**
     * Issue sources of issues.json by content id, supplements included, in file order.
     */
    private final Map<String, JSONObject> issueSources = new LinkedHashMap<>();
    /**
     * The app's Issue JSON by content id (supplements too), with URLs and real file sizes.
     */
    private final Map<String, JSONObject> issues = new LinkedHashMap<>();
    /**
     * Content ids of the issues that are not supplements, in file order.
     */
    private final List<String> mainIssueIds = new ArrayList<>();
    /**
     * Every file made at start, by path (spare paths are the same with "/spare" in front).
     */
    private final Map<String, Reply> files = new HashMap<>();
    /**
     * The text of each PDF page (heading and body), by content id, for the search.
     */
    private final Map<String, List<String>> pageTexts = new HashMap<>();
    private final Map<String, Function<Map<String, String>, JSONObject>> webServices = new LinkedHashMap<>();

    KioskCatalog(String dataDirectoryPath) {
        dataDirectory = new File(dataDirectoryPath).getAbsoluteFile();
        try {
            application = read("application.json");
            JSONObject issuesFile = read("issues.json");
            rss = read("rss.json");
            users = read("users.json");
            purchases = read("purchases.json");

            JSONArray issueArray = issuesFile.getJSONArray("issues");
            for (int i = 0; i < issueArray.length(); i++) {
                JSONObject source = issueArray.getJSONObject(i);
                mainIssueIds.add(source.getString("contentId"));
                addIssueSource(source);
            }
            for (String contentId : issueSources.keySet())
                makeIssueFiles(issueSources.get(contentId));
            for (String contentId : issueSources.keySet())
                issues.put(contentId, buildIssueJson(issueSources.get(contentId)));
            makeRssFiles();
        } catch (JSONException e) {
            throw new IllegalStateException("kiosk stand-in: bad data in " + dataDirectory, e);
        }
        registerWebServices();
    }

    File getDataDirectory() {
        return dataDirectory;
    }

    private JSONObject read(String name) throws JSONException {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(dataDirectory, name).toPath()),
                    StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void addIssueSource(JSONObject source) throws JSONException {
        issueSources.put(source.getString("contentId"), source);
        JSONArray supplements = source.optJSONArray("supplements");
        if (supplements != null) {
            for (int i = 0; i < supplements.length(); i++)
                addIssueSource(supplements.getJSONObject(i));
        }
    }

    // MARK: - Routing

    /**
     * The answer to one request, or null when nothing is at that path.
     *
     * @param authorization the request's Authorization header, or null
     */
    Reply answer(String path, Map<String, String> parameters, String authorization) {
        if (path.startsWith("/spare/"))
            path = path.substring("/spare".length());
        if (path.equals(API + "fetchPageThumbnail"))
            return pageThumbnail(parameters);
        if (path.startsWith(API)) {
            Function<Map<String, String>, JSONObject> webService = webServices.get(path.substring(API.length()));
            return webService == null ? null : Reply.json(webService.apply(parameters));
        }
        Reply file = files.get(path);
        if (file != null)
            return file;
        if (path.startsWith("/images/") && path.endsWith(".png"))
            return Reply.file(image(path.substring("/images/".length(), path.length() - 4)), "image/png");
        if (path.startsWith("/web/")) {
            String credentials = protectedUrlCredentials(BASE + path.substring(1));
            if (credentials != null && !("Basic " + Base64.getEncoder().encodeToString(
                    credentials.getBytes(StandardCharsets.UTF_8))).equals(authorization)) {
                Reply reply = new Reply(401, "text/plain; charset=utf-8", "Sign-in needed".getBytes(StandardCharsets.UTF_8));
                reply.authenticate = "Basic realm=\"My Guitar Mag\"";
                return reply;
            }
            return webPage(path.substring("/web/".length()), parameters);
        }
        return null;
    }

    /**
     * The "login:password" of the protectedUrls entry whose url starts the given URL, or null.
     */
    private String protectedUrlCredentials(String url) {
        JSONArray protectedUrls = application.optJSONArray("protectedUrls");
        for (int i = 0; protectedUrls != null && i < protectedUrls.length(); i++) {
            JSONObject protectedUrl = protectedUrls.optJSONObject(i);
            if (url.startsWith(protectedUrl.optString("url")))
                return protectedUrl.optString("credentials");
        }
        return null;
    }

    /**
     * One line per route, for the standalone run.
     */
    List<String> describeRoutes() {
        List<String> routes = new ArrayList<>();
        for (String name : webServices.keySet())
            routes.add("POST " + BASE + "api54/" + name);
        routes.add("GET  " + BASE + "api54/fetchPageThumbnail?contentId=&pageIndex=&size=hd|small");
        List<String> paths = new ArrayList<>(files.keySet());
        java.util.Collections.sort(paths);
        for (String path : paths)
            routes.add("GET  " + BASE.substring(0, BASE.length() - 1) + path);
        routes.add("GET  " + BASE + "images/<name>.png  (a plain PNG, colour and size from the name)");
        routes.add("GET  " + BASE + "web/<page>  (RSS article pages, the corporate web login, plain pages)");
        routes.add("(every GET path also answers under " + BASE + "spare/...)");
        return routes;
    }

    private void registerWebServices() {
        webServices.put("fetchApplicationData", this::fetchApplicationData);
        webServices.put("fetchIssues", this::fetchIssues);
        webServices.put("checkContentUpdate", this::checkContentUpdate);
        webServices.put("registerDevice", parameters -> isEmpty(parameters.get("regId"))
                ? error(3, "No registration id") : ok());
        webServices.put("sendMonitoringMessage", this::sendMonitoringMessage);
        webServices.put("notifySpareActivation", parameters -> isEmpty(parameters.get("fileUrl"))
                ? error(3, "No file URL") : ok());
        webServices.put("searchIssues", this::searchIssues);
        webServices.put("editorSignIn", this::editorSignIn);
        webServices.put("corporateSignIn", this::corporateSignIn);
        webServices.put("restorePurchases", this::restorePurchases);
        webServices.put("fetchAd", this::fetchAd);
    }

    /**
     * Accepts a report whose context (or type) is one of the app's monitoring kinds.
     */
    private JSONObject sendMonitoringMessage(Map<String, String> parameters) {
        String kind = parameters.containsKey("context") ? parameters.get("context") : parameters.get("type");
        if (!Arrays.asList("FILE_UNREACHABLE_ERROR", "USER_FEEDBACK", "BILLING_ERROR").contains(kind))
            return error(3, "Unknown monitoring context " + kind);
        return ok();
    }

    private static JSONObject ok() {
        return object("status", 0);
    }

    private static JSONObject error(int code, String message) {
        return object("status", 1, "errorCode", code, "errorMessage", message);
    }

    // MARK: - Application data and issues

    private JSONObject fetchApplicationData(Map<String, String> parameters) {
        try {
            JSONObject answer = new JSONObject();
            answer.put("parameters", application.getJSONObject("parameters"));
            answer.put("rubrics", rubrics(parameters));
            JSONArray issueArray = new JSONArray();
            for (String contentId : mainIssueIds)
                issueArray.put(issues.get(contentId));
            answer.put("issues", issueArray);
            answer.put("overview", application.getJSONArray("overview"));
            answer.put("plusLinks", application.getJSONArray("plusLinks"));
            answer.put("rssFeeds", rssFeeds());
            answer.put("protectedUrls", application.optJSONArray("protectedUrls"));
            answer.put("storeSubscriptions", application.getJSONArray("storeSubscriptions"));
            return answer;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The rubrics of application.json, each with its issues (newest first) computed from the
     * issues' rubricId. A signed-in corporate account (login + kioskUserToken) gets only its
     * company's rubrics, with every issue offered.
     */
    private JSONArray rubrics(Map<String, String> parameters) throws JSONException {
        JSONObject corporateUser = corporateUserForToken(parameters.get("login"), parameters.get("kioskUserToken"));
        JSONArray rubrics = new JSONArray();
        JSONArray rubricSources = application.getJSONArray("rubrics");
        for (int i = 0; i < rubricSources.length(); i++) {
            JSONObject rubric = new JSONObject(rubricSources.getJSONObject(i).toString());
            String rubricId = rubric.getString("rubricId");
            if (corporateUser != null && !contains(corporateUser.optJSONArray("rubricIds"), rubricId))
                continue;
            List<String> related = new ArrayList<>();
            for (String contentId : mainIssueIds) {
                if (rubricId.equals(issueSources.get(contentId).optString("rubricId")))
                    related.add(contentId);
            }
            related.sort((a, b) -> issueSources.get(b).optString("date").compareTo(issueSources.get(a).optString("date")));
            rubric.put("relatedContentIds", new JSONArray(related));
            if (corporateUser != null)
                rubric.put("offeredContentIds", new JSONArray(related));
            rubrics.put(rubric);
        }
        return rubrics;
    }

    private JSONObject fetchIssues(Map<String, String> parameters) {
        JSONArray found = new JSONArray();
        for (String contentId : split(parameters.get("contentIds"))) {
            JSONObject issue = issues.get(contentId);
            if (issue != null)
                found.put(issue);
        }
        return object("issues", found);
    }

    private JSONObject checkContentUpdate(Map<String, String> parameters) {
        List<String> contentIds = split(parameters.get("contentIds"));
        List<String> timestamps = split(parameters.get("contentTs"));
        JSONArray updated = new JSONArray();
        for (int i = 0; i < contentIds.size(); i++) {
            JSONObject issue = issues.get(contentIds.get(i));
            long known = i < timestamps.size() ? parseLong(timestamps.get(i)) : 0;
            if (issue != null && issue.optLong("issueTimestamp") > known)
                updated.put(issue);
        }
        return object("currentTs", System.currentTimeMillis(), "issues", updated);
    }

    /**
     * The app's Issue JSON for one issue source: file names equal to the last segment of their
     * URLs, sizes equal to the lengths of the files made at start.
     */
    private JSONObject buildIssueJson(JSONObject source) throws JSONException {
        String contentId = source.getString("contentId");
        long timestamp = source.getLong("timestamp");
        JSONObject issue = new JSONObject();
        issue.put("contentId", contentId);
        issue.put("issueName", source.getString("issueName"));
        issue.put("idForPublisher", source.optString("idForPublisher"));
        issue.put("publicationDate", source.getString("date"));
        issue.put("productId", source.optString("productId"));
        issue.put("purchaseItemType", source.optString("purchaseType", "MANAGED"));
        issue.put("previewDuration", source.optInt("previewSeconds"));
        issue.put("issueTimestamp", timestamp);
        issue.put("coverURL", BASE + "covers/" + contentId + ".png");
        issue.put("coverHDURL", BASE + "covers/" + contentId + "_hd.png");
        issue.put("coverSpareURL", BASE + "spare/covers/" + contentId + ".png");
        issue.put("coverHDSpareURL", BASE + "spare/covers/" + contentId + "_hd.png");
        issue.put("coverTimestamp", timestamp);

        putPart(issue, "pdf", contentId, pdfFileName(contentId));
        issue.put("pdfDecryptionKey", pdfPassword(source));
        issue.put("pdfName", pdfFileName(contentId));
        issue.put("pdfOriginalFileName", pdfFileName(contentId));
        if (source.optBoolean("hasIndexes")) {
            issue.put("hasIndexes", true);
            putPart(issue, "indexes", contentId, indexesFileName(contentId));
            issue.put("indexesFileName", indexesFileName(contentId));
            issue.put("indexesTimestamp", timestamp);
        }
        if (source.optBoolean("hasEnrichment")) {
            issue.put("hasEnrichment", true);
            putPart(issue, "enrichment", contentId, enrichmentFileName(contentId));
            issue.put("enrichmentFileName", enrichmentFileName(contentId));
            issue.put("enrichmentTimestamp", timestamp);
        }
        if (source.optBoolean("hasReflow")) {
            issue.put("hasReflow", true);
            putPart(issue, "reflow", contentId, reflowFileName(contentId));
            issue.put("reflowFileName", reflowFileName(contentId));
            issue.put("reflowTimestamp", timestamp);
        }
        if (source.optBoolean("hasTableOfContents")) {
            issue.put("hasTableOfContents", true);
            issue.put("tableOfContentsURL", BASE + "toc/" + contentId + ".json");
            issue.put("tableOfContentsTimestamp", timestamp);
        }
        issue.put("extractPages", source.optJSONArray("extractPages") == null
                ? new JSONArray() : source.getJSONArray("extractPages"));
        JSONArray supplements = new JSONArray();
        JSONArray supplementSources = source.optJSONArray("supplements");
        if (supplementSources != null) {
            for (int i = 0; i < supplementSources.length(); i++)
                supplements.put(buildIssueJson(supplementSources.getJSONObject(i)));
        }
        issue.put("supplements", supplements);
        return issue;
    }

    private void putPart(JSONObject issue, String part, String contentId, String fileName) throws JSONException {
        String path = "files/" + contentId + "/" + fileName;
        issue.put(part + "URL", BASE + path);
        issue.put(part + "SpareURL", BASE + "spare/" + path);
        issue.put(part + "Size", files.get("/" + path).body.length);
    }

    private static String pdfFileName(String contentId) {
        return "mgm-" + contentId + ".pdf";
    }

    private static String indexesFileName(String contentId) {
        return "mgm-" + contentId + "-indexes.idx";
    }

    private static String enrichmentFileName(String contentId) {
        return "mgm-" + contentId + "-enrichment.zip";
    }

    private static String reflowFileName(String contentId) {
        return "mgm-" + contentId + "-reflow.zip";
    }

    /**
     * fetchPageThumbnail?contentId=&amp;pageIndex=(0-based)&amp;size=hd|small: a plain PNG of the
     * page, in the issue's colour for the cover page and lighter shades for the others; 404 for an
     * unknown issue or page.
     */
    private Reply pageThumbnail(Map<String, String> parameters) {
        JSONObject source = issueSources.get(String.valueOf(parameters.get("contentId")));
        int pageIndex = (int) parseLong(String.valueOf(parameters.get("pageIndex")));
        if (source == null || pageIndex < 0 || pageIndex > source.optJSONArray("articles").length())
            return Reply.notFound("page " + pageIndex + " of " + parameters.get("contentId"));
        int colour = parseColour(source.optString("coverColor"));
        for (int i = 0; i < (pageIndex == 0 ? 0 : 1 + (pageIndex - 1) % 2); i++)
            colour = lighter(colour);
        boolean hd = "hd".equals(parameters.get("size"));
        // A4 proportions, about 800 or 200 pixels wide.
        return Reply.file(KioskFiles.png(hd ? 800 : 200, hd ? 1131 : 283, colour), "image/png");
    }

    // MARK: - Issue files

    /**
     * Makes the files of one issue: covers, PDF, and the indexes, enrichment, reflow and table of
     * contents it has.
     */
    private void makeIssueFiles(JSONObject source) throws JSONException {
        String contentId = source.getString("contentId");
        int colour = parseColour(source.getString("coverColor"));
        files.put("/covers/" + contentId + ".png", Reply.file(KioskFiles.png(150, 200, colour), "image/png"));
        files.put("/covers/" + contentId + "_hd.png", Reply.file(KioskFiles.png(600, 800, colour), "image/png"));

        JSONArray articles = source.getJSONArray("articles");
        List<KioskFiles.PdfPage> pages = new ArrayList<>();
        StringBuilder summary = new StringBuilder(source.optString("description"));
        for (int i = 0; i < articles.length(); i++)
            summary.append("\nPage ").append(i + 2).append(": ").append(articles.getJSONObject(i).getString("title"));
        pages.add(new KioskFiles.PdfPage(source.getString("issueName"), summary.toString()));
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            pages.add(new KioskFiles.PdfPage(article.getString("title"), article.getString("text")));
        }
        files.put("/files/" + contentId + "/" + pdfFileName(contentId), Reply.file(
                KioskFiles.pdf(source.getString("issueName"), pages, pdfPassword(source), colour), "application/pdf"));
        List<String> texts = new ArrayList<>();
        for (KioskFiles.PdfPage page : pages)
            texts.add(page.heading + "\n" + page.text);
        pageTexts.put(contentId, texts);

        if (source.optBoolean("hasIndexes"))
            files.put("/files/" + contentId + "/" + indexesFileName(contentId), Reply.file(
                    indexes(articles).toString().getBytes(StandardCharsets.UTF_8), "application/octet-stream"));
        if (source.optBoolean("hasEnrichment"))
            files.put("/files/" + contentId + "/" + enrichmentFileName(contentId),
                    Reply.file(enrichmentZip(source, pages), "application/zip"));
        if (source.optBoolean("hasReflow"))
            files.put("/files/" + contentId + "/" + reflowFileName(contentId),
                    Reply.file(reflowZip(source), "application/zip"));
        if (source.optBoolean("hasTableOfContents"))
            files.put("/toc/" + contentId + ".json", Reply.file(
                    tableOfContents(articles).toString().getBytes(StandardCharsets.UTF_8), "application/json"));
    }

    /**
     * The user password of an issue's PDF, served as the issue's pdfDecryptionKey: a hash of its
     * content id and version.
     */
    private static String pdfPassword(JSONObject source) throws JSONException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    ("mgm-pdf:" + source.getString("contentId") + ":" + source.getLong("timestamp"))
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++)
                hex.append(String.format(Locale.US, "%02x", digest[i]));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * indexes.idx: keyword (every word of five letters or more, lower case) to 1-based page number
     * to the sentences holding it, with the word replaced by %s.
     */
    private static JSONObject indexes(JSONArray articles) throws JSONException {
        Map<String, Map<String, List<String>>> index = new TreeMap<>();
        Pattern word = Pattern.compile("[A-Za-z]{5,}");
        for (int i = 0; i < articles.length(); i++) {
            String page = String.valueOf(i + 2);
            for (String sentence : articles.getJSONObject(i).getString("text").split("(?<=[.!?])\\s+|\n")) {
                Matcher matcher = word.matcher(sentence);
                while (matcher.find()) {
                    String keyword = matcher.group().toLowerCase(Locale.ROOT);
                    String context = sentence.substring(0, matcher.start()) + "%s" + sentence.substring(matcher.end());
                    List<String> contexts = index.computeIfAbsent(keyword, k -> new TreeMap<>())
                            .computeIfAbsent(page, k -> new ArrayList<>());
                    if (!contexts.contains(context))
                        contexts.add(context);
                }
            }
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Map<String, List<String>>> keyword : index.entrySet()) {
            JSONObject pages = new JSONObject();
            for (Map.Entry<String, List<String>> page : keyword.getValue().entrySet())
                pages.put(page.getKey(), new JSONArray(page.getValue()));
            json.put(keyword.getKey(), pages);
        }
        return json;
    }

    /**
     * The table of contents (a JSON array of the app's IssueTableOfContentsTheme): one theme per
     * article theme, in order of first appearance; articles without a theme go to the default
     * theme (shown without a header).
     */
    private static JSONArray tableOfContents(JSONArray articles) throws JSONException {
        Map<String, JSONArray> themes = new LinkedHashMap<>();
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            themes.computeIfAbsent(article.getString("theme"), k -> new JSONArray())
                    .put(object("title", article.getString("title"),
                            "description", "Page " + (i + 2) + ". " + firstSentence(article.getString("text"))));
        }
        JSONArray toc = new JSONArray();
        for (Map.Entry<String, JSONArray> theme : themes.entrySet())
            toc.put(object("themeTitle", theme.getKey(), "isDefaultTheme", theme.getKey().isEmpty(),
                    "articles", theme.getValue()));
        return toc;
    }

    /**
     * The enrichment zip: published_v1.json (the app's EnrichmentJSONParser form) with, on the
     * cover page, a page link over each "Page n: title" line of the summary, and on each article
     * page with a "link", a URL link over its heading.
     */
    private byte[] enrichmentZip(JSONObject source, List<KioskFiles.PdfPage> pages) throws JSONException {
        JSONArray enrichedPages = new JSONArray();
        JSONArray coverLinks = new JSONArray();
        List<float[]> coverBlocks = pages.get(0).blockBounds;
        // Blocks: the heading, the description, then one summary line per article.
        for (int i = 2; i < coverBlocks.size(); i++)
            coverLinks.put(linkArea(coverBlocks.get(i)).put("type", "page").put("targetPage", i));
        enrichedPages.put(object("page", 1, "links", coverLinks));
        JSONArray articles = source.getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            String url = articles.getJSONObject(i).optString("link");
            if (!url.isEmpty())
                enrichedPages.put(object("page", i + 2, "links",
                        new JSONArray().put(linkArea(pages.get(i + 1).blockBounds.get(0)).put("type", "url").put("url", url))));
        }
        JSONObject published = object("linkColor", "#FFC107", "pages", enrichedPages);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("published_v1.json", published.toString().getBytes(StandardCharsets.UTF_8));
        return KioskFiles.zip(entries);
    }

    private static JSONObject linkArea(float[] bounds) {
        return object("x", round(bounds[0]), "y", round(bounds[1]), "width", round(bounds[2]), "height", round(bounds[3]));
    }

    private static double round(float fraction) {
        return Math.round(fraction * 10000) / 10000.0;
    }

    private byte[] reflowZip(JSONObject source) throws JSONException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        JSONArray reflow = new JSONArray();
        JSONArray articles = source.getJSONArray("articles");
        int colour = parseColour(source.getString("coverColor"));
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            String id = article.getString("id");
            JSONArray images = article.optJSONArray("images") == null ? new JSONArray() : article.getJSONArray("images");
            JSONArray imagePaths = new JSONArray();
            for (int j = 0; j < images.length(); j++)
                imagePaths.put("images/" + images.getString(j));
            reflow.put(object("id", id, "title", article.getString("title"),
                    "associatedPages", new JSONArray(Arrays.asList(i + 2)), "associatedImages", imagePaths));
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                    .append(escape(article.getString("title"))).append("</title></head><body><h1>")
                    .append(escape(article.getString("title"))).append("</h1>");
            for (String paragraph : article.getString("text").split("\n"))
                html.append("<p>").append(escape(paragraph)).append("</p>");
            for (int j = 0; j < images.length(); j++)
                html.append("<p><a href=\"http://melvarex.fake.launchgallery\"><img src=\"../images/")
                        .append(images.getString(j)).append("\" width=\"100%\"/></a></p>");
            html.append("</body></html>");
            entries.put("html/" + id + "_encrypt.html", encrypt(html.toString()).getBytes(StandardCharsets.UTF_8));
            for (int j = 0; j < images.length(); j++)
                entries.put("images/" + images.getString(j), KioskFiles.png(320, 200, lighter(colour)));
        }
        entries.put("reflow.json", reflow.toString().getBytes(StandardCharsets.UTF_8));
        return KioskFiles.zip(entries);
    }

    /**
     * Encrypts text the way the app's GenericFileUtils.decodeAndDecryptText reads it back.
     */
    private static String encrypt(String text) {
        return GenericFileUtils.encryptAndEncodeText(text);
    }

    // MARK: - Search

    private static final int SEARCH_PAGE_SIZE = 12;
    private static final List<String> STOP_WORDS = Arrays.asList("a", "an", "and", "or", "the", "of", "in",
            "on", "to", "for", "with", "is", "are", "at", "by", "it", "as", "be", "this", "that", "from");

    /**
     * searchIssues: the issues (supplements included; for a signed-in corporate account, those of
     * its rubrics) with at least one page holding the keywords as the searchMode says (AND: every
     * word, OR: any word, EQUAL: the phrase; case and accents ignored, a word matching the start
     * of a page's word), sorted by pertinence (most matching pages, then newest) or date, one
     * page of results from offset, each with its matching 0-based "pages".
     */
    private JSONObject searchIssues(Map<String, String> parameters) {
        try {
            String keywords = parameters.get("keywords") == null ? "" : parameters.get("keywords").trim();
            if (keywords.isEmpty())
                return error(1, "Type the words to search for.");
            String mode = parameters.get("searchMode") == null ? "AND" : parameters.get("searchMode").toUpperCase(Locale.ROOT);
            List<String> words = new ArrayList<>();
            for (String word : normalise(keywords).split("\\s+")) {
                if (!word.isEmpty() && !STOP_WORDS.contains(word) && !words.contains(word))
                    words.add(word);
            }
            String phrase = String.join(" ", normalise(keywords).split("\\s+"));
            JSONObject corporateUser = corporateUserForToken(parameters.get("login"), parameters.get("kioskUserToken"));

            List<JSONObject> results = new ArrayList<>();
            for (String contentId : issueSources.keySet()) {
                JSONObject source = issueSources.get(contentId);
                if (corporateUser != null && !contains(corporateUser.optJSONArray("rubricIds"), source.optString("rubricId")))
                    continue;
                JSONArray pages = new JSONArray();
                List<String> texts = pageTexts.get(contentId);
                for (int page = 0; page < texts.size() && !words.isEmpty(); page++) {
                    if (pageMatches(normalise(texts.get(page)), words, phrase, mode))
                        pages.put(page);
                }
                if (pages.length() > 0) {
                    JSONObject result = new JSONObject(issues.get(contentId).toString());
                    result.put("pages", pages);
                    results.add(result);
                }
            }
            boolean byDate = "date".equals(parameters.get("sortBy"));
            results.sort((a, b) -> {
                int pages = b.optJSONArray("pages").length() - a.optJSONArray("pages").length();
                int date = b.optString("publicationDate").compareTo(a.optString("publicationDate"));
                return byDate || pages == 0 ? date : pages;
            });
            int offset = (int) Math.max(0, parseLong(String.valueOf(parameters.get("offset"))));
            JSONArray page = new JSONArray();
            for (int i = offset; i < results.size() && i < offset + SEARCH_PAGE_SIZE; i++)
                page.put(results.get(i));
            return object("totalCount", results.size(), "filteredKeywords", new JSONArray(words), "issues", page);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean pageMatches(String text, List<String> words, String phrase, String mode) {
        if ("EQUAL".equals(mode))
            return (" " + String.join(" ", text.split("\\s+")) + " ").contains(" " + phrase);
        List<String> pageWords = Arrays.asList(text.split("\\s+"));
        int found = 0;
        for (String word : words) {
            for (String pageWord : pageWords) {
                if (pageWord.startsWith(word)) {
                    found++;
                    break;
                }
            }
        }
        return "OR".equals(mode) ? found > 0 : found == words.size();
    }

    /**
     * Lower case, accents removed, anything but letters and digits made a space.
     */
    private static String normalise(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    // MARK: - RSS

    /**
     * The RssFeed JSON of every feed of rss.json.
     */
    private JSONArray rssFeeds() throws JSONException {
        JSONArray feeds = new JSONArray();
        JSONArray sources = rss.getJSONArray("feeds");
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.getJSONObject(i);
            feeds.put(object("title", source.getString("title"),
                    "feedUrls", new JSONArray(Arrays.asList(BASE + "rss/" + source.getString("id") + ".xml")),
                    "tagName", source.optString("tagName"),
                    "cellAspectForPhone", source.optString("cellAspectForPhone", "b")));
        }
        return feeds;
    }

    /**
     * Makes each feed's RSS 2.0 XML and each audio item's WAV.
     */
    private void makeRssFiles() throws JSONException {
        JSONArray feeds = rss.getJSONArray("feeds");
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int f = 0; f < feeds.length(); f++) {
            JSONObject feed = feeds.getJSONObject(f);
            String tagName = feed.optString("tagName", "category");
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
            xml.append("<title>").append(escape(feed.getString("title"))).append("</title>\n");
            xml.append("<link>").append(BASE).append("web/rss/").append(feed.getString("id")).append(".html</link>\n");
            xml.append("<description>My Guitar Mag: ").append(escape(feed.getString("title"))).append("</description>\n");
            JSONArray items = feed.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String guid = item.getString("guid");
                boolean audio = "AUDIO".equalsIgnoreCase(item.optString("type"));
                xml.append("<item>\n");
                element(xml, "guid", guid);
                element(xml, "type", item.optString("type", "WEB"));
                element(xml, tagName, item.optString("category"));
                element(xml, "title", item.getString("title"));
                element(xml, "subtitle", item.optString("subtitle"));
                element(xml, "author", item.optString("author"));
                element(xml, "authorDescription", item.optString("authorDescription"));
                element(xml, "description", item.optString("text"));
                element(xml, "link", BASE + "web/rss/" + guid + ".html");
                if (item.optBoolean("paid")) {
                    element(xml, "link_free", BASE + "web/rss/" + guid + "_free.html");
                    element(xml, "link_paid", BASE + "web/rss/" + guid + "_paid.html");
                }
                element(xml, "commentsCount", String.valueOf(item.optInt("comments")));
                element(xml, "comments", BASE + "web/rss/" + guid + "_comments.html");
                element(xml, "accessPermission", item.optString("access", "FREE"));
                element(xml, "pubDate", rfc822.format(Date.from(Instant.parse(item.getString("pubDate")))));
                xml.append("<enclosure type=\"image/png\" url=\"").append(BASE).append("images/rss-").append(guid).append(".png\"/>\n");
                if (audio) {
                    int seconds = item.optInt("seconds", 3);
                    byte[] wav = KioskFiles.wav(seconds, 220 + 110 * (i % 3));
                    files.put("/audio/" + guid + ".wav", Reply.file(wav, "audio/wav"));
                    element(xml, "duration", String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
                    xml.append("<enclosure type=\"audio/wav\" length=\"").append(wav.length).append("\" url=\"")
                            .append(BASE).append("audio/").append(guid).append(".wav\"/>\n");
                }
                xml.append("</item>\n");
            }
            xml.append("</channel>\n</rss>\n");
            files.put("/rss/" + feed.getString("id") + ".xml",
                    new Reply(200, "application/rss+xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static void element(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
    }

    private JSONObject rssItem(String guid) throws JSONException {
        JSONArray feeds = rss.getJSONArray("feeds");
        for (int f = 0; f < feeds.length(); f++) {
            JSONArray items = feeds.getJSONObject(f).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (guid.equals(items.getJSONObject(i).getString("guid")))
                    return items.getJSONObject(i);
            }
        }
        return null;
    }

    // MARK: - Purchases

    /**
     * Restore: the products and subscriptions of purchases.json whose token and product id match
     * the sent history (inAppsHistory / subsHistory: JSON arrays of {productId, purchaseToken}).
     */
    private JSONObject restorePurchases(Map<String, String> parameters) {
        try {
            JSONArray products = new JSONArray();
            for (JSONObject purchase : matchingPurchases(parameters.get("inAppsHistory"), purchases.getJSONArray("inApps")))
                products.put(purchase.getString("productId"));
            JSONArray subscriptions = new JSONArray();
            for (JSONObject purchase : matchingPurchases(parameters.get("subsHistory"), purchases.getJSONArray("subscriptions")))
                subscriptions.put(object("productId", purchase.getString("productId"),
                        "orderId", purchase.getString("orderId"),
                        "startDate", purchase.getString("startDate"),
                        "endDate", purchase.getString("endDate"),
                        "autoRenewing", purchase.getBoolean("autoRenewing")));
            return object("products", products, "subscriptions", subscriptions);
        } catch (JSONException e) {
            return error(2, "Unreadable purchase history");
        }
    }

    private static List<JSONObject> matchingPurchases(String history, JSONArray known) throws JSONException {
        List<JSONObject> matches = new ArrayList<>();
        if (history == null || history.isEmpty())
            return matches;
        JSONArray sent = new JSONArray(history);
        for (int i = 0; i < sent.length(); i++) {
            JSONObject purchase = sent.getJSONObject(i);
            for (int j = 0; j < known.length(); j++) {
                JSONObject candidate = known.getJSONObject(j);
                if (candidate.getString("purchaseToken").equals(purchase.optString("purchaseToken"))
                        && candidate.getString("productId").equals(purchase.optString("productId")))
                    matches.add(candidate);
            }
        }
        return matches;
    }

    // MARK: - Accounts

    /**
     * editorSignIn (login, password): the user's EditorSubscription JSON (login, contentIds, every
     * period) and a welcome message; a service error for unknown credentials.
     */
    private JSONObject editorSignIn(Map<String, String> parameters) {
        try {
            JSONObject user = editorUser(parameters.get("login"), parameters.get("password"));
            if (user == null)
                return error(2, "Unknown login or wrong password.");
            return object("status", 0,
                    "message", "Welcome, " + user.getString("name"),
                    "editorSubscription", object("login", user.getString("login"),
                            "contentIds", user.getJSONArray("contentIds"),
                            "periods", user.getJSONArray("periods")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * corporateSignIn (login + password, or the profile the corporate web login handed back): the
     * account (login, kioskUserToken) and whether its session is protected; a service error
     * otherwise.
     */
    private JSONObject corporateSignIn(Map<String, String> parameters) {
        try {
            JSONObject user;
            String profile = parameters.get("profile");
            if (!isEmpty(profile)) {
                user = null;
                JSONArray corporateUsers = users.getJSONArray("corporateUsers");
                for (int i = 0; i < corporateUsers.length(); i++) {
                    if (profile.trim().equals(corporateUsers.getJSONObject(i).getString("profile")))
                        user = corporateUsers.getJSONObject(i);
                }
                if (user == null)
                    return error(2, "Unknown company profile.");
            } else {
                user = corporateUser(parameters.get("login"), parameters.get("password"));
                if (user == null)
                    return error(2, "Unknown login or wrong password.");
            }
            return object("status", 0,
                    "message", "Welcome, " + user.getString("company"),
                    "account", object("login", user.getString("login"), "kioskUserToken", user.getString("token")),
                    "sessionProtectionEnabled", user.optBoolean("sessionProtection"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The corporate user with that login (case ignored) and password, or null.
     */
    private JSONObject corporateUser(String login, String password) throws JSONException {
        return user("corporateUsers", login, password);
    }

    /**
     * The editor user with that login (case ignored) and password, or null.
     */
    private JSONObject editorUser(String login, String password) throws JSONException {
        return user("editorUsers", login, password);
    }

    private JSONObject user(String list, String login, String password) throws JSONException {
        if (login == null || password == null)
            return null;
        JSONArray candidates = users.getJSONArray(list);
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject user = candidates.getJSONObject(i);
            if (user.getString("login").equalsIgnoreCase(login.trim()) && user.getString("password").equals(password))
                return user;
        }
        return null;
    }

    private JSONObject corporateUserForToken(String login, String token) throws JSONException {
        if (login == null || token == null)
            return null;
        JSONArray corporateUsers = users.getJSONArray("corporateUsers");
        for (int i = 0; i < corporateUsers.length(); i++) {
            JSONObject user = corporateUsers.getJSONObject(i);
            if (user.getString("login").equalsIgnoreCase(login) && user.getString("token").equals(token))
                return user;
        }
        return null;
    }

    // MARK: - Ad

    /**
     * The FC interstitial of application.json "fcAd" when fcadId names it; a service error
     * otherwise.
     */
    private JSONObject fetchAd(Map<String, String> parameters) {
        try {
            JSONObject ad = application.getJSONObject("fcAd");
            String adId = ad.getString("id");
            if (!adId.equals(parameters.get("fcadId")))
                return error(404, "No ad " + parameters.get("fcadId"));
            return object("ad", object("type", ad.getString("type")),
                    "campaign", object("name", ad.getString("campaign"), "deliverContent", 1),
                    "media", object("enable", 1,
                            "duration", ad.getInt("durationSeconds"),
                            "modificationDate", ad.getString("modificationDate"),
                            "orientation", ad.getString("orientation"),
                            "portraitImageURL", BASE + "images/fcad-" + adId + "-portrait.png",
                            "landscapeImageURL", BASE + "images/fcad-" + adId + "-landscape.png",
                            "webLink", ad.getString("webLink")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // MARK: - Images and pages

    /**
     * A plain PNG whose colour comes from the name and whose size from words in it: "portrait",
     * "landscape", "banner", "background", "icon"; square otherwise.
     */
    private static byte[] image(String name) {
        int width = 320;
        int height = 320;
        if (name.contains("portrait")) {
            width = 360;
            height = 640;
        } else if (name.contains("landscape") || name.contains("background")) {
            width = 640;
            height = 360;
        } else if (name.contains("banner")) {
            width = 640;
            height = 200;
        } else if (name.contains("icon")) {
            width = 96;
            height = 96;
        }
        return KioskFiles.png(width, height, PALETTE[Math.floorMod(name.hashCode(), PALETTE.length)]);
    }

    private Reply webPage(String page, Map<String, String> parameters) {
        try {
            Matcher rssPage = Pattern.compile("rss/([^/_]+)(_free|_paid|_comments)?\\.html").matcher(page);
            if (rssPage.matches()) {
                JSONObject item = rssItem(rssPage.group(1));
                if (item != null)
                    return rssArticlePage(item, rssPage.group(2) == null ? "" : rssPage.group(2));
            }
            if (page.equals("corporate/login.html"))
                return corporateWebLogin(parameters);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String title = page.replaceAll("\\.html$", "").replaceAll("[/_-]+", " ").trim();
        return Reply.html("<html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1><p>My Guitar Mag: " + escape(title)
                + ".</p></body></html>");
    }

    /**
     * The corporate web login (parameters corporateWebLoginUrl / corporateWebLoginInterceptedUrl):
     * a form; right credentials redirect to the intercepted page with the account's profile.
     */
    private Reply corporateWebLogin(Map<String, String> parameters) throws JSONException {
        String login = parameters.get("login");
        String message = "";
        if (login != null) {
            JSONObject user = corporateUser(login, parameters.get("password"));
            if (user != null)
                return Reply.redirect(application.getJSONObject("parameters").getString("corporateWebLoginInterceptedUrl")
                        + "?profile=" + user.getString("profile"));
            message = "<p>Unknown login or wrong password.</p>";
        }
        return Reply.html("<html><head><meta charset=\"utf-8\"><title>Company access</title></head><body>"
                + "<h1>Company access</h1>" + message
                + "<form method=\"get\" action=\"" + BASE + "web/corporate/login.html\">"
                + "<p>Login <input name=\"login\"/></p><p>Password <input name=\"password\" type=\"password\"/></p>"
                + "<p><input type=\"submit\" value=\"Sign in\"/></p></form></body></html>");
    }

    /**
     * An RSS item's pages: the online article, its free version (the first sentence and a buy
     * link for the article's product), its paid version (the whole text, encrypted like the app's
     * files) and its comments.
     */
    private Reply rssArticlePage(JSONObject item, String kind) throws JSONException {
        String title = escape(item.getString("title"));
        String text = item.optString("text");
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(title)
                .append("</title></head><body><h1>").append(title).append("</h1>");
        switch (kind) {
            case "_free":
                html.append("<p>").append(escape(firstSentence(text))).append("</p>")
                        .append("<p><a href=\"mozzo://purchaseArticle||productId=").append(item.optString("productId"))
                        .append("||articleId=").append(item.getString("guid")).append("\">Buy this article</a></p>");
                break;
            case "_comments":
                html.append("<p>").append(item.optInt("comments")).append(" comments.</p>");
                break;
            default:
                html.append("<p>").append(escape(text)).append("</p>");
                break;
        }
        html.append("</body></html>");
        if ("_paid".equals(kind))
            return new Reply(200, "text/plain; charset=utf-8", encrypt(html.toString()).getBytes(StandardCharsets.UTF_8));
        return Reply.html(html.toString());
    }

    // MARK: - Helpers

    private static JSONObject object(Object... keysAndValues) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                jsonObject.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return jsonObject;
    }

    private static boolean contains(JSONArray array, String value) {
        if (array == null)
            return false;
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i)))
                return true;
        }
        return false;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static List<String> split(String commaSeparated) {
        List<String> values = new ArrayList<>();
        if (commaSeparated == null)
            return values;
        for (String value : commaSeparated.split(",")) {
            if (!value.trim().isEmpty())
                values.add(value.trim());
        }
        return values;
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int parseColour(String hex) {
        return Integer.parseInt(hex.replace("#", ""), 16) & 0xffffff;
    }

    private static int lighter(int colour) {
        int r = ((colour >> 16) & 0xff) + 255 >> 1;
        int g = ((colour >> 8) & 0xff) + 255 >> 1;
        int b = (colour & 0xff) + 255 >> 1;
        return (r << 16) | (g << 8) | b;
    }

    private static String firstSentence(String text) {
        String[] sentences = text.split("(?<=[.!?])\\s+", 2);
        return sentences[0];
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
