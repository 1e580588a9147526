/*
 * Print-framework adapter that renders a PrintedReceipt as PDF pages. onLayout finds the page's
 * content area, picks a text width and size, formats the receipt into one StaticLayout and records
 * where each page starts. Those results are stored in fields that onWrite reads, so onWrite relies
 * on an earlier successful onLayout. onWrite draws each requested page's vertical slice of the
 * layout into a PrintedPdfDocument and writes it to the destination.
 */
package in.ralvetix.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class ReceiptPrintAdapter extends PrintDocumentAdapter {
    private final Context context;
    private final String name;
    private final PrintedReceipt receipt;
    /**
     * These are the layout y offsets where each page begins. The first entry is always 0.
     */
    private final List<Integer> pageStarts = new ArrayList<>();
    private PrintAttributes attributes;
    private StaticLayout layout;

    ReceiptPrintAdapter(Context context, String name, PrintedReceipt receipt) {
        this.context = context;
        this.name = name;
        this.receipt = receipt;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
            CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        Rect contentRect;
        // A throwaway document is created only to read the content rectangle for these attributes.
        PrintedPdfDocument probe = new PrintedPdfDocument(context, newAttributes);
        try {
            contentRect = probe.getPageContentRect();
        } finally {
            probe.close();
        }
        if (contentRect.width() <= 0 || contentRect.height() <= 0) {
            callback.onLayoutFailed("Select a larger paper size");
            return;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        // The text column is at most 180 px and leaves 10 px of the content width spare. Content
        // 160 px gives 150 px at size 9; content 400 px gives 180 px at size 10.
        int textWidth = Math.min(180, contentRect.width() - 10);
        if (textWidth < 72) {
            callback.onLayoutFailed("Select a larger paper size");
            return;
        }
        // The size must be set before format, because format measures dividers and columns with
        // this paint.
        paint.setTextSize(textWidth < 170 ? 9f : 10f);
        CharSequence text = receipt.format(paint, textWidth);
        // The layout uses the same paint and width that format measured with, so dividers and span
        // rows fit exactly.
        layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .build();
        // Split the layout into pages at line boundaries, keeping a 12px margin.
        pageStarts.clear();
        pageStarts.add(0);
        int start = 0;
        for (int line = 0; line < layout.getLineCount(); line++) {
            int end = layout.getLineBottom(line);
            int top = layout.getLineTop(line);
            // A line taller than the usable height (content height minus 12) can never fit on a
            // page, so layout fails.
            if (end - top > contentRect.height() - 12) {
                callback.onLayoutFailed("Select a larger paper size");
                return;
            }
            if (end - start > contentRect.height() - 12) {
                pageStarts.add(top);
                start = top;
            }
        }
        attributes = newAttributes;
        PrintDocumentInfo document = new PrintDocumentInfo.Builder(name + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageStarts.size())
                .build();
        // The layout is reported as changed whenever the attributes differ from the previous ones.
        callback.onLayoutFinished(document, !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
            CancellationSignal cancellationSignal, WriteResultCallback callback) {
        List<PageRange> written = new ArrayList<>();
        // This uses the attributes saved by the last successful onLayout.
        PrintedPdfDocument document = new PrintedPdfDocument(context, attributes);
        try (FileOutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(destination)) {
            Rect contentRect = document.getPageContentRect();
            for (int page = 0; page < pageStarts.size(); page++) {
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                // Page indices are zero-based, and pages outside the requested ranges are skipped.
                if (!includes(pages, page)) {
                    continue;
                }
                int top = pageStarts.get(page);
                // The last page runs to the bottom of the layout.
                int bottom = page + 1 < pageStarts.size() ? pageStarts.get(page + 1) : layout.getHeight();
                PdfDocument.Page receiptPage = document.startPage(page);
                Canvas canvas = receiptPage.getCanvas();
                canvas.save();
                // The receipt column is centred horizontally. The 6 px top offset uses half of the
                // 12 px reserved in onLayout.
                int left = contentRect.left + (contentRect.width() - layout.getWidth()) / 2;
                int printableTop = contentRect.top + 6;
                // Clipping to this page's slice keeps lines from neighbouring pages off the page,
                // and the translate moves the slice's top to the printable top.
                canvas.clipRect(left, printableTop, left + layout.getWidth(),
                        printableTop + bottom - top);
                canvas.translate(left, printableTop - top);
                layout.draw(canvas);
                canvas.restore();
                document.finishPage(receiptPage);
                written.add(new PageRange(page, page));
            }
            // PDF bytes are written only when at least one page was drawn.
            if (!written.isEmpty()) document.writeTo(output);
        } catch (IOException e) {
            callback.onWriteFailed("Could not write the receipt");
            return;
        } finally {
            // The document is closed on every path, including a cancel return and a write failure.
            document.close();
        }
        // A cancel that arrives after the loop is still reported as cancelled rather than
        // finished.
        if (cancellationSignal.isCanceled()) callback.onWriteCancelled();
        else callback.onWriteFinished(written.toArray(new PageRange[0]));
    }

    /**
     * Ranges are inclusive at both ends. PageRange.ALL_PAGES spans 0 to Integer.MAX_VALUE, so it
     * matches every page.
     */
    private static boolean includes(PageRange[] ranges, int page) {
        for (PageRange range : ranges) {
            if (page >= range.getStart() && page <= range.getEnd()) return true;
        }
        return false;
    }
}
