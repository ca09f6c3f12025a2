package ru.ralvitor.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host stand-in for pdfium, Android's native PDF renderer, which cannot load here: PdfiumCore's
 * native calls that PDFView makes. A document has the page count of its page tree's /Count (1 if
 * none), every page is A4 and renders as a blank white page.
 */
@Implements(PdfiumCore.class)
public class ShadowPdfiumCore {
    private static final Pattern COUNT = Pattern.compile("/Count\\s*(\\d+)");

    @RealObject
    private PdfiumCore mCore;
    private final List<Integer> mPageCounts = new ArrayList<>();

    /** Reads the whole file: the stand-in opens documents from memory. */
    @Implementation
    protected PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        try (ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            return mCore.newDocument(in.readAllBytes(), password);
        }
    }

    /** The document's handle is its index + 1. */
    @Implementation
    protected synchronized long nativeOpenMemDocument(byte[] data, String password) {
        int pages = 0;
        Matcher count = COUNT.matcher(new String(data, StandardCharsets.ISO_8859_1));
        while (count.find()) {
            pages = Math.max(pages, Integer.parseInt(count.group(1)));
        }
        mPageCounts.add(Math.max(pages, 1));
        return mPageCounts.size();
    }

    @Implementation
    protected synchronized int nativeGetPageCount(long document) {
        return mPageCounts.get((int) document - 1);
    }

    /** A4 (595 x 842 points) in pixels at dpi. */
    @Implementation
    protected Size nativeGetPageSizeByIndex(long document, int index, int dpi) {
        return new Size(595 * dpi / 72, 842 * dpi / 72);
    }

    @Implementation
    protected void nativeRenderPageBitmap(long page, Bitmap bitmap, int dpi, int startX, int startY,
            int drawSizeHor, int drawSizeVer, boolean renderAnnot) {
        bitmap.eraseColor(Color.WHITE);
    }
}
