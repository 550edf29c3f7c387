package com.melvarex.viewer.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The viewer's PDF engine: one open PDF document, with the calls of a MuPDF-style core (password,
 * page count and sizes, drawing a page or a patch of it into a Bitmap, thumbnails, text search)
 * and the display state of the reader (one or two pages per view, right-to-left reading).
 * <p>
 * It hands on to pdfbox-android: {@code PDFBoxResourceLoader.init(context)} must have run before
 * a core is built (ReaderActivity does it). Pages are addressed by their 0-based index in the
 * document; sizes and rectangles are in PDF points, origin at the page's top-left corner. The calls
 * that read the document (drawing, thumbnails, search, password) are serialised on the core, so
 * it may be used from the viewer's render thread, the thumbnail task and the search task at once;
 * the page count, page sizes and display state are read without waiting for them, so the main
 * thread never blocks behind a render.
 */
public class PDFCore {

    private static final PointF DEFAULT_PAGE_SIZE = new PointF(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());

    private final File documentFile;
    private volatile PDDocument document;
    private PDFRenderer pdfRenderer;
    private boolean passwordNeeded;
    private volatile int pageCount;
    private volatile int displayedPagesCount = 1;
    private volatile boolean readingInverted;
    /**
     * Displayed size of each page, read once the document is open.
     */
    private volatile PointF[] pageSizes = new PointF[0];
    /**
     * Text of each page already searched, kept for the next searches.
     */
    private final SparseArray<PageText> pageTexts = new SparseArray<>();

    /**
     * Opens the document. A document protected by a user password stays closed until
     * {@link #authenticatePassword(String)} succeeds.
     *
     * @throws IOException if the file is missing or is not a readable PDF
     */
    public PDFCore(String documentPath) throws IOException {
        documentFile = new File(documentPath);
        if (!documentFile.isFile()) {
            throw new FileNotFoundException(documentPath);
        }
        try {
            openDocument("");
        } catch (InvalidPasswordException exception) {
            passwordNeeded = true;
        }
    }

    private void openDocument(String password) throws IOException {
        PDDocument openedDocument = PDDocument.load(documentFile, password);
        int numberOfPages = openedDocument.getNumberOfPages();
        PointF[] sizes = new PointF[numberOfPages];
        for (int pageIndex = 0; pageIndex < numberOfPages; pageIndex++) {
            PDPage page = openedDocument.getPage(pageIndex);
            PDRectangle cropBox = page.getCropBox();
            sizes[pageIndex] = page.getRotation() % 180 != 0
                    ? new PointF(cropBox.getHeight(), cropBox.getWidth())
                    : new PointF(cropBox.getWidth(), cropBox.getHeight());
        }
        pdfRenderer = new PDFRenderer(openedDocument);
        pageSizes = sizes;
        pageCount = numberOfPages;
        document = openedDocument;
    }

    // MARK: - Password

    /**
     * @return true while the document is protected by a password not given yet
     */
    public synchronized boolean needsPassword() {
        return passwordNeeded && document == null;
    }

    /**
     * Opens the document with that password.
     *
     * @return true when the document is open (also when it needed no password)
     */
    public synchronized boolean authenticatePassword(String password) {
        if (document != null) {
            return true;
        }
        if (password == null) {
            return false;
        }
        try {
            openDocument(password);
            return true;
        } catch (IOException exception) {
            // InvalidPasswordException for a wrong password
            return false;
        }
    }

    // MARK: - Pages and display

    /**
     * @return the number of pages of the document, 0 while it is not open
     */
    public int getPageCount() {
        return pageCount;
    }

    /**
     * @return the number of views of the reader: one per page in single-page display; in
     * double-page display the first page alone, then the pages two by two (a last even page alone)
     */
    public int countViews() {
        if (displayedPagesCount == 2 && pageCount > 0) {
            return pageCount / 2 + 1;
        }
        return pageCount;
    }

    /**
     * @return 2 in double-page display, 1 otherwise
     */
    public int getDisplayedPagesCount() {
        return displayedPagesCount;
    }

    /**
     * @param displayedPagesCount 2 for double-page display, 1 for single pages
     */
    public void setDisplayedPagesCount(int displayedPagesCount) {
        this.displayedPagesCount = displayedPagesCount == 2 ? 2 : 1;
    }

    /**
     * @return true when the document is read right to left
     */
    public boolean isReadingInverted() {
        return readingInverted;
    }

    public void setReadingInverted(boolean readingInverted) {
        this.readingInverted = readingInverted;
    }

    /**
     * @return the page's displayed size (crop box, turned by the page's rotation) in points; an
     * A4 portrait size for a page the document does not have
     */
    public PointF getPageSize(int pageIndex) {
        PointF[] sizes = pageSizes;
        PointF pageSize = pageIndex >= 0 && pageIndex < sizes.length ? sizes[pageIndex] : DEFAULT_PAGE_SIZE;
        return new PointF(pageSize.x, pageSize.y);
    }

    // MARK: - Drawing

