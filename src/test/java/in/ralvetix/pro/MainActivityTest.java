/*
 * Drives MainActivity through Robolectric as a user would. Each test builds a fresh activity in
 * start, finds views by visible text or hint, clicks them, and drains the main looper so posted
 * work and new dialogs settle. Dialogs are reached as the latest dialog ShadowDialog recorded, and
 * document pickers are answered with temporary files. Bills are seeded straight into Store,
 * because every write through the screens is refused while the licence is unverified. Reading,
 * viewing and printing are checked to keep working.
 */
package in.ralvetix.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import drive.DriveDocuments;

/** One test a job, driving MainActivity as a user does; the licence server stays out of reach. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Hint of the amount field; find also matches hints, so this locates the field whether it is
     * empty or holds text.
     */
    static final String AMOUNT = "Amount or calculation, e.g. 45*3";
    /**
     * Shown on screen as the status and raised as the toast for each refused write; tests compare
     * both.
     */
    static final String READ_ONLY = "Online activation / verification required · Read-only";
    private MainActivity activity;
    /**
     * The same "shop" preferences the activity reads, so tests can store product lists, favourites
     * and shop details before opening the screens that show them.
     */
    private SharedPreferences shop;

    @Before
    public void start() {
        // setup runs create, start and resume, so the window's views exist before any lookup.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shop = activity.getSharedPreferences("shop", Activity.MODE_PRIVATE);
    }

    /** The first view, in screen order, whose text or hint starts with the given text. */
    static TextView find(View root, String text) {
        // String.valueOf turns a missing hint into the text "null", so a view without a hint is
        // compared against that.
        if (root instanceof TextView && (((TextView) root).getText().toString().startsWith(text)
                || String.valueOf(((TextView) root).getHint()).startsWith(text))) return (TextView) root;
        // Depth-first, each parent before its children, first hit wins; labels are prefixes, so
        // "Bill #1" would also match a later "Bill #10".
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Each text in screen order; an empty field shows its hint in brackets. */
    static List<String> texts(View root, List<String> out) {
        if (root instanceof TextView) {
            TextView text = (TextView) root;
            // An empty view with no hint adds an empty string rather than being skipped, so
            // positions in the list follow screen order.
            out.add(text.length() == 0 && text.getHint() != null ? "[" + text.getHint() + "]" : text.getText().toString());
        }
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            texts(((ViewGroup) root).getChildAt(i), out);
        return out;
    }

    /**
     * Fails with a NullPointerException when no view starts with the label; the idle afterwards
     * lets click handlers' posted work and opened dialogs appear before the next lookup.
     */
    static void click(View root, String label) {
        find(root, label).performClick();
        idle();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so results posted back from background threads
        // reach the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 3000 rounds 20 ms apart, about 60 seconds, idling each round; the final assert
     * fails the test if the condition never became true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Answers the document picker that the app opened with the given document. */
    static Intent answer(Activity activity, Uri document) {
        // The most recent startActivityForResult the app made; if the app started no picker this
        // is null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult delivers the answer to the activity with the request's own code, and the
        // grant flags mirror what a picker returns; the returned intent lets tests check whether a
        // document was opened or created.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        idle();
        return request.intent;
    }

    private View screen() { return activity.getWindow().getDecorView(); }

    /**
     * The latest dialog even if already dismissed, so it is meant for use right after a click that
     * opened one.
     */
    private static View top() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    private Uri file(String text) throws Exception {
        // The file sits in the activity's cache directory so the app's content resolver can open
        // the file Uri; file("") gives an empty document for the app to write into.
        File file = File.createTempFile("picked", ".txt", activity.getCacheDir());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /**
     * Reads back through the content resolver, the same path the app writes by, so Drive documents
     * and picked files are both readable.
     */
    private String read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes bills through Store directly, bypassing the refused Save bill. Each bill has one 45*3
     * item of 135 paid in cash, and a fresh store numbers them 1, 2, ... in call order, so
     * seed("Asha", "Ravi") gives Bill #1 for Asha and Bill #2 for Ravi.
     */
    private Store seed(String... names) throws Exception {
        Store store = new Store(activity);
        for (String name : names) {
            JSONObject bill = new JSONObject().put("name", name).put("mobile", "98765").put("subtotal", 135)
                    .put("discount", 0).put("total", 135).put("paid", 135).put("mode", "cash").put("time", 1L);
            BillingItem.write(bill, new ArrayList<>(List.of(BillingItem.fromInput("45*3"))));
            store.save(bill);
        }
        return store;
    }

    @Test
    public void startShowsTheBillingScreenReadOnly() {
        // The theme and action bar come from the installed manifest; a new screen shows the
        // read-only status and an empty total.
        assertEquals(R.style.AppTheme, activity.getApplicationInfo().theme);
        assertNotNull(activity.getActionBar());
        assertNotNull(find(screen(), READ_ONLY));
        assertNotNull(find(screen(), "Total: ₹0.00"));
    }

    @Test
    public void itemsAreAddedTotalledAndRemoved() {
        // 45*3 makes the row 3 x 45.00 = 135.00, and 10 + (5 × 2) is read with × as multiply and
        // gives 20, so the total is 135 + 20 = 155.00.
        find(screen(), AMOUNT).setText("45*3");
        click(screen(), "Add");
        find(screen(), AMOUNT).setText("10 + (5 × 2)");
        click(screen(), "Add");
        assertNotNull(find(screen(), "3 x 45.00 = 135.00"));
        assertNotNull(find(screen(), "Total: ₹155.00"));
        // After two successful adds, a third Add is answered with the field's error rather than a
        // new row, so the field is empty at this point.
        click(screen(), "Add");
        assertEquals("Enter an amount or a calculation such as 45*3", find(screen(), AMOUNT).getError().toString());
        // The first Remove in screen order belongs to the 45*3 row, leaving only 20.00.
        click(screen(), "Remove");
        assertNull(find(screen(), "3 x 45.00"));
        assertNotNull(find(screen(), "Total: ₹20.00"));
    }

    @Test
    public void aPickedProductNamesTheItemFavouritesFirst() {
        // Sugar is stored as a favourite, and with the favourite picker on it is listed first with
        // a star.
        shop.edit().putString(ProductSettings.PRODUCTS, "[\"Tea\",\"Coffee\",\"Sugar\"]")
                .putString(ProductSettings.FAVORITES, "[\"Sugar\"]").putBoolean(ProductSettings.FAVORITE_PICKER, true).commit();
        click(screen(), "Product");
        Dialog picker = ShadowDialog.getLatestDialog();
        List<String> shown = texts(top(), new ArrayList<>());
        assertTrue(shown.indexOf("★ Sugar") < shown.indexOf("Tea"));
        // Lowercase "cof" still keeps Coffee and hides Tea, so the search ignores case.
        find(top(), "Search").setText("cof");
        idle();
        assertNull(find(top(), "Tea"));
        // A long click appends Coffee after Sugar in the stored favourites and relabels its row
        // with a star.
        find(top(), "Coffee").performLongClick();
        assertEquals("[\"Sugar\",\"Coffee\"]", shop.getString(ProductSettings.FAVORITES, ""));
        click(top(), "★ Coffee");
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        find(top(), AMOUNT).setText("20*2");
        // Confirming the amount names the row after the product and closes both the entry dialog
        // and the picker.
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(find(screen(), "Coffee: 2 x 20.00 = 40.00"));
        assertFalse(picker.isShowing() || entry.isShowing());
    }

    @Test
    public void favouritesStopAtMaxFavorites() {
        // Ten stored favourites is the limit, so a long click on an eleventh product shows a toast
        // and stores nothing.
        shop.edit().putString(ProductSettings.PRODUCTS, "[\"Tea\"]")
                .putString(ProductSettings.FAVORITES, "[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\",\"10\"]").commit();
        click(screen(), "Product");
        find(top(), "Tea").performLongClick();
        assertEquals("At most 10 favourites", ShadowToast.getTextOfLatestToast());
        assertFalse(shop.getString(ProductSettings.FAVORITES, "").contains("Tea"));
    }

    @Test
    public void aPickedTextFileIsMergedIntoTheProducts() throws Exception {
        shop.edit().putString(ProductSettings.PRODUCTS, "[\"Tea\"]").commit();
        click(screen(), "Product");
        click(top(), "Import list");
        // From "TEA\n  Milk \n\nmilk\n" only Milk is added: TEA matches Tea ignoring case, spaces
        // are trimmed, the blank line is skipped, and milk repeats Milk.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(activity, file("TEA\n  Milk \n\nmilk\n")).getAction());
        assertEquals("[\"Tea\",\"Milk\"]", shop.getString(ProductSettings.PRODUCTS, ""));
        assertNotNull(find(top(), "Milk"));
        click(top(), "Import list");
        // A 41-character line refuses the whole file, so the stored list keeps its earlier two
        // names.
        answer(activity, file("x".repeat(41)));
        assertEquals("Product name on line 1 exceeds 40 characters", ShadowToast.getTextOfLatestToast());
        assertEquals("[\"Tea\",\"Milk\"]", shop.getString(ProductSettings.PRODUCTS, ""));
    }

    @Test
    public void savingIsRefusedWhileTheLicenceIsUnverified() throws Exception {
        find(screen(), AMOUNT).setText("45*3");
        click(screen(), "Add");
        find(screen(), "Customer name").setText("Asha");
        // With items and a customer entered, saving still only raises the read-only toast; nothing
        // is stored and the items stay on screen.
        click(screen(), "Save bill");
        assertEquals(READ_ONLY, ShadowToast.getTextOfLatestToast());
        assertTrue(new Store(activity).all().isEmpty());
        assertNotNull(find(screen(), "3 x 45.00 = 135.00"));
    }

    @Test
    public void savedBillsAreListedNewestFirstOpenedAndEditedButNotDeleted() throws Exception {
        Store store = seed("Asha", "Ravi");
        click(screen(), "Bills");
        List<String> rows = texts(top(), new ArrayList<>());
        // Bill #2, saved second, is listed above Bill #1.
        assertTrue(rows.indexOf(find(top(), "Bill #2").getText().toString()) < rows.indexOf(find(top(), "Bill #1").getText().toString()));
        click(top(), "Bill #1");
        assertTrue(texts(top(), new ArrayList<>()).toString().contains("Customer: Asha"));
        // Edit loads the stored name and items back into the billing screen.
        click(top(), "Edit");
        assertEquals("Asha", find(screen(), "Customer name").getText().toString());
        assertNotNull(find(screen(), "3 x 45.00 = 135.00"));
        // The refused save and delete leave both bills, and Asha's name, unchanged.
        click(screen(), "Save bill");
        click(screen(), "Bills");
        click(top(), "Bill #1");
        click(top(), "Delete");
        assertEquals(READ_ONLY, ShadowToast.getTextOfLatestToast());
        assertEquals(2, store.all().size());
        assertEquals("Asha", store.get(1).getString("name"));
    }

    @Test
    public void anOpenedBillIsPrintedThroughPrintManager() throws Exception {
        seed("Asha");
        // Robolectric has no print service, and its PrintManager holds the application: the test
        // stands in for the device's, which takes print jobs from an activity.
        List<Object[]> jobs = new ArrayList<>();
        Class<?> service = Class.forName("android.print.IPrintManager");
        PrintManager printing = activity.getSystemService(PrintManager.class);
        // mContext is pointed at the activity, and mService becomes a proxy of the hidden
        // IPrintManager interface; the proxy records the arguments of each print call and returns
        // null for every method.
        ReflectionHelpers.setField(printing, "mContext", activity);
        ReflectionHelpers.setField(printing, "mService", Proxy.newProxyInstance(
                service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
                    if (method.getName().equals("print")) jobs.add(args);
                    return null;
                }));
        click(screen(), "Bills");
        click(top(), "Bill #1");
        Dialog bill = ShadowDialog.getLatestDialog();
        click(top(), "Print");
        assertFalse(bill.isShowing());
        // The first print argument is the job name and the second wraps the app's adapter in its
        // mDocumentAdapter field; the bill dialog is dismissed before printing.
        assertEquals("Bill #1", jobs.get(0)[0]);
        assertTrue(ReflectionHelpers.getField(jobs.get(0)[1], "mDocumentAdapter") instanceof ReceiptPrintAdapter);
    }

    @Test
    public void shopSettingsAreSavedAndShownAgain() {
        click(screen(), "Shop");
        assertNotNull(find(top(), "My Shop"));
        // The trailing space in the name is trimmed before it is stored under "name"; the GSTIN is
        // stored under "gst"; reopening Shop shows the saved name.
        find(top(), "My Shop").setText("Ravi Stores ");
        find(top(), "GSTIN").setText("29ABCDE1234F1Z5");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ravi Stores", shop.getString("name", ""));
        assertEquals("29ABCDE1234F1Z5", shop.getString("gst", ""));
        click(screen(), "Shop");
        assertNotNull(find(top(), "Ravi Stores"));
    }

    @Test
    public void aBackupIsWrittenAndItsRestoreIsCheckedThenRefused() throws Exception {
        Store store = seed("Asha");
        shop.edit().putString("name", "Ravi Stores").commit();
        click(screen(), "Backup");
        click(top(), "Back up to a file");
        // An empty file answers the create-document picker, and the app writes a JSON backup
        // holding "bills" and "shop" into it.
        Uri backup = file("");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(activity, backup).getAction());
        JSONObject written = new JSONObject(read(backup));
        assertEquals("Asha", written.getJSONArray("bills").getJSONObject(0).getString("name"));
        assertEquals("Ravi Stores", written.getJSONObject("shop").getString("name"));
        seed("Ravi");
        shop.edit().putString("name", "Other").commit();
        click(top(), "Restore from a file");
        // Restoring a valid backup is refused with the read-only toast.
        answer(activity, backup);
        assertEquals(READ_ONLY, ShadowToast.getTextOfLatestToast());
        click(top(), "Restore from a file");
        // A file with one item total but no item details gets its validation message instead of
        // the read-only toast, so content is checked before the licence. Both bills and the
        // changed shop name remain.
        answer(activity, file("{\"bills\":[{\"id\":1,\"items\":[5],\"itemDetails\":[]}],\"shop\":{}}"));
        assertEquals("Item details do not match the bill", ShadowToast.getTextOfLatestToast());
        assertEquals(2, store.all().size());
        assertEquals("Other", shop.getString("name", ""));
    }

    @Test
    public void aGoogleDriveFileGetsTheDailyBackup() throws Exception {
        // Registers the Drive documents provider so the Drive authority resolves.
        DriveDocuments.register(activity);
        seed("Asha");
        click(screen(), "Backup");
        click(top(), "Choose Google Drive file");
        // An ordinary file is rejected and nothing is stored under DRIVE_FILE.
        answer(activity, file(""));
        assertEquals("A Google Drive file is required", ShadowToast.getTextOfLatestToast());
        assertFalse(shop.contains(AutoBackupService.DRIVE_FILE));
        click(top(), "Choose Google Drive file");
        Uri drive = DocumentsContract.buildDocumentUri(DriveDocuments.AUTHORITY, "backup.json");
        // A Drive document is accepted, its Uri is stored, and a daily job for AutoBackupService
        // is scheduled.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(activity, drive).getAction());
        assertEquals(drive.toString(), shop.getString(AutoBackupService.DRIVE_FILE, ""));
        JobScheduler jobs = activity.getSystemService(JobScheduler.class);
        assertEquals(AutoBackupService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        // onStartJob returns true because the work continues in the background; LAST_SUCCESS marks
        // that the backup reached the Drive file.
        assertTrue(Robolectric.setupService(AutoBackupService.class).onStartJob(null));
        waitFor(() -> shop.contains(AutoBackupService.LAST_SUCCESS));
        assertEquals("Asha", new JSONObject(read(drive)).getJSONArray("bills").getJSONObject(0).getString("name"));
        click(screen(), "Backup");
        assertTrue(texts(top(), new ArrayList<>()).toString().contains("Last backup: "));
        // Turn off clears the stored Drive file and cancels the scheduled job.
        click(top(), "Turn off");
        assertFalse(shop.contains(AutoBackupService.DRIVE_FILE));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void theLicenceScreenShowsDiagnosticsAndEveryCallIsRefused() throws Exception {
        click(screen(), "License");
        assertNotNull(find(top(), "Status: PENDING SERVER REGISTRATION"));
        // Verify key with an empty key field fails at once with a toast.
        click(top(), "Verify key");
        assertEquals("Enter a license key", ShadowToast.getTextOfLatestToast());
        // Starting a trial and buying both run in the background and end in an "unavailable"
        // toast; the screen stays read-only and the status stays pending.
        click(top(), "Start trial / refresh");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Verification unavailable: "));
        click(top(), "Buy lifetime license");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Checkout unavailable: "));
        assertNotNull(find(screen(), READ_ONLY));
        assertNotNull(find(top(), "Status: PENDING SERVER REGISTRATION"));
    }
}
