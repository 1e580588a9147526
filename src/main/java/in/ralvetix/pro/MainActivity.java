/*
 * The launcher activity. It builds the billing screen in code and joins the store, the licence,
 * the "shop" preferences and the dialogs for products, saved bills, shop settings, backup and the
 * licence. Every write to the bills table first asks LicenseManager.canWrite and, when refused,
 * shows LicenseManager.summary and writes nothing.
 */
package in.ralvetix.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches on them to choose
     * importProducts, writeBackup, restore or chooseDrive.
     */
    private static final int IMPORT = 1, BACKUP = 2, RESTORE = 3, DRIVE = 4;
    /**
     * Shared by the bill's amount field and the per-product amount dialog, since both are parsed
     * by BillingItem.fromInput.
     */
    private static final String AMOUNT_HINT = "Amount or calculation, e.g. 45*3";
    /**
     * The shop fields in "shop", with the defaults that PrintedReceipt and the backup use.
     */
    private static final String[] SHOP_KEYS = {"name", "phone", "address", "gst", "footer"};
    /**
     * Index i here is the default for SHOP_KEYS[i], and shopSettings pairs both arrays and its
     * hints by index, so all three must keep the same length and order.
     */
    private static final String[] SHOP_DEFAULTS = {"My Shop", "", "", "", "Thank you for shopping!"};
    private Store store;
    private LicenseManager license;
    /**
     * One preferences file holds the shop fields, product and favourite lists, the picker flag and
     * the backup state.
     */
    private SharedPreferences shop;
    /**
     * The bill being built: showItems draws it, subtotal sums it, and save and edit replace its
     * contents.
     */
    private final ArrayList<BillingItem> items = new ArrayList<>();
    /**
     * The saved bill loaded for editing, saved again under its id; null for a new bill.
     */
    private JSONObject editing;
    private LinearLayout itemList;
    /**
     * summary is refreshed by licenseScreen's callback; status stays null until the backup dialog
     * has been opened once.
     */
    private TextView summary, total, status;
    private EditText amount, customer, mobile, discount, paid;
    private CheckBox credit;
    /**
     * Set by the most recently opened product picker so importProducts can redraw its list; null
     * until a picker is opened.
     */
    private Runnable showProducts;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Store, licence and preferences are created before any view because the summary line and
        // later handlers read them.
        store = new Store(this);
        license = new LicenseManager(this);
        shop = getSharedPreferences("shop", MODE_PRIVATE);
        LinearLayout root = column();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.smart_billing_logo);
        root.addView(logo);
        summary = text(root, license.summary());
        text(root, "Bill").setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_billing, 0, 0, 0);
        amount = field(root, AMOUNT_HINT);
        LinearLayout row = row(root);
        button(row, "Add", R.drawable.ic_add, v -> add());
        button(row, "Product", R.drawable.ic_search, v -> products());
        itemList = column();
        root.addView(itemList);
        total = text(root, "");
        customer = field(root, "Customer name");
        customer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_contacts, 0, 0, 0);
        mobile = field(root, "Mobile");
        mobile.setInputType(InputType.TYPE_CLASS_PHONE);
        discount = field(root, "Discount");
        paid = field(root, "Paid (empty: the total)");
        credit = new CheckBox(this);
        credit.setText("Credit");
        credit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_credit, 0);
        root.addView(credit);
        button(root, "Save bill", R.drawable.ic_check, v -> save());
        row = row(root);
        button(row, "Bills", R.drawable.ic_bills, v -> bills());
        button(row, "Shop", R.drawable.ic_shop, v -> shopSettings());
        row = row(root);
        button(row, "Backup", R.drawable.ic_backup, v -> backup());
        button(row, "License", R.drawable.ic_license, v -> licenseScreen());
        setContentView(scroll(root));
        // Draws the empty bill, so the total line starts as "Total: ₹0.00".
        showItems();
    }

    private void add() {
        try {
            // On success the field is cleared; on a parse error the message shows on the field and
            // the list is unchanged.
            items.add(BillingItem.fromInput(amount.getText().toString()));
            amount.setText("");
            showItems();
        } catch (IllegalArgumentException e) {
            amount.setError(e.getMessage());
        }
    }

    private void showItems() {
        // Every call rebuilds all rows from the list, so the screen never holds stale rows after
        // an add, remove or edit.
        itemList.removeAllViews();
        for (BillingItem item : items) {
            LinearLayout row = row(itemList);
            // A named item with quantity 3 at 45 reads "Tea: 3 x 45.00 = 135.00"; an unnamed one
            // drops the name prefix.
            text(row, (item.name.isEmpty() ? "" : item.name + ": ") + item.quantity + " x " + money(item.rate)
                    + " = " + money(item.total));
            // Each Remove button captures its own item and removes it with List.remove(Object),
            // then redraws.
            button(row, "Remove", R.drawable.ic_delete, v -> { items.remove(item); showItems(); });
        }
        // The shown total is the subtotal before any discount; save applies the discount.
        total.setText("Total: ₹" + money(subtotal().doubleValue()));
    }

    private BigDecimal subtotal() {
        BigDecimal sum = BigDecimal.ZERO;
        // Each double total is converted with BigDecimal.valueOf before adding, so 0.1 + 0.2 sums
        // to 0.3 rather than 0.30000000000000004; an empty list gives zero.
        for (BillingItem item : items) sum = sum.add(BigDecimal.valueOf(item.total));
        return sum;
    }

    /**
     * The picker lists PRODUCTS filtered by the search text, favourites first when FAVORITE_PICKER
     * is on. A tap asks the product's amount; a long tap adds or removes a favourite.
     */
    private void products() {
        LinearLayout content = column();
        EditText search = field(content, "Search products");
        CheckBox first = new CheckBox(this);
        first.setText("Favourites first");
        // The checkbox starts from the saved FAVORITE_PICKER flag and writes each change back, so
        // the choice carries over to later pickers.
        first.setChecked(shop.getBoolean(ProductSettings.FAVORITE_PICKER, false));
        content.addView(first);
        button(content, "Import list", R.drawable.ic_add, v -> startActivityForResult(
                document(Intent.ACTION_OPEN_DOCUMENT, "text/plain"), IMPORT));
        LinearLayout list = column();
        content.addView(list);
        // The dialog is shown while the list is still empty; showProducts.run fills it at the end
        // of this method.
        AlertDialog picker = dialog("Products", scroll(content));
        // Stored in a field, not a local, so a long tap can redraw through it and an import can
        // refresh the open picker.
        showProducts = () -> {
            list.removeAllViews();
            List<String> favourites = names(ProductSettings.FAVORITES), shown = new ArrayList<>();
            // With the box checked, favourites come first in their saved order, even ones missing
            // from PRODUCTS; the loop below then adds each product not already listed.
            if (first.isChecked()) shown.addAll(favourites);
            for (String name : names(ProductSettings.PRODUCTS)) if (!shown.contains(name)) shown.add(name);
            // Matching is case-insensitive with Locale.ROOT, and an empty query keeps every name.
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            for (String name : shown) {
                if (!name.toLowerCase(Locale.ROOT).contains(query)) continue;
                // The star marks a favourite whether or not favourites are sorted first.
                TextView row = text(list, favourites.contains(name) ? "★ " + name : name);
                row.setOnClickListener(v -> name(picker, name));
                // Returning true consumes the long tap, so it does not also open the amount
                // dialog.
                row.setOnLongClickListener(v -> { favourite(name); showProducts.run(); return true; });
            }
        };
        first.setOnCheckedChangeListener((box, on) -> {
            shop.edit().putBoolean(ProductSettings.FAVORITE_PICKER, on).apply();
            showProducts.run();
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { showProducts.run(); }
        });
        showProducts.run();
    }

    private void name(AlertDialog picker, String product) {
        EditText value = new EditText(this);
        value.setHint(AMOUNT_HINT);
        // The builder's Add button gets a null listener and the real one is set after show(),
        // because a builder button always dismisses the dialog; this way a bad amount keeps the
        // dialog open with its error.
        AlertDialog entry = new AlertDialog.Builder(this, R.style.AppDialog).setTitle(product).setView(value)
                .setPositiveButton("Add", null).show();
        entry.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                new AddNamedItem(this, picker, entry,
                        BillingItem.fromInput(value.getText().toString()), product).run();
            } catch (IllegalArgumentException e) {
                // A parse error leaves both the amount dialog and the picker open.
                value.setError(e.getMessage());
            }
        });
    }

    /**
     * Static, with the activity passed in, so it can reach the private items list; it adds the
     * item under the product's name, redraws, then closes both the picker and the amount dialog.
     */
    static void addNamedItem(MainActivity activity, AlertDialog picker, AlertDialog entry,
            BillingItem item, String name) {
        activity.items.add(item.named(name));
        activity.showItems();
        picker.dismiss();
        entry.dismiss();
    }

    private void favourite(String name) {
        List<String> favourites = names(ProductSettings.FAVORITES);
        // A successful remove turns a favourite off; otherwise the name is added unless the list
        // already holds MAX_FAVORITES, in which case nothing is saved.
        if (!favourites.remove(name)) {
            if (favourites.size() >= ProductSettings.MAX_FAVORITES) {
                say("At most " + ProductSettings.MAX_FAVORITES + " favourites");
                return;
            }
            favourites.add(name);
        }
        shop.edit().putString(ProductSettings.FAVORITES, new JSONArray(favourites).toString()).apply();
    }

    private List<String> names(String key) {
        // Returns a new mutable list, so callers can change it and store it back; a missing key
        // reads as "[]" and gives an empty list.
        ArrayList<String> names = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(shop.getString(key, "[]"));
            for (int i = 0; i < stored.length(); i++) names.add(stored.getString(i));
        } catch (JSONException ignored) { /* an unreadable list shows as empty */ }
        return names;
    }

    private void importProducts(Uri uri) throws IOException {
        List<String> products = names(ProductSettings.PRODUCTS);
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // merge gets the stored list and the file; whatever the list holds afterwards is saved
            // as a JSON array and its size reported.
            ProductListImport.merge(in, products);
        }
        shop.edit().putString(ProductSettings.PRODUCTS, new JSONArray(products).toString()).apply();
        say(products.size() + " products");
        // Only a picker opened at some point has set showProducts.
        if (showProducts != null) showProducts.run();
    }

    private void save() {
        if (!license.canWrite()) { say(license.summary()); return; }
        try {
            BigDecimal subtotal = subtotal();
            // An empty discount counts as 0, and the total is floored at zero: subtotal 155 with
            // discount 200 gives total 0.
            double off = number(discount, 0), sum = subtotal.subtract(BigDecimal.valueOf(off)).max(BigDecimal.ZERO).doubleValue();
            // An edited bill reuses its loaded object, keeping its id and original time; a new
            // bill gets the current time.
            JSONObject bill = editing != null ? editing : new JSONObject().put("time", System.currentTimeMillis());
            bill.put("name", customer.getText().toString().trim()).put("mobile", mobile.getText().toString().trim())
                    .put("subtotal", subtotal.doubleValue()).put("discount", off).put("total", sum)
                    .put("paid", number(paid, sum)).put("mode", credit.isChecked() ? "credit" : "cash");
            BillingItem.write(bill, items);
            // store.save returns the number shown as the bill number.
            say("Bill #" + store.save(bill) + " saved");
            // The form is reset only after a successful save; any exception above jumps to the
            // toast and leaves the form as typed.
            editing = null;
            items.clear();
            for (EditText field : new EditText[]{customer, mobile, discount, paid}) field.setText("");
            credit.setChecked(false);
            showItems();
        } catch (Exception e) {
            say(e.getMessage());
        }
    }

    private static double number(EditText field, double empty) {
        String text = field.getText().toString().trim();
        // Non-empty text goes through BillingAmount.parse, whose IllegalArgumentException reaches
        // save's catch.
        return text.isEmpty() ? empty : BillingAmount.parse(text);
    }

    private void bills() {
        LinearLayout content = column();
        // The dialog is shown first and rows are appended to it; if reading the store fails, the
        // rows added so far stay and the error is toasted.
        AlertDialog list = dialog("Saved bills", scroll(content));
        try {
            for (JSONObject bill : store.all()) {
                // The opt getters give 0 or an empty string for a missing field instead of
                // throwing.
                TextView row = text(content, "Bill #" + bill.optLong("id") + "  " + date(bill.optLong("time")) + "  "
                        + bill.optString("name") + "  ₹" + money(bill.optDouble("total", 0)));
                row.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron, 0);
                // The list closes before the bill opens, so only one dialog is on screen.
                row.setOnClickListener(v -> { list.dismiss(); open(bill); });
            }
        } catch (Exception e) {
            say(e.getMessage());
        }
    }

    private void open(JSONObject bill) {
        long id = bill.optLong("id");
        try {
            PrintedReceipt receipt = new PrintedReceipt(bill, shop, date(bill.optLong("time")));
            TextView text = new TextView(this);
            text.setTypeface(Typeface.MONOSPACE);
            // The receipt is laid out in monospace at half the screen width, and format gets the
            // same width and the view's paint to fit its lines.
            int width = getResources().getDisplayMetrics().widthPixels / 2;
            text.setWidth(width);
            text.setText(receipt.format(text.getPaint(), width));
            LinearLayout content = column();
            content.addView(text);
            LinearLayout row = row(content);
            AlertDialog dialog = dialog("Bill #" + id, scroll(content));
            button(row, "Print", R.drawable.ic_reports, v -> new PrintBill(this, dialog, id, receipt).run());
            // Edit only loads the bill into the form; the licence is checked when it is saved
            // again.
            button(row, "Edit", R.drawable.ic_edit, v -> { dialog.dismiss(); edit(bill); });
            button(row, "Delete", R.drawable.ic_delete, v -> {
                if (!license.canWrite()) { say(license.summary()); return; }
                store.delete(id);
                dialog.dismiss();
                say("Bill #" + id + " deleted");
            });
        } catch (JSONException e) {
            say(e.getMessage());
        }
    }

    /**
     * Static, with the activity passed in; it closes the bill dialog and starts a print job named
     * after the bill, with null attributes so the print system uses its defaults.
     */
    static void printBill(MainActivity activity, AlertDialog dialog, long id,
            PrintedReceipt receipt) {
        dialog.dismiss();
        activity.getSystemService(PrintManager.class).print("Bill #" + id,
                new ReceiptPrintAdapter(activity, "Bill #" + id, receipt), null);
    }

    private void edit(JSONObject bill) {
        try {
            // The items are read into a separate list first, so a JSONException leaves the current
            // bill and form untouched.
            ArrayList<BillingItem> loaded = BillingItem.read(bill);
            items.clear();
            items.addAll(loaded);
            editing = bill;
            customer.setText(bill.optString("name"));
            mobile.setText(bill.optString("mobile"));
            // The discount is shown only when positive, while paid is always filled in with two
            // decimals.
            discount.setText(bill.optDouble("discount", 0) > 0 ? money(bill.optDouble("discount")) : "");
            paid.setText(money(bill.optDouble("paid", 0)));
            credit.setChecked("credit".equals(bill.optString("mode")));
            showItems();
        } catch (JSONException e) {
            say(e.getMessage());
        }
    }

    private void shopSettings() {
        LinearLayout content = column();
        EditText[] fields = new EditText[SHOP_KEYS.length];
        String[] hints = {"Shop name", "Phone", "Address", "GSTIN", "Receipt footer"};
        for (int i = 0; i < fields.length; i++) {
            fields[i] = field(content, hints[i]);
            // Each field shows the stored value, or the default when the key has never been saved.
            fields[i].setText(shop.getString(SHOP_KEYS[i], SHOP_DEFAULTS[i]));
        }
        new AlertDialog.Builder(this, R.style.AppDialog).setTitle("Shop settings").setView(content)
                .setPositiveButton("Save", (d, w) -> new SaveShopSettings(this, fields[0], fields[1],
                        fields[2], fields[3], fields[4]).run())
                .show();
    }

    static void saveShopSettings(MainActivity activity, EditText name, EditText phone,
            EditText address, EditText gst, EditText footer) {
        SharedPreferences.Editor editor = activity.shop.edit();
        EditText[] fields = {name, phone, address, gst, footer};
        // Values are stored trimmed under the key with the same index; an emptied field is stored
        // as "" and then reads back as "", not as the default.
        for (int i = 0; i < fields.length; i++) editor.putString(SHOP_KEYS[i], fields[i].getText().toString().trim());
        editor.apply();
        activity.say("Shop settings saved");
    }

    private void backup() {
        LinearLayout content = column();
        button(content, "Back up to a file", R.drawable.ic_backup_upload, v -> startActivityForResult(
                document(Intent.ACTION_CREATE_DOCUMENT, "application/json"), BACKUP));
        button(content, "Restore from a file", R.drawable.ic_backup_download, v -> startActivityForResult(
                document(Intent.ACTION_OPEN_DOCUMENT, "application/json"), RESTORE));
        button(content, "Choose Google Drive file", R.drawable.ic_backup, v -> startActivityForResult(
                document(Intent.ACTION_CREATE_DOCUMENT, "application/json"), DRIVE));
        button(content, "Turn off", R.drawable.ic_delete, v -> {
            // Removing DRIVE_FILE and cancelling the job both turn the daily backup off, and the
            // status line is redrawn.
            shop.edit().remove(AutoBackupService.DRIVE_FILE).apply();
            AutoBackupService.cancel(this);
            showStatus();
        });
        // Each opening of the dialog replaces status, so showStatus always writes to the latest
        // dialog's text.
        status = text(content, "");
        showStatus();
        dialog("Backup", content);
    }

    /** The system's document picker; a created document is offered the backup's name. */
    private static Intent document(String action, String type) {
        return new Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                .putExtra(Intent.EXTRA_TITLE, "billing-backup.json");
    }

    private void showStatus() {
        // Called from chooseDrive too, which can run before the backup dialog was ever opened.
        if (status == null) return;
        String file = shop.getString(AutoBackupService.DRIVE_FILE, "");
        long last = shop.getLong(AutoBackupService.LAST_SUCCESS, 0);
        // An empty DRIVE_FILE means the daily backup is off, a LAST_SUCCESS of 0 shows as "never",
        // and the FAILED flag adds a third line.
        status.setText(file.isEmpty() ? "Daily Google Drive backup is off" : "Daily backup to " + file
                + "\nLast backup: " + (last == 0 ? "never" : date(last))
                + (shop.getBoolean(AutoBackupService.FAILED, false) ? "\nThe last backup failed" : ""));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled picker or a result without a document ends here without any message.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            if (request == IMPORT) importProducts(uri);
            else if (request == BACKUP) writeBackup(uri);
            else if (request == RESTORE) restore(uri);
            else if (request == DRIVE) chooseDrive(uri, data.getFlags());
        } catch (Exception e) {
            // Any failure of the chosen handler is shown as a toast with its message.
            say(e.getMessage());
        }
    }

    private void writeBackup(Uri uri) throws Exception {
        // The snapshot is indented by two spaces and encoded as UTF-8.
        byte[] bytes = AutoBackupService.snapshot(store, shop).toString(2).getBytes(StandardCharsets.UTF_8);
        // Mode "wt" truncates an existing file, so a shorter backup leaves no old bytes at its
        // end.
        try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
            out.write(bytes);
        }
        say("Backup saved");
    }

    /**
     * The file is read (20 MiB at most) and checked whole before anything is written: every bill's
     * items, the product settings and the shop fields.
     */
    private void restore(Uri uri) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
                // 20971520 is 20 × 1024 × 1024; the size is checked after each 8192-byte chunk, so
                // reading stops soon after the limit is passed.
                if (buffer.size() > 20971520) throw new IOException("Backup too large to restore");
            }
        }
        JSONObject backup = new JSONObject(buffer.toString("UTF-8"));
        JSONArray bills = backup.getJSONArray("bills");
        // Each bill's items are read only to check them; a JSONException here ends the restore
        // before any write.
        for (int i = 0; i < bills.length(); i++) BillingItem.read(bills.getJSONObject(i));
        JSONObject saved = backup.getJSONObject("shop");
        SharedPreferences.Editor editor = shop.edit();
        ProductSettings.stageRestore(backup, editor);
        // getString throws when a shop key is missing, and the editor is not applied yet, so a
        // failure leaves the preferences unchanged.
        for (String key : SHOP_KEYS) editor.putString(key, saved.getString(key));
        // The licence is checked after the whole file has been checked; a refusal leaves both the
        // bills and the staged preferences unwritten.
        if (!license.canWrite()) { say(license.summary()); return; }
        store.restore(bills);
        // The preferences are applied only after store.restore returns, so a failing restore
        // writes no preferences.
        editor.apply();
        say("Backup restored");
    }

    private void chooseDrive(Uri uri, int flags) {
        if (!AutoBackupService.isDriveDocument(this, uri)) { say("A Google Drive file is required"); return; }
        // Only the read and write grant bits from the picker result are persisted, so the document
        // stays usable by the scheduled backup after the app restarts.
        getContentResolver().takePersistableUriPermission(uri,
                flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        shop.edit().putString(AutoBackupService.DRIVE_FILE, uri.toString()).apply();
        // The document is saved before scheduling, and the toast reports whether schedule
        // succeeded.
        say(AutoBackupService.schedule(this) ? "Daily backup turned on" : "Daily backup could not be scheduled");
        showStatus();
    }

    private void licenseScreen() {
        LinearLayout content = column();
        TextView details = text(content, license.diagnostics());
        // Refreshes both the diagnostics here and the summary on the main screen, and is handed to
        // each licence action.
        Runnable done = () -> { details.setText(license.diagnostics()); summary.setText(license.summary()); };
        button(content, "Start trial / refresh", R.drawable.ic_license, v -> license.startOrRefresh(this, done));
        EditText key = field(content, "License key");
        button(content, "Verify key", R.drawable.ic_check, v -> license.verifyKey(this, key.getText().toString(), done));
        button(content, "Restore purchase", R.drawable.ic_backup_download, v -> license.restore(this, done));
        button(content, "Buy lifetime license", R.drawable.ic_credit, v -> license.openCheckout(this));
        dialog("License", scroll(content));
    }

    private static String money(double value) {
        // Locale.US keeps '.' as the decimal point: 1234.5 becomes "1234.50".
        return String.format(Locale.US, "%.2f", value);
    }

    private static String date(long millis) {
        // Formatted in the device's default time zone, day first.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(millis));
    }

    private void say(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private AlertDialog dialog(String title, View content) {
        // Shows the dialog at once and returns it, so callers can dismiss it later.
        return new AlertDialog.Builder(this, R.style.AppDialog).setTitle(title).setView(content).show();
    }

    private ScrollView scroll(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        return scroll;
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(24, 24, 24, 24);
        return column;
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this);
        parent.addView(row);
        return row;
    }

    private TextView text(LinearLayout parent, CharSequence value) {
        TextView text = new TextView(this);
        text.setText(value);
        parent.addView(text);
        return text;
    }

    private EditText field(LinearLayout parent, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        parent.addView(field);
        return field;
    }

    private void button(LinearLayout parent, String label, int icon, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(label);
        // The icon goes on the left of the label.
        button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        button.setOnClickListener(click);
        parent.addView(button);
    }
}
