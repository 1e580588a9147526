/*
 * Schedules a persisted daily JobScheduler job and, when it runs, writes a JSON snapshot of the
 * bills, shop details and product settings to a Google Drive document. The target document URI is
 * kept in the "shop" preferences, and an empty target cancels the job. The snapshot is written on
 * a background thread held in the worker field. A main-thread callback then records success or
 * failure, but only if that thread is still the current worker and the target has not changed.
 */
package in.ralvetix.pro;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Background daily Google Drive backup worker. */
public final class AutoBackupService extends JobService {
    /**
     * Preference key for the wall-clock millis of the last successful write to the current target.
     */
    static final String LAST_SUCCESS = "auto_backup_last_success";
    /**
     * Preference key for the target document URI string; an empty value makes onStartJob cancel
     * the schedule.
     */
    static final String DRIVE_FILE = "auto_backup_drive_file";
    /**
     * Preference key set true when the latest run for the current target failed, and false when it
     * succeeded.
     */
    static final String FAILED = "auto_backup_failed";
    /**
     * A fixed id, so scheduling again replaces the same job and cancel removes it.
     */
    private static final int JOB_ID = 105;
    /**
     * Read and cleared on the main thread; onStopJob interrupts it, and the completion callback
     * compares against it to ignore a run that was stopped or superseded.
     */
    private Thread worker;

    /**
     * Returns false when the scheduler service is unavailable or it rejects the job; otherwise the
     * job repeats about once a day, survives reboots and waits for enough free storage.
     */
    static boolean schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return false;
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, AutoBackupService.class))
            .setPeriodic(TimeUnit.DAYS.toMillis(1))
            .setRequiresStorageNotLow(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .build();
        return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
    }
    static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB_ID);
    }
    /**
     * Missing shop settings fall back to defaults, with phone, address and gst as empty strings;
     * the bills come from s.all() and the format version is 1.
     */
    static JSONObject snapshot(Store s, SharedPreferences p) throws Exception {
        JSONObject shop = new JSONObject().put("name", p.getString("name", "My Shop"))
            .put("footer", p.getString("footer", "Thank you for shopping!"));
        for (String k : new String[]{"phone", "address", "gst"}) shop.put(k, p.getString(k, ""));
        return new JSONObject().put("app", "Smart Billing Pro").put("version", 1).put("shop", shop)
            .put("bills", new JSONArray(s.all())).put("productSettings", ProductSettings.snapshot(p));
    }
    // Accepts only single documents from Google Drive's storage providers.
    static boolean isDriveDocument(Context c, Uri uri) {
        // Besides the Drive authority check, tree URIs are rejected so that only a single file is
        // written, never a folder.
        String a = uri.getAuthority();
        return ("com.google.android.apps.docs.storage".equals(a)
                || "com.google.android.apps.docs.storage.legacy".equals(a))
            && !DocumentsContract.isTreeUri(uri) && DocumentsContract.isDocumentUri(c, uri);
    }
    @Override public boolean onStartJob(JobParameters params) {
        SharedPreferences p = getSharedPreferences("shop", MODE_PRIVATE);
        String target = p.getString(DRIVE_FILE, "");
        // Returning false tells the system that no work is still running for this job.
        if (target.isEmpty()) { cancel(this); return false; }
        worker = new Thread(() -> {
            boolean ok = true;
            // Any failure, including an interrupt, is logged without details and marks the run as
            // failed.
            try { writeBackup(Uri.parse(target)); } catch (Exception ignored) {
                Log.w("RalveTixPro", "Automatic backup did not complete");
                ok = false;
            }
            Thread finishedWorker = Thread.currentThread();
            final boolean backupSucceeded = ok;
            new Handler(Looper.getMainLooper()).post(() -> {
                // If onStopJob cleared worker or a later run replaced it, this stale result is
                // dropped and jobFinished is not called again.
                if (worker != finishedWorker) return;
                worker = null;
                // Skips recording if the user picked a different file during the run, so the old
                // file's outcome is not shown for the new one.
                if (target.equals(p.getString(DRIVE_FILE, ""))) {
                    SharedPreferences.Editor e = p.edit().putBoolean(FAILED, !backupSucceeded);
                    if (backupSucceeded) e.putLong(LAST_SUCCESS, System.currentTimeMillis());
                    e.apply();
                }
                // False means no retry is requested; the periodic schedule still continues.
                jobFinished(params, false);
            });
        }, "smart-billing-backup");
        worker.start();
        return true;
    }
    @Override public boolean onStopJob(JobParameters params) {
        if (worker != null) { worker.interrupt(); worker = null; }
        // Returning true asks the system to reschedule the interrupted work.
        return true;
    }
    private void writeBackup(Uri uri) throws Exception {
        if (!isDriveDocument(this, uri)) throw new IOException("Google Drive file required");
        byte[] bytes;
        try (Store s = new Store(this)) {
            bytes = snapshot(s, getSharedPreferences("shop", MODE_PRIVATE)).toString(2)
                .getBytes(StandardCharsets.UTF_8);
        }
        // Limit of 20 MiB (20 × 1024 × 1024 bytes).
        if (bytes.length > 20971520) throw new IOException("Backup too large to restore");
        // Checked before opening with "wt", which truncates the file, so a stopped job leaves the
        // existing backup untouched.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        try (OutputStream o = getContentResolver().openOutputStream(uri, "wt")) {
            if (o == null) throw new IOException("Cannot open Google Drive backup file");
            o.write(bytes);
        }
    }
}
