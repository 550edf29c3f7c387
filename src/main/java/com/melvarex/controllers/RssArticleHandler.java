package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.URLUtil;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melvarex.helpers.FileLoader;
import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.model.RssFeedItem;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Handles the opening of an item from an RSS feed and eventually manages the file downloading for offline consultation.
 */

public class RssArticleHandler extends ContextWrapper {

    /**
     * The base context must be an AppCompatActivity, because isArticleDisplayed and
     * performUIActionWithParam cast it to one.
     */
    private final FileLoader fileLoader;

    private ProtectionAlgoType protectionAlgoType;
    private RssFeedItem rssFeedItem;

    /**
     * One builder is reused for every article; each display overwrites the title, shared URL and
     * resolver.
     */
    private final FullScreenWebFragmentParams.Builder webFragmentParamsBuilder;

    private final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

    public RssArticleHandler(Context base) {
        super(base);
        fileLoader = new FileLoader();
        fileLoader.setFileLoaderCallback(fileLoaderCallback);
        // Articles are opened without protection until setProtectionAlgoType is called.
        protectionAlgoType = ProtectionAlgoType.NONE;
        webFragmentParamsBuilder = new FullScreenWebFragmentParams.Builder();
    }

    public void setProtectionAlgoType(ProtectionAlgoType protectionAlgoType) {
        this.protectionAlgoType = protectionAlgoType;
    }

    public void processSelectedRssArticle(RssFeedItem rssFeedItem) {

        if (rssFeedItem == null) {
            return;
        }

        // Kept so the loader callbacks and getRssFeedItem work with the last selected article.
        this.rssFeedItem = rssFeedItem;

        // With no offline link the article is opened directly; otherwise it is downloaded first
        // and shown as HTML.
        if (Utils.isEmptyString(rssFeedItem.articleFreeLink)
                && Utils.isEmptyString(rssFeedItem.articlePaidLink)) {
            // The builder is shared by every article: drop the page of an earlier one.
            webFragmentParamsBuilder.withHtmlData(null);
            performUIActionWithParam();
        } else {
            processOfflineCapableArticle();
        }

    }

    public RssFeedItem getRssFeedItem() {
        return rssFeedItem;
    }

    /**
     * Checks whether an RSS article is currently being displayed in the web view
     * @return True if the article is displayed, false otherwise.
     */
    public boolean isArticleDisplayed() {
        AppCompatActivity activity = (AppCompatActivity) getBaseContext();

        // The tag matches the one given in performUIActionWithParam.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("web_fragment");
        return fragment != null;
    }

    //------------------ Private methods ------------------

    /**
     * Used to download RSS articles that possess a dedicated link for consultation offline
     */
    private void processOfflineCapableArticle() {
        // The link is chosen again on each call, so after an unlock the paid version is fetched.
        fileLoader.loadFileAtUrl(getOfflineCapableArticleLink(), AppParameters.RSS_FILES_PATH);
    }

    private final FileLoader.FileLoaderCallback fileLoaderCallback = new FileLoader.FileLoaderCallback() {
        @Override
        public void onFileLoaded(String filePath) {
            processArticleInFilePath(filePath);
        }

        @Override
        public void onFileLoadFailed() {
            //Try to open downloaded file if existing
            final File file = new File(AppParameters.RSS_FILES_PATH, URLUtil.guessFileName(getOfflineCapableArticleLink(), null, null));
            processArticleInFilePath(file.getPath());
        }

        private void processArticleInFilePath(final String filePath) {
            TaskDelegate task = new TaskDelegate() {
                @Override
                public String executeAsynchronously() {
                    String content;
                    try {
                        content = GenericFileUtils.readFileFromExternalStorage(filePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A missing or unreadable file gives an empty page with no error shown.
                        content = ""; //File not found, set empty content
                    }

                    //If the rss article has a "paid" link and is owned, the content is encrypted
                    boolean isArticleOwned = secureDataHandler.isArticleOwned(rssFeedItem);

                    // Uses the same test as getOfflineCapableArticleLink, so only content fetched
                    // from the paid link is decrypted.
                    if (!Utils.isEmptyString(rssFeedItem.articlePaidLink) && isArticleOwned) {
                        content = GenericFileUtils.decodeAndDecryptText(content);
                    }

                    return content;
                }

                @Override
                public void executeOnCompletion(String result) {
                    webFragmentParamsBuilder.withHtmlData(result);
                    performUIActionWithParam();
                }
            };

            Utils.executeTask(RssArticleHandler.this, task);
        }
    };

    //------- Building UI action -------

    private String getOfflineCapableArticleLink() {
        // The paid link is used only when the article is owned; otherwise the free link is used,
        // even if it is empty.
        if (!Utils.isEmptyString(rssFeedItem.articlePaidLink)
                && secureDataHandler.isArticleOwned(rssFeedItem)) {
            return rssFeedItem.articlePaidLink;
        } else {
            return rssFeedItem.articleFreeLink;
        }
    }

    private void performUIActionWithParam() {

        webFragmentParamsBuilder.withTitle(getString(R.string.rss_feed))
                .withSharedURL(rssFeedItem.articleLink)
                .withProtectedURLResolver(() -> ProtectedURLHelper.buildRssArticleProtectedUrl(rssFeedItem.articleLink, rssFeedItem.getRssItemId(), protectionAlgoType));

        FragmentManager fragmentManager = ((AppCompatActivity) getBaseContext()).getSupportFragmentManager();
        // An article already shown (reloaded after an unlock) is replaced rather than covered.
        Fragment shownWebFragment = fragmentManager.findFragmentByTag("web_fragment");
        if (shownWebFragment instanceof DialogFragment)
            ((DialogFragment) shownWebFragment).dismiss();

        FullscreenWebFragment webFragment = FullscreenWebFragment.newInstance(webFragmentParamsBuilder.build());
        webFragment.show(fragmentManager, "web_fragment");
    }
}
