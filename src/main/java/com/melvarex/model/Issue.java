package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.billing.PurchaseItemType;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One issue (edition) of the magazine: its catalog data, its covers and the four downloadable
 * parts (the PDF document, the search indexes, the enrichment zip and the reflow zip).
 * <p>
 * {@code new Issue()} is the "nil" issue returned by failed lookups ({@link #isNil()}). Two issues
 * are equal when their content ids are equal, so a copy rebuilt from JSON matches the original in
 * lists and queues.
 * <p>
 * JSON form, read by {@link #fillObjectFromJSON(JSONObject)} and written back, unchanged, by
 * {@link #parseToJSON()}. It is one element of the kiosk's issue lists, of the cached issue list
 * {@code content_list}, of the download queue dump and of each issue folder's
 * {@code <contentId>.json}. Every key is the name of the field it fills; only "contentId" is
 * required, a missing string reads as null, a missing number as 0, a missing boolean as false and
 * a missing list as empty.
 * <pre>
 * { "contentId": "string (required; also the issue folder's name)",
 *   "issueName": "string", "idForPublisher": "string (publisher's code of the issue)",
 *   "publicationDate": "yyyy-MM-dd",
 *   "productId": "string (store product id)",
 *   "purchaseItemType": "MANAGED" | "SUBSCRIPTION" | "CONSUMABLE"   (missing or unknown: MANAGED),
 *   "previewDuration": int (seconds of free preview; 0 = no preview),
 *   "coverURL": "url", "coverHDURL": "url", "coverSpareURL": "url", "coverHDSpareURL": "url",
 *   "coverTimestamp": long (changes when the cover image changes),
 *   "issueTimestamp": long (changes when the issue data changes),
 *   "pdfName": "file name the PDF is stored under in the issue folder",
 *   "pdfOriginalFileName": "file name of pdfURL's last path segment",
 *   "pdfURL": "url", "pdfSpareURL": "url", "pdfSize": long (bytes),
 *   "pdfDecryptionKey": "string (the PDF's password, given to the reader)",
 *   "hasIndexes": bool, "indexesFileName": "name of indexesURL's last segment",
 *   "indexesURL": "url", "indexesSpareURL": "url", "indexesSize": long, "indexesTimestamp": long,
 *   "hasEnrichment": bool, "enrichmentFileName": "name of enrichmentURL's last segment (a zip)",
 *   "enrichmentURL": "url", "enrichmentSpareURL": "url", "enrichmentSize": long,
 *   "enrichmentTimestamp": long,
 *   "hasReflow": bool, "reflowFileName": "name of reflowURL's last segment (a zip)",
 *   "reflowURL": "url", "reflowSpareURL": "url", "reflowSize": long, "reflowTimestamp": long,
 *   "hasTableOfContents": bool, "tableOfContentsURL": "url of a JSON array of
 *   IssueTableOfContentsTheme", "tableOfContentsTimestamp": long,
 *   "extractPages": [int, ...] (1-based page numbers of the free extracts),
 *   "supplements": [ {Issue JSON}, ... ],
 *   "partsToDownload": ["DOCUMENT" | "INDEXES" | "ENRICHMENT" | "REFLOW" | "ALL", ...]
 *                      (written by the app for its download queue; the kiosk leaves it out) }
 * </pre>
 * The download writes each file as {@code <last URL segment>_tmp}, and the installer looks for
 * {@code <xxxFileName>_tmp}, so each file name must equal the last path segment of its URL (and of
 * its spare URL), and each size must be the file's real length in bytes.
 */
public class Issue implements JSONParcelable {

    /**
     * The parts of an issue a download can fetch. ALL stands for every part the issue has.
     */
    public enum PartToDownload {
        DOCUMENT,
        INDEXES,
        ENRICHMENT,
        REFLOW,
        ALL
    }

    private static final String CONTENT_ID = GenericConst.CONTENT_ID;
    private static final String ISSUE_NAME = "issueName";
    private static final String ID_FOR_PUBLISHER = "idForPublisher";
    private static final String PUBLICATION_DATE = "publicationDate";
    private static final String PRODUCT_ID = GenericConst.PRODUCT_ID;
    private static final String PURCHASE_ITEM_TYPE = "purchaseItemType";
    private static final String PREVIEW_DURATION = "previewDuration";
    private static final String COVER_URL = "coverURL";
    private static final String COVER_HD_URL = "coverHDURL";
    private static final String COVER_SPARE_URL = "coverSpareURL";
    private static final String COVER_HD_SPARE_URL = "coverHDSpareURL";
    private static final String COVER_TIMESTAMP = "coverTimestamp";
    private static final String ISSUE_TIMESTAMP = "issueTimestamp";
    private static final String PDF_NAME = "pdfName";
    private static final String PDF_ORIGINAL_FILE_NAME = "pdfOriginalFileName";
    private static final String PDF_URL = "pdfURL";
    private static final String PDF_SPARE_URL = "pdfSpareURL";
    private static final String PDF_SIZE = "pdfSize";
    private static final String PDF_DECRYPTION_KEY = "pdfDecryptionKey";
    private static final String HAS_INDEXES = "hasIndexes";
    private static final String INDEXES_FILE_NAME = "indexesFileName";
    private static final String INDEXES_URL = "indexesURL";
    private static final String INDEXES_SPARE_URL = "indexesSpareURL";
    private static final String INDEXES_SIZE = "indexesSize";
    private static final String INDEXES_TIMESTAMP = "indexesTimestamp";
    private static final String HAS_ENRICHMENT = "hasEnrichment";
    private static final String ENRICHMENT_FILE_NAME = "enrichmentFileName";
    private static final String ENRICHMENT_URL = "enrichmentURL";
    private static final String ENRICHMENT_SPARE_URL = "enrichmentSpareURL";
    private static final String ENRICHMENT_SIZE = "enrichmentSize";
    private static final String ENRICHMENT_TIMESTAMP = "enrichmentTimestamp";
    private static final String HAS_REFLOW = "hasReflow";
    private static final String REFLOW_FILE_NAME = "reflowFileName";
    private static final String REFLOW_URL = "reflowURL";
    private static final String REFLOW_SPARE_URL = "reflowSpareURL";
    private static final String REFLOW_SIZE = "reflowSize";
    private static final String REFLOW_TIMESTAMP = "reflowTimestamp";
    private static final String HAS_TABLE_OF_CONTENTS = "hasTableOfContents";
    private static final String TABLE_OF_CONTENTS_URL = "tableOfContentsURL";
    private static final String TABLE_OF_CONTENTS_TIMESTAMP = "tableOfContentsTimestamp";
    private static final String EXTRACT_PAGES = "extractPages";
    private static final String SUPPLEMENTS = "supplements";
    private static final String PARTS_TO_DOWNLOAD = "partsToDownload";

    // MARK: - Catalog data

    /**
     * Unique id of the issue; null for the nil issue.
     */
    public String contentId;
    public String issueName;
    public String idForPublisher;
    /**
     * Publication day, in GenericConst.SOURCE_DATE_FORMAT (yyyy-MM-dd).
     */
    public String publicationDate;
    public String productId;
    public PurchaseItemType purchaseItemType;
    /**
     * Changes on the kiosk whenever the issue data changes; zeroed to force a refresh.
     */
    public long issueTimestamp;

    // MARK: - Covers

    public String coverURL;
    public String coverHDURL;
    public String coverSpareURL;
    public String coverHDSpareURL;
    public long coverTimestamp;

    // MARK: - Document

    /**
     * Name of the installed PDF in the issue folder.
     */
    public String pdfName;
    /**
     * Name of the downloaded PDF (the last segment of pdfURL); its tmp file is "&lt;name&gt;_tmp".
     */
    public String pdfOriginalFileName;
    public String pdfURL;
    public String pdfSpareURL;
    public long pdfSize;
    /**
     * Password the PDF is protected with.
     */
    public String pdfDecryptionKey;

    // MARK: - Indexes

    public boolean hasIndexes;
    public String indexesFileName;
    public String indexesURL;
    public String indexesSpareURL;
    public long indexesSize;
    public long indexesTimestamp;

    // MARK: - Enrichment

    public boolean hasEnrichment;
    public String enrichmentFileName;
    public String enrichmentURL;
    public String enrichmentSpareURL;
    public long enrichmentSize;
    public long enrichmentTimestamp;

    // MARK: - Reflow

    public boolean hasReflow;
    public String reflowFileName;
    public String reflowURL;
    public String reflowSpareURL;
    public long reflowSize;
    public long reflowTimestamp;

    // MARK: - Table of contents

    public boolean hasTableOfContents;
    public String tableOfContentsURL;
    public long tableOfContentsTimestamp;

    private int previewDurationInSeconds;
    private final List<Integer> extractPagesList;
    private final List<Issue> supplementsList;
    private final Set<PartToDownload> partsToDownload;

    /**
     * Builds the nil issue; {@link #fillObjectFromJSON(JSONObject)} turns it into a real one.
     */
    public Issue() {
        purchaseItemType = PurchaseItemType.MANAGED;
        extractPagesList = new ArrayList<>();
        supplementsList = new ArrayList<>();
        partsToDownload = EnumSet.noneOf(PartToDownload.class);
    }

    /**
     * @return true for the nil issue, which has no content id
     */
    public boolean isNil() {
        return TextUtils.isEmpty(contentId);
    }

    /**
     * @return the issue's folder, {@code <AppParameters.ISSUE_FILES_PATH>/<contentId>}
     */
    public String getLocalStoragePath() {
        return AppParameters.ISSUE_FILES_PATH + File.separator + contentId;
    }

    /**
     * @return the free preview length in seconds, 0 when the issue has no preview
     */
    public int getPreviewDurationInSeconds() {
        return previewDurationInSeconds;
    }

    /**
     * @return the 1-based page numbers of the free extracts; never null
     */
    public List<Integer> getExtractPagesList() {
        return extractPagesList;
    }

    /**
     * @return the issue's supplements, themselves issues; never null
     */
    public List<Issue> getSupplementsList() {
        return supplementsList;
    }

    // MARK: - Download selection

    /**
     * Marks a part for the next download. Marks add up: DOCUMENT then ALL selects everything.
     */
    public void addPartToBeDownloaded(PartToDownload part) {
        partsToDownload.add(part);
    }

    /**
     * A part is downloaded when it was marked, directly or through ALL, and the issue has it: with
     * ALL, the indexes, enrichment and reflow parts count only when hasIndexes, hasEnrichment or
     * hasReflow is set. The document is always available.
     */
    public boolean isPartGoingToBeDownloaded(PartToDownload part) {
        if (!isPartAvailable(part)) {
            return false;
        }

        return partsToDownload.contains(part) || partsToDownload.contains(PartToDownload.ALL);
    }

    private boolean isPartAvailable(PartToDownload part) {
        switch (part) {
            case INDEXES:
                return hasIndexes;
            case ENRICHMENT:
                return hasEnrichment;
            case REFLOW:
                return hasReflow;
            default:
                return true;
        }
    }

    // MARK: - JSON

    /**
     * Fills every field from the issue JSON described in the class comment. Lists are emptied
     * first.
     *
     * @throws JSONException when "contentId" is missing, or a list holds a malformed element
     */
    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        contentId = jsonObject.getString(CONTENT_ID);
        issueName = readString(jsonObject, ISSUE_NAME);
        idForPublisher = readString(jsonObject, ID_FOR_PUBLISHER);
        publicationDate = readString(jsonObject, PUBLICATION_DATE);
        productId = readString(jsonObject, PRODUCT_ID);
        purchaseItemType = readPurchaseItemType(readString(jsonObject, PURCHASE_ITEM_TYPE));
        previewDurationInSeconds = jsonObject.optInt(PREVIEW_DURATION);
        issueTimestamp = jsonObject.optLong(ISSUE_TIMESTAMP);

        coverURL = readString(jsonObject, COVER_URL);
        coverHDURL = readString(jsonObject, COVER_HD_URL);
        coverSpareURL = readString(jsonObject, COVER_SPARE_URL);
        coverHDSpareURL = readString(jsonObject, COVER_HD_SPARE_URL);
        coverTimestamp = jsonObject.optLong(COVER_TIMESTAMP);

        pdfName = readString(jsonObject, PDF_NAME);
        pdfOriginalFileName = readString(jsonObject, PDF_ORIGINAL_FILE_NAME);
        pdfURL = readString(jsonObject, PDF_URL);
        pdfSpareURL = readString(jsonObject, PDF_SPARE_URL);
        pdfSize = jsonObject.optLong(PDF_SIZE);
        pdfDecryptionKey = readString(jsonObject, PDF_DECRYPTION_KEY);

        hasIndexes = jsonObject.optBoolean(HAS_INDEXES);
        indexesFileName = readString(jsonObject, INDEXES_FILE_NAME);
        indexesURL = readString(jsonObject, INDEXES_URL);
        indexesSpareURL = readString(jsonObject, INDEXES_SPARE_URL);
        indexesSize = jsonObject.optLong(INDEXES_SIZE);
        indexesTimestamp = jsonObject.optLong(INDEXES_TIMESTAMP);

        hasEnrichment = jsonObject.optBoolean(HAS_ENRICHMENT);
        enrichmentFileName = readString(jsonObject, ENRICHMENT_FILE_NAME);
        enrichmentURL = readString(jsonObject, ENRICHMENT_URL);
        enrichmentSpareURL = readString(jsonObject, ENRICHMENT_SPARE_URL);
        enrichmentSize = jsonObject.optLong(ENRICHMENT_SIZE);
        enrichmentTimestamp = jsonObject.optLong(ENRICHMENT_TIMESTAMP);

        hasReflow = jsonObject.optBoolean(HAS_REFLOW);
        reflowFileName = readString(jsonObject, REFLOW_FILE_NAME);
        reflowURL = readString(jsonObject, REFLOW_URL);
        reflowSpareURL = readString(jsonObject, REFLOW_SPARE_URL);
        reflowSize = jsonObject.optLong(REFLOW_SIZE);
        reflowTimestamp = jsonObject.optLong(REFLOW_TIMESTAMP);

        hasTableOfContents = jsonObject.optBoolean(HAS_TABLE_OF_CONTENTS);
        tableOfContentsURL = readString(jsonObject, TABLE_OF_CONTENTS_URL);
        tableOfContentsTimestamp = jsonObject.optLong(TABLE_OF_CONTENTS_TIMESTAMP);

        extractPagesList.clear();
        JSONArray extractPages = jsonObject.optJSONArray(EXTRACT_PAGES);
        if (extractPages != null) {
            for (int i = 0; i < extractPages.length(); i++) {
                extractPagesList.add(extractPages.getInt(i));
            }
        }

        supplementsList.clear();
        JSONArray supplements = jsonObject.optJSONArray(SUPPLEMENTS);
        if (supplements != null) {
            for (int i = 0; i < supplements.length(); i++) {
                Issue supplement = new Issue();
                supplement.fillObjectFromJSON(supplements.getJSONObject(i));
                supplementsList.add(supplement);
            }
        }

        partsToDownload.clear();
        JSONArray parts = jsonObject.optJSONArray(PARTS_TO_DOWNLOAD);
        if (parts != null) {
            for (int i = 0; i < parts.length(); i++) {
                try {
                    partsToDownload.add(PartToDownload.valueOf(parts.getString(i)));
                } catch (IllegalArgumentException exception) {
                    throw new JSONException("Unknown part to download: " + parts.getString(i));
                }
            }
        }
    }

    /**
     * @return the issue JSON described in the class comment; null fields are left out, and the
     * download selection is kept under "partsToDownload"
     */
    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(CONTENT_ID, contentId);
            jsonObject.put(ISSUE_NAME, issueName);
            jsonObject.put(ID_FOR_PUBLISHER, idForPublisher);
            jsonObject.put(PUBLICATION_DATE, publicationDate);
            jsonObject.put(PRODUCT_ID, productId);
            jsonObject.put(PURCHASE_ITEM_TYPE, purchaseItemType == null ? null : purchaseItemType.name());
            jsonObject.put(PREVIEW_DURATION, previewDurationInSeconds);
            jsonObject.put(ISSUE_TIMESTAMP, issueTimestamp);

            jsonObject.put(COVER_URL, coverURL);
            jsonObject.put(COVER_HD_URL, coverHDURL);
            jsonObject.put(COVER_SPARE_URL, coverSpareURL);
            jsonObject.put(COVER_HD_SPARE_URL, coverHDSpareURL);
            jsonObject.put(COVER_TIMESTAMP, coverTimestamp);

            jsonObject.put(PDF_NAME, pdfName);
            jsonObject.put(PDF_ORIGINAL_FILE_NAME, pdfOriginalFileName);
            jsonObject.put(PDF_URL, pdfURL);
            jsonObject.put(PDF_SPARE_URL, pdfSpareURL);
            jsonObject.put(PDF_SIZE, pdfSize);
            jsonObject.put(PDF_DECRYPTION_KEY, pdfDecryptionKey);

            jsonObject.put(HAS_INDEXES, hasIndexes);
            jsonObject.put(INDEXES_FILE_NAME, indexesFileName);
            jsonObject.put(INDEXES_URL, indexesURL);
            jsonObject.put(INDEXES_SPARE_URL, indexesSpareURL);
            jsonObject.put(INDEXES_SIZE, indexesSize);
            jsonObject.put(INDEXES_TIMESTAMP, indexesTimestamp);

            jsonObject.put(HAS_ENRICHMENT, hasEnrichment);
            jsonObject.put(ENRICHMENT_FILE_NAME, enrichmentFileName);
            jsonObject.put(ENRICHMENT_URL, enrichmentURL);
            jsonObject.put(ENRICHMENT_SPARE_URL, enrichmentSpareURL);
            jsonObject.put(ENRICHMENT_SIZE, enrichmentSize);
            jsonObject.put(ENRICHMENT_TIMESTAMP, enrichmentTimestamp);

            jsonObject.put(HAS_REFLOW, hasReflow);
            jsonObject.put(REFLOW_FILE_NAME, reflowFileName);
            jsonObject.put(REFLOW_URL, reflowURL);
            jsonObject.put(REFLOW_SPARE_URL, reflowSpareURL);
            jsonObject.put(REFLOW_SIZE, reflowSize);
            jsonObject.put(REFLOW_TIMESTAMP, reflowTimestamp);

            jsonObject.put(HAS_TABLE_OF_CONTENTS, hasTableOfContents);
            jsonObject.put(TABLE_OF_CONTENTS_URL, tableOfContentsURL);
            jsonObject.put(TABLE_OF_CONTENTS_TIMESTAMP, tableOfContentsTimestamp);

            JSONArray extractPages = new JSONArray();
            for (Integer page : extractPagesList) {
                extractPages.put(page.intValue());
            }
            jsonObject.put(EXTRACT_PAGES, extractPages);

            JSONArray supplements = new JSONArray();
            for (Issue supplement : supplementsList) {
                supplements.put(supplement.parseToJSON());
            }
            jsonObject.put(SUPPLEMENTS, supplements);

            JSONArray parts = new JSONArray();
            for (PartToDownload part : partsToDownload) {
                parts.put(part.name());
            }
            jsonObject.put(PARTS_TO_DOWNLOAD, parts);
        } catch (JSONException exception) {
            // put only throws for a null key or a non-finite number, which no field holds.
            exception.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * A missing key or a JSON null gives null, so a null field written out (left out) reads back
     * as null.
     */
    private static String readString(JSONObject jsonObject, String key) {
        return jsonObject.isNull(key) ? null : jsonObject.optString(key);
    }

    private static PurchaseItemType readPurchaseItemType(String name) {
        if (name != null) {
            for (PurchaseItemType type : PurchaseItemType.values()) {
                if (type.name().equals(name.toUpperCase(Locale.US))) {
                    return type;
                }
            }
        }
        return PurchaseItemType.MANAGED;
    }

    // MARK: - Identity

    /**
     * Issues are the same issue when their content ids are equal (two nil issues are equal).
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Issue)) {
            return false;
        }
        return TextUtils.equals(contentId, ((Issue) other).contentId);
    }

    @Override
    public int hashCode() {
        return contentId == null ? 0 : contentId.hashCode();
    }
}
