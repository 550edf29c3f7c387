/*
 * Turns a parsed UIAction into a screen, an intent or a service call. performUIAction switches on
 * the action type and reads that type's string parameters by key. It then starts an activity,
 * shows a dialog fragment on the activity's support fragment manager, or hands the work to a
 * shared manager. The fragment branches cast the context to AppCompatActivity, so they need an
 * activity context rather than an application context. Two private helpers split the internal web
 * page case into a native search screen or a web view, and one builds the mail chooser intent.
 */
package com.melvarex.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.controllers.BookmarksFragment;
import com.melvarex.controllers.ContentsListActivity;
import com.melvarex.controllers.CorporateAccountFragment;
import com.melvarex.controllers.DialogFragmentDelegate;
import com.melvarex.controllers.EditorSubscriptionFragment;
import com.melvarex.controllers.FullScreenWebFragmentParams;
import com.melvarex.controllers.FullscreenFragment;
import com.melvarex.controllers.FullscreenWebFragment;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.controllers.MCSearchFragment;
import com.melvarex.controllers.SearchActivity;
import com.melvarex.controllers.SettingsFragment;
import com.melvarex.controllers.StoreSubscriptionFragment;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.PodcastParams;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

public class UIActionManager {

    public static void performUIAction(Context context, UIAction action) {
        // A null context makes the call a no-op, but a null action is not checked and fails at
        // getActionType.
        if (context == null) return;

        // Each branch reads parameter keys such as "action_url", "contentId" or "to", which are
        // the names UIActionParser stores them under.
        switch (action.getActionType()) {

            case OPEN_SEARCH_VIEW :
                context.startActivity(new Intent(context, SearchActivity.class));
                break;

            case OPEN_SETTINGS_VIEW :
                SettingsFragment settingsFragment = new SettingsFragment();
                // Settings, bookmarks, editor subscription and corporate sign-in all use this
                // shape: the content fragment is wrapped in a FullscreenFragment that takes a
                // screen title and is shown under its own tag.
                FullscreenFragment fullscreenFragment = new FullscreenFragment();
                fullscreenFragment.setChildFragment(settingsFragment, context.getString(R.string.settings_screen_title));
                fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "settings_fragment");
                break;

            case OPEN_BOOKMARKS_VIEW:
                BookmarksFragment bookmarksFragment = new BookmarksFragment();
                fullscreenFragment = new FullscreenFragment();
                fullscreenFragment.setChildFragment(bookmarksFragment, context.getString(R.string.bookmarks));
                fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "bookmarks_fragment");
                break;

            case OPEN_WEB_PAGE_INTERNALLY :
                // The cast needs an activity, and the web view path in the helper also needs that
                // activity to implement DialogFragmentDelegate.
                openWebPageInWebView((AppCompatActivity) context, action);
                break;

            case OPEN_WEB_PAGE_EXTERNALLY :
                // The "action_url" value goes through buildProtectedWebLink, with the algorithm
                // named by "protection_algorithm", so the browser gets the protected form and not
                // the raw URL.
                Utils.openWebPageInBrowser(context, ProtectedURLHelper.buildProtectedWebLink(action.getParameterValue("action_url"),
                        ProtectionAlgoType.parseName(action.getParameterValue("protection_algorithm"))));
                break;

            case OPEN_ISSUE_VIEW:
                Intent intent = new Intent(context, IssueDetailsActivity.class);
                // reuse an existing issue screen, closing the activities above it
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("contentId", action.getParameterValue("contentId"));
                context.startActivity(intent);
                break;

            case OPEN_RUBRIC_VIEW:
                intent = new Intent(context, ContentsListActivity.class);
                intent.putExtra("rubricId", action.getParameterValue("rubricId"));
                context.startActivity(intent);
                break;

            case OPEN_APPLICATION:
                // Store links go straight to the browser without the protection step used for
                // OPEN_WEB_PAGE_EXTERNALLY.
                Utils.openWebPageInBrowser(context, action.getParameterValue("action_store_url"));
                break;

            case OPEN_AUDIO_PLAYER:
                // The "title" parameter serves as both the podcast id and its display title, so
                // two actions with the same title give the same id.
                String identifier = action.getParameterValue("title");
                String audioUrl = action.getParameterValue("action_url");
                PodcastParams params = PodcastParams.newBuilder()
                        .setId(identifier)
                        .setTitle(identifier)
                        .setAudioURL(audioUrl)
                        .build();
                // Playback goes through the PodcastManager returned by getPodcastManager; the
                // context is not used here.
                PodcastManager.getPodcastManager().playAudio(params);
                break;

