/*
 * Drives the corporate account screen. It shows either a sign-in form or, once an account is
 * signed in, a sign-out view that lists the document count for each rubric. Sign-in goes through
 * CorporateLoginManager, using either a login and password or a profile read from an intercepted
 * web-login URL, and its callback refreshes the cached account and redraws the screen. Sign-out
 * clears all corporate accounts, returns to the form and posts a CorporateLoginEvent. When session
 * protection is on and downloads are pending, both sign-in and sign-out first ask the user to
 * confirm cancelling every download.
 */
package com.melvarex.controllers;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melvarex.events.ContentIdListLoadedEvent;
import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.helpers.CorporateLoginManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CorporateData;
import com.melvarex.model.IssueRubric;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.corporate.CorporateAccountItemView;
import com.melvarex.views.corporate.CorporateAccountParentLayout;
import com.melvarex.views.corporate.CorporateSignInView;
import com.melvarex.views.corporate.CorporateSignOutView;
import com.melvarex.views.widget.WebWidgetLayout;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CorporateAccountFragment extends Fragment {

    private GenericMagDataHolder genericMagDataHolder;
    private DownloadManager downloadManager;
    private CorporateData corporateData;
    /**
     * Snapshot of the signed-in account, taken in onCreate and re-read only after a successful
     * connection; fillViewWithData chooses which interface to show from it.
     */
    private CorporateData.CorporateAccount corporateAccount;
    private CorporateLoginManager corporateLoginManager;

    private CorporateAccountParentLayout corporateAccountParentLayout;
    private CorporateSignInView corporateSignInView;
    private CorporateSignOutView corporateSignOutView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        downloadManager = DownloadManager.getDownloadManager();
        corporateData = SecureDataHandler.getSecureDataHandler().getCorporateData();
        corporateAccount = corporateData.getSignedInCorporateAccount();

        corporateLoginManager = new CorporateLoginManager(genericMagDataHolder);
        // The results of every connect call come back through this callback.
        corporateLoginManager.setCorporateLoginManagerCallback(corporateLoginManagerCallback);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        corporateAccountParentLayout = (CorporateAccountParentLayout) inflater.inflate(R.layout.corporate_account_layout, container, false);

        corporateSignInView = corporateAccountParentLayout.getCorporateSignInView();
        corporateSignInView.setCorporateSignInViewCallback(corporateSignInViewCallback);
        corporateSignInView.setWebViewDelegate(webViewDelegate);

        corporateSignOutView = corporateAccountParentLayout.getCorporateSignOutView();
        corporateSignOutView.setCorporateSignOutViewCallback(corporateSignOutViewCallback);

        return corporateAccountParentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fillViewWithData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContentIdListLoaded(ContentIdListLoadedEvent event) {
        // Hides the sign-out loader that performSignIn shows; in this class, this handler is the
        // only place that hides it.
        corporateSignOutView.setLoaderVisible(false);

        fillViewWithData();
    }

    private void fillViewWithData() {
        if (corporateAccount.isAccountSignedIn()) {
            corporateAccountParentLayout.showLoginInterface(false);
            CorporateSignOutView.CorporateSignOutViewAdapter corporateSignOutViewAdapter = new CorporateSignOutView.CorporateSignOutViewAdapter();
            corporateSignOutViewAdapter.accountName = corporateAccount.getCorporateLogin();
            // Adds the per-rubric rows and the summary line to the adapter before the view is
            // filled with it.
            configureCorporateSignOutAdapter(corporateSignOutViewAdapter);
            corporateSignOutView.fillViewWithData(corporateSignOutViewAdapter);

        } else {
            configureLoginInterface();
        }
    }

    private void configureLoginInterface() {
        corporateAccountParentLayout.showLoginInterface(true);

        CorporateSignInView.CorporateSignInViewAdapter corporateSignInViewAdapter = new CorporateSignInView.CorporateSignInViewAdapter();
        corporateSignInViewAdapter.title = AppParameters.CORPORATE_SIGN_IN_PAGE_TITLE;
        corporateSignInViewAdapter.description = AppParameters.CORPORATE_SIGN_IN_PAGE_DESCRIPTION;
        // Prefills the login field with the last login used.
        corporateSignInViewAdapter.corporateLogin = corporateData.getLastSignedInCorporateLogin();
        // The auto-connect checkbox is offered only when the strategy is USER_DEFINED.
        corporateSignInViewAdapter.isCheckboxVisible = AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.USER_DEFINED;
        corporateSignInViewAdapter.webLoginURL = AppParameters.CORPORATE_WEB_LOGIN_URL;
        corporateSignInView.fillViewWithData(corporateSignInViewAdapter);
    }

    /**
     * Returns early when the fragment is detached, because getResources and getString throw when
     * it is not attached; the adapter then keeps only its account name and has no rows or
     * description.
     */
    private void configureCorporateSignOutAdapter(CorporateSignOutView.CorporateSignOutViewAdapter corporateSignOutViewAdapter) {
        if (!isAdded()) {
            // not attached to activity
            return;
        }

        // LinkedHashMap keeps the rubrics' order. Two rubrics with the same name collapse into one
        // row, which holds the later count at the first one's position.
        Map<String, Integer> rubricMap = new LinkedHashMap<>();

        for (IssueRubric rubric : genericMagDataHolder.getIssueRubrics()) {
            rubricMap.put(rubric.getRubricName(), rubric.getIssueCount());
        }

        int totalCount = 0;
        CorporateAccountItemView.CorporateAccountItemViewAdapter corporateAccountItemViewAdapter;
        for (String rubricName : rubricMap.keySet()) {
            corporateAccountItemViewAdapter = new CorporateAccountItemView.CorporateAccountItemViewAdapter();
            corporateAccountItemViewAdapter.rubricName = rubricName;
            // Example: rubrics with 3 and 5 issues give rows reading 3 and 5 followed by the
            // plural word from R.plurals.documents, and totalCount ends at 8.
            totalCount += rubricMap.get(rubricName);
            corporateAccountItemViewAdapter.documentCount = String.format(Locale.getDefault(), "%d %s", rubricMap.get(rubricName), getResources().getQuantityString(R.plurals.documents, rubricMap.get(rubricName)));
            corporateSignOutViewAdapter.corporateAccountItemViewAdapterList.add(corporateAccountItemViewAdapter);
        }

        SpannableStringBuilder descriptionStringBuilder = new SpannableStringBuilder();
        descriptionStringBuilder.append(getString(R.string.you_have_access)).append(" ");
        // The span starts after the access text and its trailing space, so only the count and its
        // word are colored and bolded. SPAN_EXCLUSIVE_EXCLUSIVE keeps text added at either edge
        // outside the styling.
        int startSpan = descriptionStringBuilder.length();
        descriptionStringBuilder.append(String.format(Locale.getDefault(), "%d %s", totalCount, getResources().getQuantityString(R.plurals.documents, totalCount)));
        descriptionStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(corporateAccountParentLayout.getContext(), R.color.colorPrimary)), startSpan, descriptionStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descriptionStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), startSpan, descriptionStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        corporateSignOutViewAdapter.description = descriptionStringBuilder;
    }

    private void performSignIn(String corporateLogin, String password) {
        // Both loaders are shown here. The sign-in loader is hidden in either login callback, and
        // the sign-out loader only in onContentIdListLoaded.
        corporateSignInView.setLoaderVisible(true);
        corporateSignOutView.setLoaderVisible(true);
        // The auto-connect choice is saved before the connection attempt, whatever its result
        // turns out to be.
        corporateData.setAutoConnectEnabled(corporateSignInView.isCheckboxChecked());
        corporateLoginManager.connectToCorporate(corporateLogin, password);
    }

    private void performSignOut() {
        // Goes straight to the login form rather than through fillViewWithData, and posts
        // CorporateLoginEvent only after all accounts have been cleared.
        corporateData.signOutAllCorporateAccounts();
        configureLoginInterface();
        EventBus.getDefault().post(new CorporateLoginEvent());
    }

    /**
     * Runs when the sign-in view submits a login and password. If session protection is on and
     * downloads are pending, a confirmation is shown: Yes cancels all downloads and then signs in,
     * and Cancel does nothing.
     */
    private final CorporateSignInView.CorporateSignInViewCallback corporateSignInViewCallback = (corporateLogin, password) -> {
        if (corporateData.isSessionProtectionEnabled() && !downloadManager.getDownloadsList().isEmpty()) {
            // if the corporate account session is protected, the user
            // confirms that all downloads get cancelled before signing in
            MaterialDialog.MaterialDialogBuilder dialogBuilder = new MaterialDialog.MaterialDialogBuilder(getContext())
                    .withTitle(getString(R.string.app_name))
                    .withMessage(getString(R.string.corporate_sign_in_warning_message));

            dialogBuilder.setPositiveButton(R.string.yes, () -> {
                downloadManager.cancelAllDownloads();
                performSignIn(corporateLogin, password);
            });

            dialogBuilder.setNegativeButton(R.string.cancel);

            MaterialDialog dialog = dialogBuilder.build();
            dialog.showDialog();
        } else {
            performSignIn(corporateLogin, password);
        }
    };

    /**
     * Logs in to the corporate account via external Web Login.
     * When a page of the CORPORATE_WEB_LOGIN_INTERCEPTED_URL starts loading,
     * its profile parameter is read and used to connect.
     */
    private final WebWidgetLayout.WebViewDelegate webViewDelegate = new WebWidgetLayout.WebViewDelegate() {
        @Override
        public void onPageStarted(String url) {
            // This is a substring match, so any URL that contains the intercepted URL triggers a
            // connection. Uri.getQueryParameter returns null when profile is absent, and that
            // value is passed on unchanged.
            if (url.contains(AppParameters.CORPORATE_WEB_LOGIN_INTERCEPTED_URL)) {
                String profile = Uri.parse(url).getQueryParameter("profile");
                corporateLoginManager.connectToCorporateByProfile(profile);
            }
        }

        @Override
        public boolean urlLoadingHandled(String url) {
            // Always returns false, so this delegate never claims a URL load for itself.
            return false;
        }
    };

    /**
     * Confirmation has two steps: first the logout prompt, then, only when session protection is
     * on and downloads are pending, a second warning whose Yes cancels all downloads before
     * signing out.
     */
    private final CorporateSignOutView.CorporateSignOutViewCallback corporateSignOutViewCallback = () -> {
        MaterialDialog.MaterialDialogBuilder dialogBuilder = new MaterialDialog.MaterialDialogBuilder(getContext())
                .withTitle(getString(R.string.app_name))
                .withMessage(getString(R.string.logout_message));

        dialogBuilder.setPositiveButton(R.string.logout_confirm, () -> {
            if (corporateData.isSessionProtectionEnabled() && !downloadManager.getDownloadsList().isEmpty()) {
                // if the corporate account session is protected, the user
                // confirms that all downloads get cancelled before signing out

                MaterialDialog.MaterialDialogBuilder warningDialogBuilder = new MaterialDialog.MaterialDialogBuilder(getContext())
                        .withTitle(getString(R.string.app_name))
                        .withMessage(getString(R.string.corporate_sign_out_warning_message));

                warningDialogBuilder.setPositiveButton(R.string.yes, () -> {
                    downloadManager.cancelAllDownloads();
                    performSignOut();
                });

                warningDialogBuilder.setNegativeButton(R.string.cancel);

                MaterialDialog dialog = warningDialogBuilder.build();
                dialog.showDialog();
            } else {
                // do not show warning dialog
                performSignOut();
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel);

        MaterialDialog dialog = dialogBuilder.build();
        dialog.showDialog();
    };

    private final CorporateLoginManager.CorporateLoginManagerCallback corporateLoginManagerCallback = new CorporateLoginManager.CorporateLoginManagerCallback() {

        @Override
        public void connectedToCorporateWithMessage(String message) {
            // isAdded guards the toast because the fragment may already be detached; the rest of
            // the method still runs, so the view state is updated either way.
            if (isAdded()) {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }

            // Re-reads the signed-in account so that fillViewWithData sees the new login and can
            // switch to the sign-out view.
            corporateAccount = corporateData.getSignedInCorporateAccount();
            corporateSignInView.setLoaderVisible(false);

            fillViewWithData();
        }

        @Override
        public void failedToConnectWithMessage(String message) {
            if (isAdded()) {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }

            // Only the sign-in loader is hidden here; the form keeps its contents, so the user can
            // try again.
            corporateSignInView.setLoaderVisible(false);
        }
    };

    @Override
    public void onDestroy() {
        // Mirrors the register call in onCreate, so no further events reach this destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
