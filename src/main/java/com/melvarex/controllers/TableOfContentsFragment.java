/*
 * Shows the table of contents for one issue, identified by an id passed in the fragment arguments.
 * After the view is created, it looks up the issue in the shared GenericMagDataHolder. It then
 * asks the IssueTableContentsHelper singleton to load the contents while a progress indicator
 * shows. The load callback either shows an offline message or flattens the helper's theme list
 * into row adapters for the list view.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueTableContentsItemView;
import com.melvarex.views.cover.IssueTableContentsView;

import java.util.ArrayList;
import java.util.List;

public class TableOfContentsFragment extends Fragment
{
  private static final String SELECTED_ISSUE = "selectedIssue";
  private IssueTableContentsView issueTableContentsView;
  private IssueTableContentsHelper issueTableContentsHelper;

  /**
   * The id travels in the arguments Bundle, so it survives fragment recreation, unlike a
   * constructor parameter would.
   */
  public static TableOfContentsFragment newInstance(String issueIDToSelect)
  {
    final TableOfContentsFragment tableOfContentsFragment;
    final Bundle args;

    tableOfContentsFragment = new TableOfContentsFragment();

    args = new Bundle();
    args.putString(SELECTED_ISSUE, issueIDToSelect);
    tableOfContentsFragment.setArguments(args);

    return tableOfContentsFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    issueTableContentsView = (IssueTableContentsView) inflater.inflate(R.layout.issue_table_contents_layout, container, false);
    return issueTableContentsView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    final String issueContentId;
    final Issue issue;

    // A missing argument becomes an empty id, which is passed to the lookup as is.
    issueContentId = getArguments().getString(SELECTED_ISSUE, "");

    issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(issueContentId);

    issueTableContentsHelper = IssueTableContentsHelper.getIssueTableContentsHelper();

    issueTableContentsView.setProgressVisible(true);

    // The callback hides the progress indicator in both branches. refreshAdapters reads the
    // helper's theme list, so it runs only after loading reports a non-empty message.
    issueTableContentsHelper.loadTableOfContentsForIssue(issue, message -> {
      issueTableContentsView.setProgressVisible(false);

      if (Utils.isEmptyString(message))
      {
        // An empty message while the network is up leaves the list blank. The offline message
        // appears only when the device is offline.
        if (!Utils.isNetworkReachable(requireContext()))
          issueTableContentsView.showOfflineMessage();
      }
      else
        refreshAdapters();
    });
  }

  private void refreshAdapters()
  {
    final List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList;
    IssueTableContentsItemView.IssueTableContentsItemViewAdapter issueTableContentsItemViewAdapter;

    issueTableContentsItemViewAdapterList = new ArrayList<>();

    // Each non-default theme adds a header row followed by one row per article, while the default
    // theme's articles get no header. Example: a default theme with two articles and a named theme
    // with one article yield article, article, header, article.
    for (IssueTableOfContentsTheme issueTableOfContentsTheme : issueTableContentsHelper.getIssueTableOfContentsThemeList())
    {
      if (!issueTableOfContentsTheme.isDefaultTheme())
      {
        issueTableContentsItemViewAdapter = new IssueTableContentsItemView.IssueTableContentsItemViewAdapter();
        issueTableContentsItemViewAdapter.isHeader = true;
        issueTableContentsItemViewAdapter.theme = issueTableOfContentsTheme.themeTitle;
        issueTableContentsItemViewAdapterList.add(issueTableContentsItemViewAdapter);
      }

      for (IssueTableOfContentsTheme.ArticleEntry articleEntry : issueTableOfContentsTheme.getArticlesList())
      {
        issueTableContentsItemViewAdapter = new IssueTableContentsItemView.IssueTableContentsItemViewAdapter();
        issueTableContentsItemViewAdapter.isHeader = false;
        issueTableContentsItemViewAdapter.title = articleEntry.title;
        issueTableContentsItemViewAdapter.description = articleEntry.description;
        issueTableContentsItemViewAdapterList.add(issueTableContentsItemViewAdapter);
      }
    }

    issueTableContentsView.fillListViewWithAdapters(issueTableContentsItemViewAdapterList);
  }
}