            case OPEN_STORE_SUBSCRIPTION:
                StoreSubscriptionFragment storeSubscriptionFragment = new StoreSubscriptionFragment();
                // The delegate is set only when the context implements DialogFragmentDelegate;
                // otherwise the fragment is shown without one.
                if (context instanceof DialogFragmentDelegate) storeSubscriptionFragment.setDialogFragmentDelegate((DialogFragmentDelegate) context);
                storeSubscriptionFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "store_subscription_fragment");
                break;

            case OPEN_EDITOR_SUBSCRIPTION:
                EditorSubscriptionFragment editorSubscriptionFragment = new EditorSubscriptionFragment();
                fullscreenFragment = new FullscreenFragment();
                fullscreenFragment.setChildFragment(editorSubscriptionFragment, context.getString(R.string.editor_subscription_screen_title));
                fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "editor_subscription_fragment");
                break;

            case OPEN_CORPORATE_SIGN_IN:
                CorporateAccountFragment corporateAccountFragment = new CorporateAccountFragment();
                fullscreenFragment = new FullscreenFragment();
                fullscreenFragment.setChildFragment(corporateAccountFragment, context.getString(R.string.corpo_connection_screen_title));
                fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "corporate_connection_fragment");
                break;

            case PURCHASE_ARTICLE:
                String articleIdentifier = action.getParameterValue("articleId");
                String articleProductId = action.getParameterValue("productId");
                // The article is bought as a CONSUMABLE item through the WorkerFragment from
                // getWorkerFragment, keyed by the article id and the store product id.
                WorkerFragment.getWorkerFragment().purchaseItem(articleIdentifier, articleProductId, PurchaseItemType.CONSUMABLE);
                break;

            case SEND_MAIL:
                sendMail(context, action);
                break;

            case RESET_DATA:
                // Only the cached issue timestamps are reset, and no screen is opened.
                WorkerFragment.getWorkerFragment().resetAllCachedIssuesTimestamps();
                break;

            // Types with no branch here do nothing, including OPEN_SUPPORT_VIEW,
            // OPEN_CREDITS_VIEW, RESTORE_PURCHASES and the NONE that the parser returns for
            // unknown strings.
            default:
                break;
        }
    }

    /**
     * The identifiers "rvfSearch" and "mciSearch" open the native search screen; any other
     * identifier, or none, opens a FullscreenWebFragment.
     */
    private static void openWebPageInWebView(AppCompatActivity activity, UIAction action) {
        String actionIdentifier = action.getParameterValue("action_identifier");

        // TextUtils.equals accepts null, so an action without "action_identifier" falls through to
        // the web view branch instead of throwing.
        if (TextUtils.equals(actionIdentifier, "rvfSearch") || TextUtils.equals(actionIdentifier, "mciSearch")) {
            displayMCSearch(activity, actionIdentifier);
        } else {
            String fullscreenFragmentTitle = action.getParameterValue("fullscreen_fragment");
            String actionURL = action.getParameterValue("action_url");
            // The URL and algorithm are read into locals because the lambda can capture only
            // effectively final values, and the protected link is built only when the fragment
            // calls the resolver.
            ProtectionAlgoType algoType = ProtectionAlgoType.parseName(action.getParameterValue("protection_algorithm"));
            FullscreenWebFragment webFragment = FullscreenWebFragment.newInstance(new FullScreenWebFragmentParams.Builder()
                    .withTitle(fullscreenFragmentTitle)
                    .withProtectedURLResolver(() -> ProtectedURLHelper.buildProtectedWebLink(actionURL, algoType))
                    .build());
            // Unlike the store subscription branch, this cast is unconditional, so the activity
            // must implement DialogFragmentDelegate.
            webFragment.setDialogFragmentDelegate((DialogFragmentDelegate) activity);
            webFragment.show(activity.getSupportFragmentManager(), "web_fragment");
        }
    }

    private static void displayMCSearch(AppCompatActivity activity, String actionIdentifier) {
        // Any identifier other than "rvfSearch" gets the MCI title; the only caller passes one of
        // the two search identifiers.
        String fullscreenFragmentTitle = TextUtils.equals(actionIdentifier, "rvfSearch") ?
                    activity.getString(R.string.rvf_search) : activity.getString(R.string.mci_search);
        MCSearchFragment mcSearchFragment = new MCSearchFragment();
        FullscreenFragment fullscreenFragment = new FullscreenFragment();
        fullscreenFragment.setChildFragment(mcSearchFragment, fullscreenFragmentTitle);
        fullscreenFragment.show(activity.getSupportFragmentManager(), "mc_search_web_fragment");
    }

    private static void sendMail(Context context, UIAction action) {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The "message/rfc822" type limits the chooser to apps that handle mail messages.
        sendIntent.setType("message/rfc822");

        String to = action.getParameterValue("to");
        // The recipient is added only when "to" is non-empty; EXTRA_EMAIL takes a string array,
        // which is why a one-element array is used.
        if (!Utils.isEmptyString(to)) {
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }

        // The subject is the email_subject string formatted with the app name as its argument.
        String subject = context.getString(R.string.email_subject, context.getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // The chooser lets the user pick a client each time, and if no activity can handle the
        // intent, ActivityNotFoundException is caught and a long toast is shown instead.
        try {
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.choose_email_client)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.no_email_client), Toast.LENGTH_LONG).show();
        }
    }

}
