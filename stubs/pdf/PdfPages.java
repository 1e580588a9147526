/*
 * Stand-in for the native half of the device's PDF renderer (android.graphics.pdf.PdfDocument),
 * which Robolectric lacks. It keeps the size of each finished page, and writeTo writes a plain PDF
 * with one page of that size per finished page; what is drawn on a page is not rendered. It is
 * installed by shadows= in robolectric.properties.
 */
package pdf;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class PdfPages {
    private static final Map<Long, List<int[]>> DOCUMENTS = new HashMap<>();
    private static long next;

    @Implementation
    protected synchronized long nativeCreateDocument() {
        DOCUMENTS.put(++next, new ArrayList<>());
        return next;
    }

    /**
     * The page is added now and counts once nativeFinishPage closes it. It is drawn on a plain
     * canvas of the host's, whose drawing is not kept.
     */
    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right,
            int bottom) {
        DOCUMENTS.get(document).add(new int[]{width, height, 0});
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        List<int[]> pages = DOCUMENTS.get(document);
        pages.get(pages.size() - 1)[2] = 1;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null);
        for (int[] page : DOCUMENTS.get(document)) {
            if (page[2] == 0) continue;
            kids.append(objects.size() + 1).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page[0] + " " + page[1] + "] >>");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + (objects.size() - 2) + " >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            table.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(table).append("trailer\n<< /Size ").append(objects.size() + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long document) {
        DOCUMENTS.remove(document);
    }
}
