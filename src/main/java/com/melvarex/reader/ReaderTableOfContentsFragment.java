package com.melvarex.reader;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.views.cover.IssueTableContentsItemView;
import com.melvarex.views.cover.IssueTableContentsView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen dialog showing the table of contents of the issue being read, as a flat list of
 * theme headers and articles (the same file and list as the issue details screen).
 */
public class ReaderTableOfContentsFragment extends AppCompatDialogFragment {

    private IssueTableContentsView issueTableContentsView;
    private IssueTableContentsHelper issueTableContentsHelper;

    public static ReaderTableOfContentsFragment newInstance() {
        return new ReaderTableOfContentsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        issueTableContentsHelper = IssueTableContentsHelper.getIssueTableContentsHelper();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reader_table_of_contents_layout, container, false);
        issueTableContentsView = rootView.findViewById(R.id.table_of_contents_view);
        rootView.findViewById(R.id.close_button).setOnClickListener(view -> dismiss());
        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), getTheme());
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        issueTableContentsView.setProgressVisible(true);

        issueTableContentsHelper.loadTableOfContentsForContentId(getReaderIssueContentId(), message -> {
            // The dialog may have been closed while the file was loading.
            if (!isAdded()) {
                return;
            }
            issueTableContentsView.setProgressVisible(false);

            // An empty message means the file could not be had: the offline notice is shown when
            // the network is unreachable, otherwise the list stays empty.
            if (Utils.isEmptyString(message)) {
                if (!Utils.isNetworkReachable(requireContext())) {
                    issueTableContentsView.showOfflineMessage();
                }
            } else {
                refreshAdapters();
            }
        });
    }

    /**
     * The reader's document folder is the issue folder, which is named after the issue's content
     * id (see LocalStorageManager).
     */
    private String getReaderIssueContentId() {
        return new File(ReaderDataHolder.getReaderDataHolder().getIssueRootPath()).getName();
    }

    /**
     * One header row per named theme, then its articles; default themes get no header.
     */
    private void refreshAdapters() {
        List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> adaptersList = new ArrayList<>();

        for (IssueTableOfContentsTheme theme : issueTableContentsHelper.getIssueTableOfContentsThemeList()) {
            if (!theme.isDefaultTheme()) {
                IssueTableContentsItemView.IssueTableContentsItemViewAdapter headerAdapter = new IssueTableContentsItemView.IssueTableContentsItemViewAdapter();
                headerAdapter.isHeader = true;
                headerAdapter.theme = theme.themeTitle;
                adaptersList.add(headerAdapter);
            }

            for (IssueTableOfContentsTheme.ArticleEntry articleEntry : theme.getArticlesList()) {
                IssueTableContentsItemView.IssueTableContentsItemViewAdapter articleAdapter = new IssueTableContentsItemView.IssueTableContentsItemViewAdapter();
                articleAdapter.isHeader = false;
                articleAdapter.title = articleEntry.title;
                articleAdapter.description = articleEntry.description;
                adaptersList.add(articleAdapter);
            }
        }

        issueTableContentsView.fillListViewWithAdapters(adaptersList);
    }
}
