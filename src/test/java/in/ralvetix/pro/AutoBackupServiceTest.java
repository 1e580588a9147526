/*
 * Robolectric tests of AutoBackupService, sharing the app's "shop" preferences with it. With no
 * DRIVE_FILE saved, a job run reports no further work and leaves no pending job, even right after
 * schedule succeeded. With a file that is not a Google Drive document, the run reports work in
 * progress and later sets FAILED while LAST_SUCCESS stays unset.
 */
package in.ralvetix.pro;

import static org.junit.Assert.*;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences shop = context.getSharedPreferences("shop", Context.MODE_PRIVATE);

    @Test
    public void aRunWithNoFileCancelsTheSchedule() {
        assertTrue(AutoBackupService.schedule(context));
        // A false result from onStartJob means the job does no further work, and here the pending
        // schedule is also gone afterwards.
        assertFalse(Robolectric.setupService(AutoBackupService.class).onStartJob(null));
        assertTrue(context.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void aFileOutsideGoogleDriveIsMarkedFailed() throws Exception {
        shop.edit().putString(AutoBackupService.DRIVE_FILE, "content://com.example.files/document/backup.json").commit();
        assertTrue(Robolectric.setupService(AutoBackupService.class).onStartJob(null));
        // The flag is written after onStartJob has returned true, so the test polls for it before
        // checking its value.
        MainActivityTest.waitFor(() -> shop.contains(AutoBackupService.FAILED));
        assertTrue(shop.getBoolean(AutoBackupService.FAILED, false));
        assertFalse(shop.contains(AutoBackupService.LAST_SUCCESS));
    }
}
