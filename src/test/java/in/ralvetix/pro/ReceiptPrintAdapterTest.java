/*
 * Checks the receipt as printed. PrintedReceipt is built from a bill's JSON, the shop preferences
 * and a fixed time string, then formatted to text at a width of 180. ReceiptPrintAdapter lays that
 * receipt out on roll paper of a given width and writes it as a PDF. The layout and write
 * callbacks are captured in arrays because the adapter answers through them.
 */
package in.ralvetix.pro;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.text.TextPaint;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences shop = context.getSharedPreferences("shop", Context.MODE_PRIVATE);

    private PrintedReceipt receipt(String bill) throws Exception {
        return new PrintedReceipt(new JSONObject(bill), shop, "24/12/2026 10:00");
    }

    @Test
    public void theReceiptShowsTheShopCustomerAndTotals() throws Exception {
        shop.edit().putString("name", "Ravi Stores").putString("gst", "29ABCDE1234F1Z5").putString("footer", "").commit();
        // The name "bill new" is printed as Walk-in, the mobile gains +91, and the null second
        // detail prints as "Item 2". Paid is 200 against a total of 150 on credit, yet the balance
        // shows 0.00.
        String text = receipt("{\"id\":4,\"name\":\"bill new\",\"mobile\":\"98765\",\"items\":[135,20],"
                + "\"itemDetails\":[{\"rate\":45,\"qty\":3,\"name\":\"Tea\"},null],\"subtotal\":155,\"discount\":5,"
                + "\"total\":150,\"paid\":200,\"mode\":\"credit\"}").format(new TextPaint(), 180).toString();
        for (String line : new String[]{"Ravi Stores\nGSTIN: 29ABCDE1234F1Z5\n", "Bill #4", "Customer: Walk-in\nMobile: +91 98765\n",
                "Tea\n3 x 45.00  135.00", "Item 2\n", "Discount  -5.00", "TOTAL  Rs. 150.00", "Credit paid  200.00", "Balance  0.00"})
            assertTrue(line, text.contains(line));
        // An empty footer prints no thanks line, and the receipt ends with the app name.
        assertFalse(text.contains("Thank you"));
        assertTrue(text.endsWith("Smart Billing Pro"));
        // A bill with no mode and no paid amount prints Cash paid 0.00.
        assertTrue(receipt("{\"name\":\"Asha\",\"items\":[]}").format(new TextPaint(), 180).toString().contains("Cash paid  0.00"));
    }

    private static PrintAttributes paper(int mils) {
        // Media sizes are in thousandths of an inch, so paper(1000) is a one-inch roll and
        // paper(3000) a three-inch roll, each four times as long as it is wide, at 300 dpi with no
        // margins.
        return new PrintAttributes.Builder().setMediaSize(new PrintAttributes.MediaSize("roll", "roll", mils, mils * 4))
                .setResolution(new PrintAttributes.Resolution("dpi", "dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
    }

    private static String layout(ReceiptPrintAdapter adapter, PrintAttributes paper) {
        String[] result = new String[1];
        // onLayout is called with no old attributes and no extras, and the callback must fire
        // before it returns; otherwise result[0] stays null.
        adapter.onLayout(null, paper, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { result[0] = info.getPageCount() + " page"; }
            @Override public void onLayoutFailed(CharSequence error) { result[0] = error.toString(); }
        }, null);
        return result[0];
    }

    @Test
    public void theReceiptIsLaidOutAndWrittenAsPdf() throws Exception {
        ReceiptPrintAdapter adapter = new ReceiptPrintAdapter(context, "Bill #1", receipt("{\"id\":1,\"items\":[10]}"));
        // One inch is too narrow and fails the layout; three inches fits the receipt on one page.
        assertEquals("Select a larger paper size", layout(adapter, paper(1000)));
        assertEquals("1 page", layout(adapter, paper(3000)));
        File pdf = new File(context.getCacheDir(), "bill.pdf");
        PageRange[][] written = new PageRange[1][];
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(pdf,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY), new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { written[0] = pages; }
                });
        // The written range ending at page index 0 means one page, and the file begins with the
        // PDF header.
        assertEquals(0, written[0][0].getEnd());
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
    }
}
