package com.melvarex.myguitarmag;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.PlusSectionLink;
import com.melvarex.model.ProtectedUrl;
import com.melvarex.model.RssFeed;
import com.melvarex.model.StoreSubscription;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Application class to initialize Model components
 */
public class GenericMagDataHolder extends MultiDexApplication {

    private static GenericMagDataHolder genericMagDataHolder;
    /**
     * Only ever set to true; nothing here resets it.
     */
    private boolean appStartupCompleted;

    //volley library request queue
    private RequestQueue requestQueue;

    private String issueFilePath;

    //front-end data
    private Map<String, Issue> issuesMap;
    private List<IssueRubric> issueRubricsList;
    private List<OverviewEntry> overviewEntries;

    private List<PlusSectionLink> plusSectionLinkList;

    private List<RssFeed> rssFeedList;
    private List<ProtectedUrl> protectedUrlList;
    private List<StoreSubscription> storeSubscriptionsList;
    private File rootDirectory;

    /**
     * onCreate stores the instance the framework creates, so once it has run this returns that
     * instance rather than building one here.
     */
    public static synchronized GenericMagDataHolder getSharedInstance() {
        if (genericMagDataHolder == null)
        {
            genericMagDataHolder = new GenericMagDataHolder();
        }
        return genericMagDataHolder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //initializing Flurry tracking here
        new FlurryAgent.Builder()
                .withCaptureUncaughtExceptions(true)
                .withLogEnabled(false)
                .build(this, "YOUR_FLURRY_API_KEY");
        // The tagger is looked up by name, so the app starts without it; if the class or its
        // init(Context) method is absent, the listed exceptions are only printed and startup
        // continues.
        initACPMTaggerIfAvailable();

        // Assigned before the model setup, so anything reached from it that calls
        // getSharedInstance gets this instance instead of creating a new one.
        genericMagDataHolder = this;
        initGenericMagModel();
    }

