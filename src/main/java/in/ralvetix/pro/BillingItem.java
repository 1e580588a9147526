/*
 * Models one bill line as a rate, quantity, total and optional name. fromInput turns typed text
 * into a line: an exact "rate × quantity" form keeps its rate and quantity, while any other
 * expression becomes a single-amount line with quantity 1. write stores lines as two parallel JSON
 * arrays, and read rebuilds them by validating each detailed line through priced.
 */
package in.ralvetix.pro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One normalized, paisa-exact bill line. quantity is always 1 for simple lines. */
final class BillingItem {
    /**
     * Must match the whole input: a rate with at most two decimals (or like ".5"), then * or ×,
     * then a whole-number quantity.
     */
    private static final Pattern RATE_TIMES_QUANTITY =
        Pattern.compile("([0-9]+(?:\\.[0-9]{0,2})?|\\.[0-9]{1,2})\\s*[*×]\\s*([0-9]+)");
    private static final BigDecimal MAX_TOTAL = BigDecimal.valueOf(999999999);
    final double rate;
    final long quantity;
    final double total;
    final String name;

    private BillingItem(double rate, long quantity, double total) {
        this(rate, quantity, total, "");
    }
    private BillingItem(double rate, long quantity, double total, String name) {
        this.name = name; this.rate = rate; this.quantity = quantity; this.total = total;
    }

    BillingItem named(String itemName) { return new BillingItem(rate, quantity, total, itemName); }

    /**
     * The full parse runs first so that invalid input throws even in quantity form. For example,
     * "45*3" becomes rate 45, quantity 3 and total 135, while "45*3+1" becomes a simple line of
     * 136.
     */
    static BillingItem fromInput(String input) {
        double amount = BillingAmount.parse(input);
        Matcher quantityForm = RATE_TIMES_QUANTITY.matcher(input);
        if (quantityForm.matches()) {
            return priced(BillingAmount.parse(quantityForm.group(1)), parseQuantity(quantityForm.group(2)));
        }
        return new BillingItem(amount, 1, amount);
    }

    private static long parseQuantity(String value) {
        try {
            // Digits that overflow a long throw NumberFormatException and, like zero, end in the
            // same message below.
            if (value.matches("[0-9]{1,120}")) {
                long quantity = Long.parseLong(value);
                if (quantity > 0) return quantity;
            }
        } catch (NumberFormatException ignored) { /* normalized below */ }
        throw new IllegalArgumentException("Enter a positive whole-number quantity");
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal form, so 12.5 × 4 gives exactly 50. A
     * rate such as 0.125 fails the two-decimal check.
     */
    private static BillingItem priced(double rate, long quantity) {
        BigDecimal rateDecimal = BigDecimal.valueOf(rate);
        BigDecimal total = rateDecimal.multiply(BigDecimal.valueOf(quantity));
        if (quantity < 1 || rateDecimal.signum() <= 0 || rateDecimal.stripTrailingZeros().scale() > 2
            || total.compareTo(MAX_TOTAL) > 0) {
            throw new IllegalArgumentException("Check the rate, quantity and item total (maximum ₹999,999,999)");
        }
        return new BillingItem(rate, quantity, total.doubleValue());
    }

    // Simple lines are stored as a null entry in itemDetails.
    static void write(JSONObject out, ArrayList<BillingItem> items) throws JSONException {
        // Index i of totals and details describes the same line.
        JSONArray totals = new JSONArray();
        JSONArray details = new JSONArray();
        for (BillingItem item : items) {
            totals.put(item.total);
            if (item.quantity == 1 && item.name.isEmpty()) {
                details.put(JSONObject.NULL);
            } else {
                JSONObject detail = new JSONObject().put("rate", item.rate).put("qty", item.quantity);
                if (!item.name.isEmpty()) detail.put("name", item.name);
                details.put(detail);
            }
        }
        out.put("items", totals).put("itemDetails", details);
    }

    static ArrayList<BillingItem> read(JSONObject document) throws JSONException {
        JSONArray totals = document.getJSONArray("items");
        // A document without itemDetails is read as all simple lines.
        JSONArray details = document.has("itemDetails") ? document.getJSONArray("itemDetails") : null;
        if (details != null && details.length() != totals.length()) throw new JSONException("Item details do not match the bill");
        ArrayList<BillingItem> out = new ArrayList<>();
        for (int i = 0; i < totals.length(); i++) {
            double total = totals.getDouble(i);
            if (details == null || details.isNull(i)) { out.add(new BillingItem(total, 1, total)); continue; }
            JSONObject detail = details.getJSONObject(i);
            BillingItem item;
            // The qty value is converted to text, so both numeric and string values pass through
            // the same quantity checks.
            try { item = priced(detail.getDouble("rate"), parseQuantity(detail.get("qty").toString())); }
            catch (IllegalArgumentException invalid) { throw new JSONException("Invalid item rate or quantity"); }
            // The stored total must exactly equal the total recomputed from the rate and quantity.
            if (item.total != total) throw new JSONException("Item total does not match rate and quantity");
            out.add(item.named(detail.optString("name", "")));
        }
        return out;
    }
}
