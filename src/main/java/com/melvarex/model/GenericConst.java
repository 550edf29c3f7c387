/*
 * Holds only static constants shared across the app: keys for extras, parameters and stored
 * values, intent action and category names, fragment tags, date and time patterns, billing and
 * purchase codes, two ratios, and the server address. It has no methods and no mutable state, and
 * every member is static final. The one derived value is FETCH_APPLICATION_DATA_URL, which joins
 * the server base chosen near the end of the file with an endpoint name.
 */
package com.melvarex.model;

/**
 * Regroupe les constantes utilisées dans l'application
 */
public class GenericConst {

    public static final String APP_ID_PARAM = "appId";
    public static final String REGISTRATION_ID_PARAM = "regId";

    public static final String SOFTWARE_VERSION_NUMBER = "5.4.4";

    /**
     * SERVER_NAME is declared further down, but this qualified reference is legal in Java. Because
     * prod and SERVER_NAME are both String constants built from constant expressions, this
     * concatenation is a compile-time constant. The prod value ends in a slash, so the endpoint
     * name is appended with no extra separator.
     */
    public static final String FETCH_APPLICATION_DATA_URL = GenericConst.SERVER_NAME + "fetchApplicationData";

    public static final String TERMS_FRAGMENT_TAG = "terms_fragment";
    /**
     * Action and category strings are fully qualified under the app's package name, so they stay
     * distinct from other apps' actions. Each must match exactly wherever an intent is built and
     * wherever it is matched.
     */
    public static final String ACTION_STOP_DOWNLOAD = "com.melvarex.myguitarmag.action.STOP_DOWNLOAD";
    public static final String ACTION_RESUME_DOWNLOAD = "com.melvarex.myguitarmag.action.RESUME_DOWNLOAD";
    public static final String ACTION_CANCEL_DOWNLOAD = "com.melvarex.myguitarmag.action.CANCEL_DOWNLOAD";
    public static final String ACTION_START_DOWNLOAD = "com.melvarex.myguitarmag.action.START_DOWNLOAD";
    public static final String ACTION_READ = "com.melvarex.myguitarmag.action.READ";
    public static final String CATEGORY_DOWNLOAD = "com.melvarex.myguitarmag.category.DOWNLOAD";
    public static final String CATEGORY_PODCAST = "com.melvarex.myguitarmag.category.PODCAST";
    public static final String PLAY_MODE = "PLAY_MODE";
    public static final String LOCALE = "locale";
    /**
     * A plain int code kept alongside the string keys; the other billing codes sit further down at
     * BILLING_ERROR_DEFAULT and BILLING_ERROR_ALREADY_OWNED.
     */
    public static final int BILLING_NETWORK_ERROR = 11;
    public static final String SPLASH_SCREEN_LOGO_URL_PREF_NAME = "splash_logo_url";
    public static final String SPLASH_SCREEN_BACKGROUND_URL_PREF_NAME = "splash_bk_url";
    public static final String SPLASH_SCREEN_SIGNATURE_LOGO_URL_PREF_NAME = "splash_signature_logo_url";
    public static final String PASSWORD = "password";
    public static final String LOGIN = "login";
    public static final String VERSION = "version";
    public static final String USER_MESSAGE_FRAGMENT_TAG = "user_message_fragment";
    /**
     * Key values here mix upper-case and camelCase text. What matters is that the writer and the
     * reader use the same constant. Changing a value means anything already saved or sent under
     * the old string is no longer found.
     */
    public static final String ISSUE_DIR_PATH = "ISSUE_DIR_PATH";
    public static final String PDF_DECRYPTION_KEY = "PDF_DECRYPTION_KEY";
    public static final String CONTENTS_TS = "contentTs";
    public static final String CONTENT_IDS = "contentIds";
    public static final String RUBRIC_ID = "rubricId";
    public static final String RUBRIC_IDS = "rubricIds";
    public static final String USER_FEEDBACK_FRAGMENT_TAG = "user_feedback_fragment";
    public static final String BUY_POPUP_FRAGMENT_TAG = "buy_popup_fragment";
    public static final String SETTINGS_FRAGMENT_TAG = "settings_fragment";
    public static final String CONTENT_ID = "contentId";
    public static final String CONTENT_DATE = "CONTENT_DATE";
    public static final String CURRENT_TS = "currentTs";
    public static final String DEBUG_ENVIRONMENT = "DEBUG";
    public static final String ID_FOR_PUBLISHER = "ID_FOR_PUBLISHER";
    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
    public static final String ENRICHMENT_FOLDER = "enrichment";
    public static final String FILE_URL = "fileUrl";
    public static final String PROTECTION_ALGORITHM = "protectionAlgorithm";
    public static final String ANDROID = "ANDROID";
    public static final String OS = "os";
    public static final String CURRENT_PAGE = "CURRENT_PAGE";
    public static final String VISIBLE = "visible";
    /**
     * The fully qualified class name is kept as a String rather than a class literal, so this file
     * compiles without that class on the classpath.
     */
    public static final String ACPM_TAGGER_CLASS_NAME = "fr.acpm.mesure.library.android.Tagger";
    public static final String ISSUE_PRICE = "ISSUE_PRICE";
    public static final String DOCUMENT_NAME = "DOCUMENT_NAME";
    public static final String ARTICLE_ID = "articleId";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String SCREEN_RESOLUTION = "screenResolution";
    public static final String HAS_INDEXES = "HAS_INDEXES";
    public static final String HAS_REFLOW = "HAS_REFLOW";
    /**
     * These file and folder names carry no path separator, so callers must join them to a parent
     * directory themselves.
     */
    public static final String INDEXES_FILE_NAME = "indexes.idx";
    public static final String REFLOW_FOLDER = "reflow";
    public static final String INTENT_CATEGORY = "intent_category";
    public static final String TOKEN = "token";
    public static final String KIOSK_USER_TOKEN = "kioskUserToken";
    public static final String ISSUE_TABLE_OF_CONTENTS_FRAGMENT_TAG = "table_of_contents";
    public static final String HAS_TABLE_OF_CONTENTS = "HAS_TABLE_OF_CONTENTS";
    public static final String XML_FILES = "xmlFiles";
    public static final String EDITOR_SUBSCRIPTION_FRAGMENT_TAG = "editor_subscription_fragment";
    public static final String PROFILES = "profiles";
    public static final String ISSUES = "issues";
    public static final String TITLE = "title";
    public static final String SUB_TITLE = "sub_title";
    public static final String ISSUE_ROOT_DIR = "ISSUE_ROOT_DIR";
    /**
     * Fragment tags are all distinct strings. Two tags with the same value could not be told apart
     * when a fragment is looked up by tag.
     */
    public static final String DOWNLOAD_FRAGMENT_TAG = "download_fragment";
    public static final String PERSISTENT_DIALOG_TAG = "persistent_dialog_tag";
    public static final String STORE_SUBSCRIPTION_FRAGMENT_TAG = "store_subscription_fragment";
    /**
     * As date patterns, mm is minutes and ss is seconds, so mm:ss shows 75 seconds as 01:15.
     * Minutes wrap at 60, which is why an hour or more needs the HH:mm:ss form, where HH runs 00
     * to 23.
     */
    public static final String TIME_FORMAT_IN_MINUTES = "mm:ss";
    public static final String TIME_FORMAT_IN_HOURS = "HH:mm:ss";
    public static final String FULLSCREEN_FRAGMENT_TITLE = "fullscreen_fragment";
    public static final String PAGED_SEARCH_KEYWORDS = "PAGED_SEARCH_KEYWORDS";
    public static final String PAGED_SEARCH_LOOKUP_PAGES = "PAGED_SEARCH_LOOKUP_PAGES";
    /**
     * These are names under which values are stored. Renaming the string, not just the constant,
     * leaves earlier stored values behind under the old name.
     */
    public static final String ISSUE_READ_COUNT_PREF_NAME = "issue_read_count";
    public static final String VERSION_CODE_PREF_NAME = "version_code";
    public static final String LAST_ISSUE_READ_TIMESTAMP_PREF_NAME = "last_issue_read_timestamp";
    public static final String USER_FEEDBACK_SENT_PREF_NAME = "user_feedback_sent";
    public static final String BOOKMARKS_FRAGMENT_TAG = "bookmarks_fragment";
    public static final String MC_SEARCH_FRAGMENT_TAG = "mc_search_web_fragment";
    public static final String ACTION_RVF_SEARCH = "rvfSearch";
    public static final String ACTION_MCI_SEARCH = "mciSearch";
    public static final String SEARCH_ID = "searchId";
    public static final String ACTION_MAIL_TO = "to";
    public static final String SEARCH_DETAIL_FRAGMENT_TAG = "search_detail_fragment";
    public static final String SEARCH_OPTIONS_FRAGMENT_TAG = "search_options_fragment";
    public static final String WEB_FRAGMENT_TAG = "web_fragment";
    public static final String READER_SEARCH_LIST_FRAGMENT_TAG = "reader_search_list_fragment";
    /**
     * In this pattern, kk is the hour from 1 to 24 rather than 0 to 23, so midnight formats as 24.
     * Z is a numeric zone offset such as +0100.
     */
    public static final String RSS_DATE_FORMAT_1 = "EEE, dd MMM yyyy kk:mm:ss Z";
    public static final String RSS_DATE_FORMAT_2 = "yyyy-MM-dd'T'HH:mm:ss+SS:SS";
    public static final String READING_DIRECTION = "READING_DIRECTION";
    public static final String START_PAGE = "START_PAGE";
    public static final String IN_APP_PRODUCTS = "products";
    public static final String IN_APP_HISTORY = "inAppsHistory";
    public static final String SUBSCRIPTIONS = "subscriptions";
    public static final String SUBS_HISTORY = "subsHistory";
    public static final String EXTRA_MESSAGE = "message";
    public static final String PRODUCT_ID = "productId";
    public static final String ORDER_ID = "orderId";
    public static final String PURCHASE_TOKEN = "purchaseToken";
    public static final String PRODUCT_TYPE = "productType";
    /**
     * The purchase type codes reuse small integers that also appear among the billing error codes
     * (1 is both PURCHASE_TYPE_IN_APP and BILLING_ERROR_DEFAULT). Keep each group compared only
     * against its own kind of value.
     */
    public static final int PURCHASE_TYPE_IN_APP = 1;
    public static final int PURCHASE_TYPE_SUBSCRIPTION = 2;
    public static final String AUTO_RENEWING = "autoRenewing";
    public static final String SUPPORT_FRAGMENT_TAG = "support_fragment";
    public static final String PERIODICITY = "periodicity";
    public static final String KEYWORDS = "keywords";
    public static final String FILTERED_KEYWORDS = "filteredKeywords";
    /**
     * Upper-case MM is the month and lower-case mm would be minutes, so this pattern yields a
     * four-digit year, two-digit month and two-digit day joined by hyphens.
     */
    public static final String SOURCE_DATE_FORMAT = "yyyy-MM-dd";

