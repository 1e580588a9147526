/*
 * Turns one saved bill plus the shop details kept in preferences into styled text sized for a
 * receipt of a given pixel width. format builds everything into a single SpannableStringBuilder in
 * a fixed order: header, bill and customer rows, items, totals, then footer. line adds paragraphs
 * with alignment, bold and size spans. divider and columns measure with the caller's TextPaint, so
 * the caller must lay out the result with that same paint and width. A two-column row becomes one
 * Columns span, which draws the left text at the start and the right text flush against the given
 * width.
 */
package in.ralvetix.pro;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class PrintedReceipt {
    private final JSONObject bill;
    private final List<BillingItem> items;
    private final String billDate;
    private final String shopName;
    private final String address;
    private final String phone;
    private final String gst;
    private final String footer;

    /**
     * Reads the items once through BillingItem.read, which can throw JSONException. Missing
     * preferences fall back to a default shop name and footer, or to empty strings, which format
     * then skips.
     */
    PrintedReceipt(JSONObject bill, SharedPreferences preferences, String billDate) throws JSONException {
        this.bill = bill;
        this.items = BillingItem.read(bill);
        this.billDate = billDate;
        shopName = preferences.getString("name", "My Shop");
        address = preferences.getString("address", "");
        phone = preferences.getString("phone", "");
        gst = preferences.getString("gst", "");
        footer = preferences.getString("footer", "Thank you for shopping!");
    }

    /**
     * The width is in pixels and must match the width of the later layout. The returned text has
     * no trailing newline.
     */
    CharSequence format(TextPaint paint, int width) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        line(text, shopName, Layout.Alignment.ALIGN_CENTER, true, 1.22f);
        if (!address.isEmpty()) line(text, address, Layout.Alignment.ALIGN_CENTER, false, 1f);
        if (!phone.isEmpty()) line(text, "Phone: " + phone, Layout.Alignment.ALIGN_CENTER, false, 1f);
        if (!gst.isEmpty()) line(text, "GSTIN: " + gst, Layout.Alignment.ALIGN_CENTER, false, 1f);
        divider(text, paint, width);
        columns(text, "Bill #" + bill.optLong("id"), billDate, paint, width, false);
        String customer = bill.optString("name");
        // A missing name or the placeholder "Bill New" (any letter case) prints as "Walk-in".
        if (customer.isEmpty() || customer.equalsIgnoreCase("Bill New")) customer = "Walk-in";
        line(text, "Customer: " + customer, Layout.Alignment.ALIGN_NORMAL, false, 1f);
        String mobile = bill.optString("mobile");
        if (!mobile.isEmpty()) line(text, "Mobile: +91 " + mobile, Layout.Alignment.ALIGN_NORMAL, false, 1f);
        divider(text, paint, width);

        for (int i = 0; i < items.size(); i++) {
            BillingItem item = items.get(i);
            // Unnamed items are numbered from 1, so the third unnamed item prints as "Item 3".
            String name = item.name.isEmpty() ? "Item " + (i + 1) : item.name;
            line(text, name, Layout.Alignment.ALIGN_NORMAL, true, 1f);
            // The row is built as quantity, " x ", then rate. For example, a rate of 45 and a
            // total of 90 give "… x 45.00" on the left and "90.00" on the right.
            columns(text, item.quantity + " x " + amount(item.rate), amount(item.total), paint, width, false);
        }

        divider(text, paint, width);
        // Missing keys in the bill count as 0, so an empty bill still prints zero totals.
        double total = bill.optDouble("total", 0);
        double paid = bill.optDouble("paid", 0);
        columns(text, "Subtotal", amount(bill.optDouble("subtotal", 0)), paint, width, false);
        double discount = bill.optDouble("discount", 0);
        // The discount row appears only for a positive discount and is shown with a leading minus
        // sign.
        if (discount > 0) columns(text, "Discount", "-" + amount(discount), paint, width, false);
        columns(text, "TOTAL", "Rs. " + amount(total), paint, width, true);
        // Only a mode of exactly "credit" changes the label; every other mode, or no mode, prints
        // "Cash paid".
        columns(text, "credit".equals(bill.optString("mode")) ? "Credit paid" : "Cash paid", amount(paid), paint, width, false);
        // The balance never goes below zero. With a total of 100 and 120 paid, it prints 0.00, not
        // -20.00.
        columns(text, "Balance", amount(Math.max(0, total - paid)), paint, width, false);
        divider(text, paint, width);
        if (!footer.isEmpty()) line(text, footer, Layout.Alignment.ALIGN_CENTER, false, 1f);
        line(text, "Smart Billing Pro", Layout.Alignment.ALIGN_CENTER, false, 1f);
        // The last line call always appends a newline, because its text is a non-empty literal.
        // Removing that newline avoids an empty final line in the layout.
        text.delete(text.length() - 1, text.length());
        return text;
    }

    /**
     * Locale.US keeps the decimal point as '.' whatever the device locale is, so 12.5 becomes
     * "12.50".
     */
    private static String amount(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Each call adds one paragraph. Empty values add nothing, not even a blank line.
     */
    private static void line(SpannableStringBuilder text, String value, Layout.Alignment alignment,
            boolean bold, float scale) {
        if (value.isEmpty()) return;
        int start = text.length();
        text.append(value).append('\n');
        int end = text.length();
        // The alignment span covers the newline because it styles the whole paragraph. The bold
        // and size spans stop before the newline.
        if (alignment != Layout.Alignment.ALIGN_NORMAL)
            text.setSpan(new AlignmentSpan.Standard(alignment), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold) text.setSpan(new StyleSpan(Typeface.BOLD), start, end - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (scale != 1f)
            text.setSpan(new RelativeSizeSpan(scale), start, end - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void divider(SpannableStringBuilder text, TextPaint paint, int width) {
        // The dash count is the width divided by one dash's width, rounded down. For example,
        // width 180 with 6 px dashes gives 30 dashes.
        int count = (int) (width / paint.measureText("-"));
        for (int i = 0; i < count; i++) text.append('-');
        text.append('\n');
    }

    private static void columns(SpannableStringBuilder text, String left, String right, TextPaint paint,
            int width, boolean bold) {
        // A copy is made so that setting bold does not change the caller's paint, which later lays
        // out the whole receipt.
        Paint measured = new Paint(paint);
        if (bold) measured.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
        // Too wide for one row: put the right column on its own line, right-aligned.
        if (measured.measureText(left) + measured.measureText(right) + measured.measureText("  ") > width) {
            line(text, left, Layout.Alignment.ALIGN_NORMAL, bold, 1f);
            line(text, right, Layout.Alignment.ALIGN_OPPOSITE, bold, 1f);
            return;
        }
        int start = text.length();
        // The plain text stays in the buffer, but the span covers it and draws the row itself. The
        // newline is left outside the span so the row still ends its line.
        text.append(left).append("  ").append(right);
        text.setSpan(new Columns(left, right, width, bold), start, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append('\n');
    }

    private static final class Columns extends ReplacementSpan {
        private final String left;
        private final String right;
        private final int width;
        private final boolean bold;

        Columns(String left, String right, int width, boolean bold) {
            this.left = left;
            this.right = right;
            this.width = width;
            this.bold = bold;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The font metrics come from the paint, so a span row is as tall as an ordinary text
            // line. Returning the full width makes the row fill its line.
            if (fm != null) paint.getFontMetricsInt(fm);
            return width;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                int bottom, Paint paint) {
            Paint measured = new Paint(paint);
            if (bold) measured.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
            canvas.drawText(left, x, y, measured);
            // The right text is placed by its own measured width, so it ends exactly at x plus
            // width.
            canvas.drawText(right, x + width - measured.measureText(right), y, measured);
        }
    }
}