    /**
     * Draws a patch of the page, as if the whole page were drawn at pageWidth x pageHeight pixels:
     * the pixels from (patchX, patchY) go to the bitmap's top-left corner, the rest of the bitmap
     * is filled with the part of the page after it. The bitmap is first painted white.
     *
     * @return false when the page could not be drawn (the bitmap then stays white)
     */
    public synchronized boolean drawPage(Bitmap bitmap, int pageIndex, int pageWidth, int pageHeight, int patchX, int patchY) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (document == null || pageIndex < 0 || pageIndex >= pageCount) {
            return false;
        }
        PointF pageSize = getPageSize(pageIndex);
        canvas.translate(-patchX, -patchY);
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);
        try {
            pdfRenderer.renderPageToGraphics(pageIndex, backgroundPaint, canvas,
                    pageWidth / pageSize.x, pageHeight / pageSize.y);
            return true;
        } catch (IOException | RuntimeException exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Renders a whole page at the given width, keeping its proportions.
     *
     * @param position 0-based page index
     * @return the page image, or null when it cannot be drawn
     */
    public synchronized Bitmap thumbOfPageAtPosition(int position, int width) {
        if (document == null || position < 0 || position >= pageCount || width <= 0) {
            return null;
        }
        PointF pageSize = getPageSize(position);
        int height = Math.max(1, Math.round(width * pageSize.y / pageSize.x));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (!drawPage(bitmap, position, width, height, 0, 0)) {
            bitmap.recycle();
            return null;
        }
        return bitmap;
    }

    // MARK: - Text search

    /**
     * Finds every occurrence of the text on a page, ignoring case. Words are separated by one
     * space and a line break counts as a space.
     *
     * @return one rectangle per line of each occurrence, in points; empty when nothing is found
     */
    public synchronized RectF[] searchPage(int pageIndex, String text) {
        List<RectF> hits = new ArrayList<>();
        PageText pageText = getPageText(pageIndex);
        String searchedText = toSearchableText(text.trim());
        if (pageText == null || searchedText.isEmpty()) {
            return new RectF[0];
        }

        int start = pageText.searchableText.indexOf(searchedText);
        while (start >= 0) {
            int end = start + searchedText.length();
            RectF lineRect = null;
            for (int index = start; index < end; index++) {
                TextPosition textPosition = pageText.positions.get(index);
                if (textPosition == null) {
                    continue;
                }
                RectF charRect = new RectF(textPosition.getXDirAdj(),
                        textPosition.getYDirAdj() - textPosition.getHeightDir(),
                        textPosition.getXDirAdj() + textPosition.getWidthDirAdj(),
                        textPosition.getYDirAdj());
                if (lineRect != null && Math.abs(lineRect.bottom - charRect.bottom) < charRect.height() / 2) {
                    lineRect.union(charRect);
                } else {
                    if (lineRect != null) {
                        hits.add(lineRect);
                    }
                    lineRect = charRect;
                }
            }
            if (lineRect != null) {
                hits.add(lineRect);
            }
            start = pageText.searchableText.indexOf(searchedText, end);
        }
        return hits.toArray(new RectF[0]);
    }

    private PageText getPageText(int pageIndex) {
        if (document == null || pageIndex < 0 || pageIndex >= pageCount) {
            return null;
        }
        PageText pageText = pageTexts.get(pageIndex);
        if (pageText == null) {
            pageText = new PageText();
            try {
                PageTextStripper pageTextStripper = new PageTextStripper(pageText);
                pageTextStripper.setSortByPosition(true);
                // The stripper counts pages from 1.
                pageTextStripper.setStartPage(pageIndex + 1);
                pageTextStripper.setEndPage(pageIndex + 1);
                pageTextStripper.getText(document);
            } catch (IOException | RuntimeException exception) {
                exception.printStackTrace();
            }
            pageText.searchableText = toSearchableText(pageText.textBuilder.toString());
            pageText.textBuilder = null;
            pageTexts.put(pageIndex, pageText);
        }
        return pageText;
    }

    /**
     * Lower case, one char for one char, so indexes in the result are indexes in the text.
     */
    private static String toSearchableText(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = Character.isWhitespace(chars[index]) ? ' ' : Character.toLowerCase(chars[index]);
        }
        return new String(chars);
    }

    /**
     * The text of a page, with the text position of each of its chars (null for separators).
     */
    private static class PageText {
        private StringBuilder textBuilder = new StringBuilder();
        private String searchableText = "";
        private final List<TextPosition> positions = new ArrayList<>();
    }

    private static class PageTextStripper extends PDFTextStripper {
        private final PageText pageText;

        private PageTextStripper(PageText pageText) throws IOException {
            this.pageText = pageText;
        }

        @Override
        protected void writeString(String text, List<TextPosition> textPositions) {
            for (TextPosition textPosition : textPositions) {
                String unicode = textPosition.getUnicode();
                for (int index = 0; index < unicode.length(); index++) {
                    pageText.textBuilder.append(unicode.charAt(index));
                    pageText.positions.add(textPosition);
                }
            }
        }

        @Override
        protected void writeWordSeparator() {
            appendSeparator();
        }

        @Override
        protected void writeLineSeparator() {
            appendSeparator();
        }

        private void appendSeparator() {
            pageText.textBuilder.append(' ');
            pageText.positions.add(null);
        }
    }

    // MARK: - Release

    /**
     * Closes the document. Later calls draw nothing and find nothing; the page count and sizes
     * stay as they were, for the views still on screen.
     */
    public synchronized void onDestroy() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        document = null;
        pdfRenderer = null;
        pageTexts.clear();
    }
}