    public static final String EXTRACTS_FRAGMENT_TAG = "extracts_fragment";
    public static final String EXTRACT_POSITION = "extract_position";
    public static final String EXTRACTS_LIST = "extracts_list";
    public static final String ABOUT_FRAGMENT_TAG = "about_fragment";
    public static final String SYSTEM_PREFS = "system_prefs";
    public static final String READER_BOOKMARKS_FRAGMENT_TAG = "reader_bookmarks_fragment";
    public static final String WORK_FRAGMENT_TAG = "work_fragment";
    public static final String CORPORATE_CONNECTION_FRAGMENT_TAG = "corporate_connection_fragment";
    public static final String CORPORATE_PROFILE = "profile";
    public static final String READER_MENU_FRAGMENT_TAG = "reader_menu_fragment";
    public static final String AUDIO_MEDIA_URL = "audio_url";
    public static final String MEDIA_IMAGE_URL = "image_url";
    public static final String MEDIA_PROGRESS = "media_progress";
    public static final String AUDIO_SPEED = "audio_speed";
    public static final String MEDIA_POSITION = "media_position";
    public static final String MEDIA_LENGTH = "media_length";
    public static final String MEDIA_STATUS = "status";
    public static final String REFLOW_GALLERY_URL = "http://melvarex.fake.launchgallery";
    public static final String REFLOW_GALLERY_FRAGMENT_TAG = "reflow_gallery_fragment";
    public static final String REFLOW_LAST_SELECTED_PAGE = "LAST_SELECTED_PAGE";
    public static final String REFLOW_ZOOM_FACTOR = "reflow_zoom_factor";
    public static final String PODCAST_FRAGMENT_TAG = "podcast_fragment";
    /**
     * The audio player actions use a separate audioplayer segment instead of the action segment
     * used above. Any filter must list these exact strings.
     */
    public static final String ACTION_PLAY_NEW_AUDIO = "com.melvarex.myguitarmag.audioplayer.PLAY_NEW_AUDIO";
    public static final String ACTION_AUDIO_PLAY = "com.melvarex.myguitarmag.audioplayer.ACTION_PLAY";
    public static final String ACTION_AUDIO_PAUSE = "com.melvarex.myguitarmag.audioplayer.ACTION_PAUSE";
    public static final String ACTION_AUDIO_STOP = "com.melvarex.myguitarmag.audioplayer.ACTION_STOP";
    public static final String ACTION_AUDIO_REWIND = "com.melvarex.myguitarmag.audioplayer.ACTION_REWIND";
    public static final String ACTION_AUDIO_FORWARD = "com.melvarex.myguitarmag.audioplayer.ACTION_FORWARD";
    public static final String ACTION_AUDIO_SET_SPEED = "com.melvarex.myguitarmag.audioplayer.ACTION_SET_SPEED";
    public static final String ACTION_AUDIO_SET_PROGRESS = "com.melvarex.myguitarmag.audioplayer.ACTION_SET_PROGRESS";
    public static final String SORT_BY = "sortBy";
    /**
     * Sort values are lower-case while the search mode values below are upper-case. The case of
     * each must be kept as written wherever the values are compared or sent.
     */
    public static final String SORT_BY_PERTINENCE = "pertinence";
    public static final String SORT_BY_DATE = "date";
    public static final String SEARCH_MODE_EQUAL = "EQUAL";
    public static final String SEARCH_MODE_AND = "AND";
    public static final String SEARCH_MODE_OR = "OR";
    public static final String SEARCH_MODE = "searchMode";
    public static final String RUBRICS = "rubrics";
    public static final int BILLING_ERROR_DEFAULT = 1;
    public static final int BILLING_ERROR_ALREADY_OWNED = 7;
    /**
     * The prefix is eight characters including both slashes, so the text that follows it starts at
     * index 8 of a matching string.
     */
    public static final String ACTION_PREFIX = "mozzo://";
    public static final String ACTION_PARAM_PROTECTION_NAME = "protection_algorithm";
    public static final String ACTION_PARAM_STORE_URL = "action_store_url";
    public static final String ACTION_PARAM_URL = "action_url";
    public static final String ACTION_PARAM_IDENTIFIER = "action_identifier";
    public static final int ISSUES_COUNT_ON_RUBRIC_PREVIEW = 12;
    public static final String CONTEXT = "context";
    /**
     * Holds the same string as EXTRA_MESSAGE, so the two constants name one key, not two, and
     * writing both into the same map makes one overwrite the other.
     */
    public static final String MESSAGE = "message";
    public static final String OFFSET = "offset";
    public static final String COMPILATION_TYPE = "compilationType";
    public static final String READER_SEARCH_ENABLED = "SEARCH_ENABLED";
    public static final String READER_RAILWAY_FRAGMENT_TAG = "reader_railway_fragment";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String RANDOM = "random";
    public static final String READER_TABLE_OF_CONTENTS_FRAGMENT_TAG = "reader_table_of_contents_fragment";
    public static final String ITEM_ID = "itemId";
    public static final double ISO_A4_RATIO = 1.3556701;
    public static final String READER_MODE = "readerMode";
    /**
     * This is (1 + √5) / 2 given to ten decimal places.
     */
    public static final double GOLDEN_RATIO = 1.6180339887;
    /**
     * Each periodicity code is a unit letter followed by a count: d7 is seven days, and m1, m3 and
     * m6 are one, three and six months, and y1 is one year.
     */
    public static final String PERIODICITY_ONE_WEEK = "d7";
    public static final String PERIODICITY_ONE_MONTH = "m1";
    public static final String PERIODICITY_THREE_MONTHS = "m3";
    public static final String PERIODICITY_SIX_MONTHS = "m6";
    public static final String PERIODICITY_ONE_YEAR = "y1";

    // Constantes usuels
    public static final String UUID = "uuId";
    public static final String ERROR_MESSAGE = "errorMessage";
    // Server
    private static final String prod = "https://kiosk.example/api54/";

    private static final String preprod = "https://preprod-kiosk.example/api54/";

    /**
     * This single initializer picks which private base address the app talks to. Since the result
     * is a compile-time constant, FETCH_APPLICATION_DATA_URL is copied into every class that reads
     * it. Those classes must be recompiled for a change here to reach them.
     */
    private static final String SERVER_NAME = prod;
    public static final String ERROR_CODE = "errorCode";
}
