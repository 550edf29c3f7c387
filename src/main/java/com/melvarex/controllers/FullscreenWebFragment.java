/*
 * Shows either a web page or an HTML snippet in a full-screen dialog that has a toolbar.
 * newInstance stores the params in a field; onActivityCreated copies them into a retained child
 * holder on first creation, or reads them back from it on restore, then sets the title, adds a
 * share menu when a shared URL exists, and loads the content through callUrl. The
 * WebWidgetController follows the fragment lifecycle and can take the back press. Billing and
 * unlock events from EventBus arrive on the main thread between onCreate and onDestroy. An
 * optional delegate, held weakly, is told when the dialog shows and when it is dismissed.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FullscreenWebFragment extends AppCompatDialogFragment {

    /**
     * Retained child fragment that carries the params across activity recreation. The system
     * rebuilds this dialog through its no-argument constructor, so the field set by newInstance is
     * null after a restore. A retained instance does not outlive the process, so after the process
     * was killed the holder is rebuilt with no params.
     */
    public static class WebFragmentDataHolder extends Fragment {

        private static final String WEB_FRAGMENT_DATA_HOLDER_TAG = "web_fragment_data_holder";

        /**
         * Written by the owning fragment in onActivityCreated on first creation, and read back
         * from there on restore.
         */
        private FullScreenWebFragmentParams fullScreenWebFragmentParams;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this same holder object when the activity is recreated, so the reference in
            // the field above survives it.
            setRetainInstance(true);
        }
    }

    private Toolbar toolbar;
    private FullScreenWebFragmentParams fullScreenWebFragmentParams;
    private WebWidgetController webWidgetController;
    private OnBillingEventAction onBillingEventAction;
    private WebFragmentDataHolder holder;

    /**
     * A weak reference so the fragment does not keep the delegate alive; if the delegate has been
     * collected, the show and dismiss callbacks are skipped.
     */
    private WeakReference<DialogFragmentDelegate> dialogFragmentDelegateWeakReference;

    private final View.OnClickListener navigationOnClickListener = v -> dismiss();

    private final Toolbar.OnMenuItemClickListener onMenuItemClickListener = menuItem
            -> {
        shareTextUrl();
        // Returning false leaves the menu click marked as not consumed.
        return false;
    };

    public static FullscreenWebFragment newInstance(
            FullScreenWebFragmentParams fullScreenWebFragmentParams) {
        FullscreenWebFragment fullscreenWebFragment = new FullscreenWebFragment();
        // The params go into a plain field, not the arguments bundle, so they are lost on
        // recreation unless onActivityCreated has copied them into the holder.
        fullscreenWebFragment.fullScreenWebFragmentParams = fullScreenWebFragmentParams;
        return fullscreenWebFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so both subscribers can fire while the fragment
        // exists, even when it has no view.
        EventBus.getDefault().register(this);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
        // Runs in onCreate so that holder is set before onActivityCreated reads from it or writes
        // to it.
        startDialogDataHolder();
    }

    private void startDialogDataHolder() {
        // After recreation the retained holder is still in the child manager under this tag, so it
        // is found here instead of being created again.
        holder = (WebFragmentDataHolder) getChildFragmentManager()
                .findFragmentByTag(WebFragmentDataHolder.WEB_FRAGMENT_DATA_HOLDER_TAG);
        if (holder == null){
            holder = new WebFragmentDataHolder();
            // commitAllowingStateLoss adds the holder without throwing if the state has already
            // been saved.
            getChildFragmentManager().beginTransaction()
                    .add(holder, WebFragmentDataHolder.WEB_FRAGMENT_DATA_HOLDER_TAG)
            .commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.full_screen_web_fragment_layout, container, false);

        WebWidgetLayout webWidgetLayout = view.findViewById(R.id.web_widget_layout);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(navigationOnClickListener);

        // A new controller is made for each view, and onDestroyView destroys its page.
        webWidgetController = new WebWidgetController(getActivity(), webWidgetLayout);

        onBillingEventAction = new OnBillingEventAction(getContext());

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null){
            // Fragment has just been created
            holder.fullScreenWebFragmentParams = fullScreenWebFragmentParams;
        } else {
            // Fragment is being restored
            fullScreenWebFragmentParams = holder.fullScreenWebFragmentParams;
        }

        // After the process was killed the holder is rebuilt empty: the params, and the URL
        // resolver they hold, are gone, so the dialog closes instead of loading nothing.
        if (fullScreenWebFragmentParams == null) {
            dismissAllowingStateLoss();
            return;
        }

        // Once the branch above has run, holder.fullScreenWebFragmentParams and the field point to
        // the same object.
        toolbar.setTitle(holder.fullScreenWebFragmentParams.getTitle());
        // The share menu is added only when a shared URL exists, because the shared text needs it.
        if(!Utils.isEmptyString(fullScreenWebFragmentParams.getSharedURL())) {
            toolbar.inflateMenu(R.menu.toolbar_share_colored_menu);
            toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        }

        callUrl();
    }

    private void shareTextUrl() {

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        // Clears the chosen share activity from the task when the task is reset, so the app comes
        // back without it.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // Add data to the intent, the receiving app will decide what to do with it.
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_action));
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_article_title,
                fullScreenWebFragmentParams.getTitle(), fullScreenWebFragmentParams.getSharedURL()));

        startActivity(Intent.createChooser(share, getString(R.string.select_app_to_share)));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                // If the controller reports the back press as intercepted, the dialog stays open;
                // otherwise the default handler closes it.
                if (!webWidgetController.isBackPressedEventIntercepted()) {
                    super.onBackPressed();
                }
            }
        };
        dialog.setOnShowListener(di -> {
            if (dialogFragmentDelegateWeakReference != null
                    && dialogFragmentDelegateWeakReference.get() != null) {
                dialogFragmentDelegateWeakReference.get().onShowDialog();
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        webWidgetController.resumeWebPage();
    }

    @Override
    public void onPause() {
        // Pauses the page before the superclass call, which is the reverse of the order used in
        // onResume.
        webWidgetController.pauseWebPage();
        super.onPause();
    }

    public void setDialogFragmentDelegate(DialogFragmentDelegate dialogDelegate) {
        this.dialogFragmentDelegateWeakReference = new WeakReference<>(dialogDelegate);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent){

        // The progress message is dismissed only while the fragment is resumed; the reload below
        // runs in any state.
        if(isResumed()) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }

        // Reloads with the same params. For URL content, the protected URL is resolved again,
        // which lets newly unlocked content load.
        callUrl();

        if (AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN) {
            Utils.closeEditorSubscriptionScreen(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {
        // Billing events that arrive while the fragment is not resumed are dropped, because
        // handling them needs the visible view.
        if(isResumed()) {
            onBillingEventAction.handleBillingEvent(billingEvent, getView());
        }
    }

    /**
     * Expects the params and the controller to be set already. Non-empty HTML data takes priority
     * over the URL: with HTML data "" the protected URL is resolved and loaded, and with any other
     * HTML data that markup is shown instead.
     */
    private void callUrl() {

        if (Utils.isEmptyString(fullScreenWebFragmentParams.getHtmlData())) {
            webWidgetController.setUrl(fullScreenWebFragmentParams
                    .getProtectedURLResolver().resolveProtectedUrl());
        } else {
            webWidgetController.setHtmlData(fullScreenWebFragmentParams.getHtmlData());
        }

        // Both branches only configure the controller; the content is actually loaded by this
        // call.
        webWidgetController.loadWebView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        dialog.cancel();

        if (dialogFragmentDelegateWeakReference != null
                && dialogFragmentDelegateWeakReference.get() != null) {
            // The delegate is notified after the superclass has handled the dismissal.
            dialogFragmentDelegateWeakReference.get().onDismissDialog();
        }
    }

    @Override
    public void onDestroyView() {
        // The web page is torn down while the view still exists, before the superclass destroys
        // the view.
        webWidgetController.destroyWebPage();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
