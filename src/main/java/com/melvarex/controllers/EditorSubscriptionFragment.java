/*
 * Shows the editor-subscription screen for the active subscription and lets the user log in or out
 * of it. onCreate takes the active subscription from the secure data handler and builds a manager
 * around the shared data holder. onCreateView wires callbacks into the login and logout views, and
 * onActivityCreated calls fillViewWithData. That method shows the login form when the subscription
 * is not connected. Otherwise it fills the logout view either with issue counts per rubric or with
 * subscription periods. Login runs through the manager, whose callback either refreshes the screen
 * or restores the account links after a failure.
 */
package com.melvarex.controllers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melvarex.helpers.EditorSubscriptionManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.IssueRubric;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.EditorSubscriptionItemView;
import com.melvarex.views.subscription.EditorSubscriptionLoginView;
import com.melvarex.views.subscription.EditorSubscriptionLogoutView;
import com.melvarex.views.subscription.EditorSubscriptionParentLayout;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class EditorSubscriptionFragment extends Fragment
{
    /**
     * Shared holder used to map content ids and rubric ids to rubrics, and handed to the
     * subscription manager.
     */
    private GenericMagDataHolder genericMagDataHolder;

    /**
     * Read once in onCreate; every later call to fillViewWithData tests this same reference.
     */
    private EditorSubscription editorSubscription;
    private EditorSubscriptionManager editorSubscriptionManager;

    /**
     * The inflated root, whose showLoginInterface switches between the login and logout child
     * views.
     */
    private EditorSubscriptionParentLayout editorSubscriptionParentLayout;
    private EditorSubscriptionLoginView editorSubscriptionLoginView;
    private EditorSubscriptionLogoutView editorSubscriptionLogoutView;

    public EditorSubscriptionFragment()
    {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        editorSubscription = SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription();

        editorSubscriptionManager = new EditorSubscriptionManager(genericMagDataHolder);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // The layout root is cast to the custom parent layout, so the layout's root element must
        // be that class or the cast throws.
        editorSubscriptionParentLayout = (EditorSubscriptionParentLayout)inflater
                .inflate(R.layout.editor_subscription_layout, container, false);

        editorSubscriptionLoginView = editorSubscriptionParentLayout.getEditorSubscriptionLoginView();
        editorSubscriptionLoginView.setEditorSubscriptionLoginViewCallback(editorSubscriptionLoginViewCallback);

        editorSubscriptionLogoutView = editorSubscriptionParentLayout.getEditorSubscriptionLogoutView();
        editorSubscriptionLogoutView.setEditorSubscriptionLogoutViewCallback(logoutViewCallback);

        return editorSubscriptionParentLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        fillViewWithData();
    }

    private void fillViewWithData()
    {
        // An empty period list marks a content-based subscription. A non-empty one is
        // period-based, which is why the period branch can safely read element 0.
        if (editorSubscription.isConnectedToEditor())
        {
            editorSubscriptionParentLayout.showLoginInterface(false);

            EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter adapter =
                    new EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter();

            adapter.accountName = editorSubscription.getEditorSubscriptionLogin();

            boolean isSubByContent = editorSubscription.getAvailablePeriodsList().isEmpty();

            if (isSubByContent)
                configureAdapterForSubByContent(adapter);

            else
                configureAdapterForSubByPeriod(adapter);

            editorSubscriptionLogoutView.fillViewWithData(adapter);
        }

        else
        {
            configureLoginInterface();
        }
    }

    /**
     * Shows the login form. The forgotten-password link and create-account button appear only when
     * their URL parameters are non-empty.
     */
    private void configureLoginInterface()
    {
        editorSubscriptionParentLayout.showLoginInterface(true);

        EditorSubscriptionLoginView.EditorSubscriptionLoginViewAdapter adapter =
                new EditorSubscriptionLoginView.EditorSubscriptionLoginViewAdapter();

        adapter.title = AppParameters.EDITOR_SUBSCRIPTION_PAGE_TITLE;
        adapter.description = AppParameters.EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;
        adapter.isForgottenPasswordLinkVisible = !Utils.isEmptyString(AppParameters.PASSWORD_CHANGE_URL);
        adapter.isCreateAccountButtonVisible = !Utils.isEmptyString(AppParameters.EDITOR_SUBSCRIPTION_URL);

        editorSubscriptionLoginView.fillViewWithData(adapter);
    }

    /**
     * Counts the purchased content ids per rubric name and writes a highlighted total into the
     * description. Nil rubrics are skipped and are not counted. Example: ids A, B and C, where A
     * and C map to rubric "Lessons" and B maps to "Gear", give {Lessons=2, Gear=1} and a total of
     * 3.
     */
    private void configureAdapterForSubByContent(EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter adapter)
    {
        // getString and getResources need an attached fragment, so the adapter is left untouched
        // while detached.
        if(!isAdded())
            return;

        adapter.title = getString(R.string.your_subscription);

        // LinkedHashMap keeps rubrics in the order they first appear in the content id list, which
        // becomes the display order of the items.
        Map<String, Integer> rubricIssueCountMap = new LinkedHashMap<>();

        for (String contentId : editorSubscription.getAvailableContentIdList())
        {
            IssueRubric issueRubric = genericMagDataHolder.getRubricForContentId(contentId);

            if (issueRubric.isNil())
                continue;

            // Two rubrics that share a name are merged into one count, because the map is keyed by
            // name rather than by rubric.
            Integer count = rubricIssueCountMap.get(issueRubric.getRubricName());

            if (count == null)
                count = 0;

            rubricIssueCountMap.put(issueRubric.getRubricName(), count + 1);
        }

        int totalIssuesCount = 0;

        for (String rubricName : rubricIssueCountMap.keySet())
        {
            EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter itemAdapter =
                    new EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter();

            itemAdapter.viewType = EditorSubscriptionItemView.ViewType.ISSUE_COUNT;
            itemAdapter.rubricName = rubricName;

            int issueCount = rubricIssueCountMap.get(rubricName);

            // The count and the plural form both come from the same number, so 1 picks the
            // singular form of the issues plural and 2 the plural form.
            itemAdapter.issueCount = String.format(Locale.getDefault(), "%d %s", issueCount,
                    getResources().getQuantityString(R.plurals.issues, issueCount));

            adapter.editorSubscriptionItemViewAdapterList.add(itemAdapter);

            totalIssuesCount += issueCount;
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();

        sb.append(getString(R.string.you_have));
        sb.append(" ");

        // Only the count and its noun, between start and end, are coloured and bolded; the text
        // before and after stays plain.
        int start = sb.length();

        sb.append(String.format(Locale.getDefault(), "%d %s", totalIssuesCount,
                getResources().getQuantityString(R.plurals.issues, totalIssuesCount)));

        int end = sb.length();

        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(editorSubscriptionParentLayout.getContext(),
                R.color.colorPrimary)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.append(" ");
        sb.append(getResources().getQuantityString(R.plurals.available, totalIssuesCount));

        adapter.description = sb;
    }

    /**
     * Builds the description from the rubrics of the first period only, then adds one PERIOD item
     * per period. Callers must ensure the period list is not empty.
     */
    private void configureAdapterForSubByPeriod(EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter adapter)
    {
        adapter.title = getString(R.string.periodic_subscription);

        SpannableStringBuilder sb = new SpannableStringBuilder();

        sb.append(getString(R.string.you_are_subscribed_to_offer));

        // The span starts here, so the leading space, each quoted rubric name and the trailing
        // comma after each one are all highlighted.
        int start = sb.length();

        for (String relatedRubricId : editorSubscription.getAvailablePeriodsList().get(0).getRelatedRubricsList())
        {
            IssueRubric issueRubric = genericMagDataHolder.getRubricById(relatedRubricId);

            sb.append(" ");
            sb.append(getString(R.string.rubric_name_in_quotes, issueRubric.getRubricName()));
            sb.append(",");
        }

        int end = sb.length();

        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(editorSubscriptionParentLayout.getContext(),
                R.color.colorPrimary)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.append(" ");
        // The closing phrase is pluralised on the number of periods, not on the number of rubrics.
        sb.append(getResources().getQuantityString(R.plurals.subscribed_on_following_periods,
                editorSubscription.getAvailablePeriodsList().size()));

        adapter.description = sb;

        for (EditorSubscription.SubscriptionPeriod period : editorSubscription.getAvailablePeriodsList())
        {
            EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter itemAdapter =
                    new EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter();

            itemAdapter.viewType = EditorSubscriptionItemView.ViewType.PERIOD;
            // The start and end values are passed unformatted into the from-to string resource.
            itemAdapter.period = getString(R.string.editor_subscription_from_to,
                    period.getStartDate(), period.getEndDate());

            adapter.editorSubscriptionItemViewAdapterList.add(itemAdapter);
        }
    }

    /**
     * Shows the account links again after a failed login, because onLoginAction hides them. It
     * only turns them on, and only when their URLs are set.
     */
    private void configureAccountActions()
    {
        if (!Utils.isEmptyString(AppParameters.PASSWORD_CHANGE_URL))
            editorSubscriptionLoginView.setForgottenPasswordLinkVisible(true);

        if (!Utils.isEmptyString(AppParameters.EDITOR_SUBSCRIPTION_URL))
            editorSubscriptionLoginView.setCreateAnAccountButtonVisible(true);
    }

    private final EditorSubscriptionLoginView.EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback =
            new EditorSubscriptionLoginView.EditorSubscriptionLoginViewCallback()
    {
        @Override
        public void onLoginAction(String login, String password)
        {
            // The manager callback is registered on each login attempt, just before the login
            // request starts.
            editorSubscriptionManager.setEditorSubscriptionManagerCallback(editorSubscriptionManagerCallback);

            // Hides the account links and shows the loader while the request is running. One of
            // the manager callbacks reverses this.
            editorSubscriptionLoginView.setLoaderVisible(true);
            editorSubscriptionLoginView.setForgottenPasswordLinkVisible(false);
            editorSubscriptionLoginView.setCreateAnAccountButtonVisible(false);

            editorSubscriptionManager.loginToEditorSubscription(login, password);
        }

        @Override
        public void onForgottenPasswordLinkClicked()
        {
            Utils.openWebPageInBrowser(getContext(), AppParameters.PASSWORD_CHANGE_URL);
        }

        @Override
        public void onCreateAccountButtonClicked()
        {
            Utils.openWebPageInBrowser(getContext(), AppParameters.EDITOR_SUBSCRIPTION_URL);
        }
    };

    private final EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewCallback logoutViewCallback =
            () ->
            {
                // Asks for confirmation before logging out. Only the positive button logs out, and
                // it then shows the login form directly instead of re-reading the subscription.
                MaterialDialog.MaterialDialogBuilder dialogBuilder = new MaterialDialog.MaterialDialogBuilder(getContext())
                        .withTitle(getString(R.string.app_name))
                        .withMessage(getString(R.string.logout_message));

                dialogBuilder.setPositiveButton(R.string.logout_confirm, () ->
                {
                    editorSubscriptionManager.logoutEditorSubscription();
                    configureLoginInterface();
                });

                dialogBuilder.setNegativeButton(R.string.cancel);

                dialogBuilder.build().showDialog();
            };

    private final EditorSubscriptionManager.EditorSubscriptionManagerCallback editorSubscriptionManagerCallback =
            new EditorSubscriptionManager.EditorSubscriptionManagerCallback()
            {
                @Override
                public void connectedToEditorSubscriptionWithMessage(String message)
                {
                    // The toast needs a context, so it is skipped when the fragment is detached.
                    // The loader and view refresh still run.
                    if(isAdded())
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();

                    editorSubscriptionLoginView.setLoaderVisible(false);

                    // The view is rebuilt from the subscription object captured in onCreate.
                    fillViewWithData();
                }

                @Override
                public void failedToConnectWithMessage(String errorMessage)
                {
                    if(isAdded())
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();

                    editorSubscriptionLoginView.setLoaderVisible(false);

                    configureAccountActions();
                }
            };
}
