/*
 * Shows a full-screen dialog with a RailwayView listing the cover and every page thumbnail.
 * onCreate takes the shared ReaderDataHolder, and onActivityCreated finds the ReaderViewController
 * among the parent fragment manager's fragments. It then builds one item per page, holding its
 * selection state, thumbnail path, 1-based number and alignment, and hands them to the view. When
 * the dialog appears, the railway is centred on the current page. Tapping the cover or a page
 * sends the controller there and closes the dialog.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.myguitarmag.R;
import com.melvarex.reader.RailwayItemView.RailwayItemViewAdapter;
import com.melvarex.reader.RailwayItemView.ThumbnailAlignment;
import com.melvarex.reader.RailwayView.RailwayViewAdapter;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderDataHolder.LandscapeMode;
import com.melvarex.viewer.controller.ReaderDataHolder.ReadingDirection;
import com.melvarex.viewer.controller.ReaderViewController;

public class RailwayFragment extends AppCompatDialogFragment {

    private ReaderDataHolder readerDataHolder;
    private ReaderViewController readerViewController;
    private RailwayView railwayView;

    public static RailwayFragment newInstance() {
        return new RailwayFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen theme set here is what getTheme() returns to onCreateDialog below.
        setStyle(AppCompatDialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);

        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_railway_layout, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog built with this fragment's theme; its window animation slides instead of
        // using the default.
        Dialog dialog = new Dialog(requireContext(), getTheme());
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;

        // Runs once the dialog is shown, by which point onActivityCreated has set railwayView and
        // readerViewController.
        dialog.setOnShowListener(dialogInterface -> {
            // Scrolling toward the right is requested only for right-to-left reading in landscape.
            boolean scrollToRight = readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT &&
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            railwayView.centerRailwayAtPosition(readerViewController.getCurrentPageIndex(), scrollToRight);
        });

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment placed in reader_fragment_layout must be a ReaderViewController, or this
        // cast fails.
        readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);

        // The root of reader_railway_layout must itself be a RailwayView.
        railwayView = (RailwayView) getView();
        railwayView.setRailwayViewCallback(railwayViewCallback);
        fillViewAdaptersFromModel();
    }

    private void fillViewAdaptersFromModel() {
        RailwayViewAdapter railwayViewAdapter = new RailwayViewAdapter();
        // The cover is the last page when reading right to left and the first page otherwise,
        // matching getCoverIndex below.
        railwayViewAdapter.coverFilePath = readerDataHolder.getThumbnailPathAtIndex(getCoverIndex());
        railwayViewAdapter.isSeekbarInverted = readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT;

        // Pages are shown singly when landscape is forced to single pages or the activity is
        // portrait only. In that case every thumbnail is centred.
        boolean isOnSingleMode = readerDataHolder.getLandscapeMode() == LandscapeMode.SINGLE_PAGE_ONLY ||
                ((ReaderActivity) getActivity()).getReaderOrientation() == ReaderDataHolder.ReaderOrientation.PORTRAIT_ONLY;

        for (int pageIndex = 0; pageIndex < readerDataHolder.getDocumentPagesCount(); pageIndex++) {
            RailwayItemViewAdapter railwayItemViewAdapter = new RailwayItemViewAdapter();
            // The current page list can hold two indices when a spread is shown, so both of its
            // pages are marked selected.
            railwayItemViewAdapter.isSelected = readerViewController.getCurrentPageIndexList().contains(pageIndex);
            railwayItemViewAdapter.thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(pageIndex);
            railwayItemViewAdapter.pageNumber = pageIndex + 1;

            railwayItemViewAdapter.thumbnailAlignment = getThumbnailAlignment(pageIndex, isOnSingleMode);
            railwayViewAdapter.railwayItemViewAdapterList.add(railwayItemViewAdapter);
        }

        railwayView.fillViewWithData(railwayViewAdapter);
    }

    private int getCoverIndex() {
        return readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT
                ? readerDataHolder.getDocumentPagesCount() - 1
                : 0;
    }

    private ThumbnailAlignment getThumbnailAlignment(int pageIndex, boolean isOnSingleMode) {
        // With an even page count, the last page has no partner. For 10 pages, index 0 stands
        // alone, 1–2 through 7–8 pair up, and index 9 stands alone. With 11 pages, 9–10 pair up.
        boolean isLastOddPage = (readerDataHolder.getDocumentPagesCount() % 2 == 0) &&
                (pageIndex == readerDataHolder.getDocumentPagesCount() - 1);

        if (isOnSingleMode ||
                pageIndex == 0 ||
                isLastOddPage) {
            return ThumbnailAlignment.CENTER;
        } else if (pageIndex % 2 == 1) {
            if (readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT) {
                return ThumbnailAlignment.TO_LEFT;
            } else {
                return ThumbnailAlignment.TO_RIGHT;
            }
        } else {
            if (readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT) {
                return ThumbnailAlignment.TO_RIGHT;
            } else {
                return ThumbnailAlignment.TO_LEFT;
            }
        }
    }

    /**
     * Both taps navigate before dismissing, so the reader is already on the chosen page when the
     * dialog closes.
     */
    private final RailwayView.RailwayViewCallback railwayViewCallback = new RailwayView.RailwayViewCallback() {

        @Override
        public void onCoverThumbClicked() {
            readerViewController.goToPage(getCoverIndex());
            dismiss();
        }

        @Override
        public void onPageClickedAtIndex(int pageIndex) {
            readerViewController.goToPage(pageIndex);
            dismiss();
        }
    };

}