    private void initACPMTaggerIfAvailable() {
        try {
            Class tagger = Class.forName("fr.acpm.mesure.library.android.Tagger");
            Method initMethod = tagger.getMethod("init", Context.class);
            initMethod.invoke(null, this);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes the data-structures of the model
     */
    private void initGenericMagModel() {

        // If the asset cannot be opened or parsed, the error is reported and the properties stay
        // empty, so APP_ID becomes null.
        Properties properties = new Properties();
        InputStream inputStream;
        try {
            inputStream = getAssets().open("generic_properties.xml");

            properties.loadFromXML(inputStream);
            inputStream.close();
        } catch (IOException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }

        AppParameters.APP_ID = properties.getProperty("AppID");
        setupFilePaths();

        storeSubscriptionsList = new ArrayList<>();
        issueRubricsList = new ArrayList<>();
        overviewEntries = new ArrayList<>();
        plusSectionLinkList = new ArrayList<>();

        rssFeedList = new ArrayList<>();
        protectedUrlList = new ArrayList<>();
        issuesMap = new HashMap<>();
    }

    /**
     * Sets the desired values to the paths
     * Depending on the User preference for external storage check, the paths might be changed
     */
    public void setupFilePaths() {

        // Resolved first because every path below is built from it; a root of "/x" gives
        // "/x/issues", "/x/rss" and "/x/contents".
        rootDirectory = resolveFileRootDirectory();

        //set issue magaziness folder
        issueFilePath = rootDirectory.getAbsolutePath() + "/issues";
        //set RssFeeds magaziness folder
        AppParameters.RSS_FILES_PATH =  rootDirectory.getAbsolutePath() + "/rss";
        //set TableOfContents magaziness folder
        AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH = rootDirectory.getAbsolutePath() + "/contents";


        /*
        	Cached Files Directory Path
         */
        // The app's own cache directory stands in while shared storage is unavailable.
        File cacheDirectory = getExternalCacheDir();
        AppParameters.CACHE_FILES_PATH = (cacheDirectory != null ? cacheDirectory : getCacheDir()).getAbsolutePath();
        // The image and offline folders sit under this cache directory whatever the storage
        // preference is.
        AppParameters.IMG_FILES_PATH = AppParameters.CACHE_FILES_PATH + "/img";
        AppParameters.OFFLINE_FILES_PATH = AppParameters.CACHE_FILES_PATH + "/offline";
    }

    /**
     * Resolves and returns the correct Magazine Root Directory for storing Issues.
     * Based on User Preference check for External Storage
     *
     * @return File object of the directory
     */
    private File resolveFileRootDirectory() {
        // Without a stored preference this is false, so the built-in storage is chosen.
        boolean useExternalStorage = PreferenceManager.getDefaultSharedPreferences(this).
                getBoolean(getString(R.string.external_storage_key_name), false);

        List<File> rootDirList = this.getAllRootDirectories();
        // A single directory is used whatever the preference says.
        if(rootDirList.size() == 1) {
            return rootDirList.get(0);
        } else if(rootDirList.size() > 1) {
            // The first match wins: a path containing "emulated" counts as built-in storage and
            // any other path as removable storage.
            for(File dir : rootDirList) {
                if(!useExternalStorage && dir.getAbsolutePath().contains("emulated")) {
                    return dir;
                }
                if(useExternalStorage && !dir.getAbsolutePath().contains("emulated")) {
                    return dir;
                }
            }
        }

        // Reached when no directory is listed or none matches the preference; internal app storage
        // is used then.
        return getFilesDir();
    }

    /**
     * Returns a {@link java.util.List} of {@link File} objects containing the available
     * root directories for storage
     */
    public List<File> getAllRootDirectories() {
        // The data directory path is passed as the subdirectory type, so each returned folder ends
        // with that path; if nothing comes back, the plain per-volume folders are requested.
        File[] files = this.getExternalFilesDirs(Environment.getDataDirectory().getAbsolutePath());
        if (files == null || files.length == 0) {
            files = this.getExternalFilesDirs(null);
        }
        // Never returns null; the caller gets a new mutable list.
        if (files == null) {
            return new ArrayList<>();
        } else {
            List<File> rootDirectories = new ArrayList<>(Arrays.asList(files));
            // A volume that is not available is listed as null and left out.
            rootDirectories.removeAll(Collections.singleton(null));
            return rootDirectories;
        }
    }

    public File getActiveRootDirectory() {
        return this.rootDirectory;
    }

    /**
     * The superclass call must stay, since MultiDexApplication sets up multidex in
     * attachBaseContext.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /*
        Application data access methods
     */

    /**
     * Access the Volley library request queue
     *
     * @return the default {@link RequestQueue} object of the application
     */
    public RequestQueue getVolleyRequestQueue() {
        //if the request queue is null, initialize it
        if (requestQueue == null) {
            // Created on first use; after cleanupResources sets it to null, the next call builds a
            // fresh queue.
            requestQueue = Volley.newRequestQueue(this, new HurlStack());
        }

        return requestQueue;
    }

    public String getIssueFilePath() {
        return issueFilePath;
    }

    public boolean isAppStartupCompleted() {
        return appStartupCompleted;
    }

    public void setAppStartupCompleted() {
        this.appStartupCompleted = true;
    }

    public void saveCurrentVersionNumberToPref() {
        getApplicationContext().getSharedPreferences("system_prefs", Context.MODE_PRIVATE)
                .edit().putString("version_code", BuildConfig.VERSION_NAME).apply();
    }

    /**
     * True when no version was saved (empty default) or a different one was, until
     * saveCurrentVersionNumberToPref is called.
     */
    public boolean isFirstRunForCurrentVersionNumber() {
        String prevVersion = getApplicationContext().getSharedPreferences("system_prefs", Context.MODE_PRIVATE)
                .getString("version_code", "");
        return !TextUtils.equals(BuildConfig.VERSION_NAME, prevVersion);

    }

    public void clearStoreSubscriptionsList() {
        if (!storeSubscriptionsList.isEmpty()) {
            storeSubscriptionsList.clear();
        }

    }

    /**
     * Adds a new StoreSubscription to the list of {@link StoreSubscription} objects
     *
     * @param subscription
     */
    public void addStoreSubscription(StoreSubscription subscription) {
        storeSubscriptionsList.add(subscription);
    }

    /**
     * Retrieves the linked List of subscriptions for the current Magazine
     *
     * @return the {@link List} object containing {@link StoreSubscription} entries
     */
    public List<StoreSubscription> getStoreSubscriptionsList() {
        // Returns the backing list itself, so changes made by the caller change the model.
        return storeSubscriptionsList;
    }

    public void clearOverviewEntries() {
        if (!overviewEntries.isEmpty()) {
            overviewEntries.clear();
        }
    }

    /**
     * Adds a new OverviewEntry to the currently loaded dataset
     *
     * @param entry the entry to add
     */
    public void addOverviewEntry(OverviewEntry entry) {
        // Duplicates are detected through OverviewEntry equality and silently skipped.
        if (!overviewEntries.contains(entry)) overviewEntries.add(entry);

    }

    public List<OverviewEntry> getOverviewEntries() {
        return overviewEntries;
    }

    public void clearIssueRubrics() {
        if (!issueRubricsList.isEmpty()) {
            issueRubricsList.clear();
        }
    }

    /**
     * Adds a new IssueRubric entry to the current rubrics catalog.
     * A rubric already present in the catalog is not added again
     *
     * @param issueRubric
     */
    public void addIssueRubric(IssueRubric issueRubric) {
        if (!issueRubricsList.contains(issueRubric))
            issueRubricsList.add(issueRubric);
    }

    /**
     * Retrieves and returns the current list of {@link IssueRubric} objects
     *
     * @return the rubrics catalog list
     */
    public List<IssueRubric> getIssueRubrics() {
        return issueRubricsList;
    }

    /**
     * Loop through the list of overview entries, returning an OverviewEntry object if the
     * _identifier_ parameter is found to match a field of one of the member objects.
     *
     * @param entryId the identifier of the entry to search for
     * @return the found OverviewEntry object, otherwise and empty OverviewEntry object
     */
    public OverviewEntry getOverviewEntryById(String entryId) {
        for (OverviewEntry entry : overviewEntries) {
            if (TextUtils.equals(entry.identifier, entryId))
                return entry;
        }

        // Never returns null; a miss gives a new ALaUneEntry.
        return new ALaUneEntry();
    }

    /**
     * Locate the desired rubric based on the rubricId string
     *
     * @param rubricId the id of the rubric to look for
     * @return the found {@link IssueRubric} object, otherwise and empty object
     */
    public IssueRubric getRubricById(String rubricId) {
        for (IssueRubric rubric : issueRubricsList) {
            if (TextUtils.equals(rubric.getRubricId(), rubricId)) {
                return rubric;
            }
        }
        // A miss gives a new rubric with an empty id, never null.
        return new IssueRubric("");
    }

    /**
     * Add a new issue to the currently loaded set
     *
     * @param issue the new issue to add
     */
    public void addIssue(Issue issue) {
        // Keyed by contentId, so a later issue with the same id replaces the earlier one.
        issuesMap.put(issue.contentId, issue);
    }

    /**
     * Fetches and returns the current list of loaded Issue objects
     *
     * @return the list of loaded Issues, otherwise and empty list is returned
     */
    public List<Issue> getLoadedIssuesList() {
        // A copy in HashMap order, which is unspecified; changing it does not change the map.
        return new ArrayList<>(issuesMap.values());
    }

    /**
     * Fetch an {@link Issue} object on the basis of the received contentId string
     *
     * @param contentId
     * @return the located Issue object or an empty one if there was no match
     */
    public Issue getIssueByContentId(String contentId) {

        // Top-level issues are matched by key first; supplements are not keys, so they are found
        // only by scanning each issue's supplements.
        Issue mainIssue = issuesMap.get(contentId);
        if(mainIssue != null) {
            return mainIssue;
        }

        for(Map.Entry<String, Issue> entry : issuesMap.entrySet()) {

            Issue issue = entry.getValue();
            if(!issue.getSupplementsList().isEmpty()) {
                for (Issue entryIssue : issue.getSupplementsList()) {
                    if (TextUtils.equals(entryIssue.contentId, contentId)) {
                        return entryIssue;
                    }
                }
            }
        }

        // A miss gives a new Issue, never null.
        return new Issue();
    }

    /**
     * Locate and remove the desired Issue based on the received contentId string
     *
     * @param contentId
     */
    public void removeIssueByContentId(String contentId) {

        // Only top-level issues are removed; a supplement's contentId matches no key and nothing
        // changes.
        issuesMap.remove(contentId);
    }

    /**
     * Checks if the received id is found in the contents of other available rubrics
     *
     * @param contentId
     * @return the relative IssueRubric object, otherwise and empty object
     */
    public IssueRubric getRubricForContentId(String contentId) {

        // The value is matched against each rubric's related content ids; the first rubric
        // containing it wins.
        for (IssueRubric rubric : getIssueRubrics()) {
            if (rubric.getRelatedContentIdsList().contains(contentId)) {
                return rubric;
            }
        }
        return new IssueRubric("");
    }

    /**
     * Checks all the available rubrics to see if the desired contentId is among the "offered"
     * ones in the selected rubric.
     *
     * @param contentId
     */
    public boolean isContentIdOffered(String contentId) {
        for (IssueRubric rubric : getIssueRubrics()) {
            if (rubric.getOfferedContentIdsList().contains(contentId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds a new RssFeed object to local feeds catalog
     *
     * @param rssFeed the new feed to add
     */
    public void addRssFeed(RssFeed rssFeed) {
        // Unlike rubrics and overview entries, feeds are added without a duplicate check.
        rssFeedList.add(rssFeed);
    }

    /**
     * Locates and retrieves an {@link RssFeed} object from the catalog list
     *
     * @param title the desired feed title
     * @return the relative feed if found among the current catalog, otherwise an empty object
     */
    public RssFeed getRssFeedByTitle(String title) {

        // The first feed with an equal title wins; a miss gives a new RssFeed.
        for (RssFeed rssFeed : rssFeedList) {
            if (TextUtils.equals(rssFeed.getTitle(), title)) {
                return rssFeed;
            }
        }

        return new RssFeed();
    }

    /**
     * Searches and returns the {@link RssFeed} object that is related to the received URL
     *
     * @param feedUrl
     */
    public RssFeed getRssFeedByURL(String feedUrl) {

        for (RssFeed rssFeed : rssFeedList) {
            if (rssFeed.getFeedUrls().contains(feedUrl)) {
                return rssFeed;
            }
        }

        return new RssFeed();
    }

    /**
     * Access the current list of {@link RssFeed} objects of the current mag
     *
     * @return the list of {@link RssFeed} objects
     */
    public List<RssFeed> getRssFeedList() {
        return rssFeedList;
    }

    public void clearRssFeedsList() {
        if (!rssFeedList.isEmpty())
            rssFeedList.clear();
    }

    public void clearProtectedUrlList() {
        if (!protectedUrlList.isEmpty()) {
            protectedUrlList.clear();
        }
    }

    /**
     * @param url
     * @param credentials add a new {@link ProtectedUrl} to the relative list
     */
    public void addProtectedUrl(String url, String credentials) {

        ProtectedUrl protectedUrl = new ProtectedUrl(url, credentials);
        protectedUrlList.add(protectedUrl);
    }

    /**
     * Retrieves a list of all the {@link ProtectedUrl} objects in the current catalog.
     *
     * @return the list of {@link ProtectedUrl} objects
     */
    public List<ProtectedUrl> getProtectedUrlList() {
        return protectedUrlList;
    }

    public void clearPlusSectionLinkList() {
        if (!plusSectionLinkList.isEmpty()) plusSectionLinkList.clear();
    }

    public void addPlusSectionLink(PlusSectionLink plusSectionLink) {
        plusSectionLinkList.add(plusSectionLink);
    }

    public List<PlusSectionLink> getPlusSectionLinkList() {
        return plusSectionLinkList;
    }


    /**
     * Cancels every notification posted by the app and stops pending network requests.
     */
    public void cleanupResources() {
        NotificationManagerCompat.from(this).cancelAll();
        // the queue is created lazily and may never have been requested
        if (requestQueue != null) {
            requestQueue.stop();
        }
        requestQueue = null;
    }

}
