/*
 * Starts the app as its users run it: MainActivity in its host, Robolectric, with the Google Drive
 * stand-in installed, and prints what the screen (or the dialog on top) holds. -Dsteps works the
 * screens first, steps split by ";": "Label" taps the view whose text or hint starts with Label,
 * "Label=text" types into it, "pick=path" or "pick=drive:name" answers the document picker that
 * the app opened with that file or Drive document, "job" runs the scheduled daily backup and
 * "back" closes the dialog on top.
 */
package in.ralvetix.pro;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import drive.DriveDocuments;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DriveDocuments.register(activity);
        SharedPreferences shop = activity.getSharedPreferences("shop", MainActivity.MODE_PRIVATE);
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] part = step.trim().split("=", 2);
            if (part[0].isEmpty()) continue;
            System.out.println("> " + step.trim());
            if (part[0].equals("pick")) {
                MainActivityTest.answer(activity, part[1].startsWith("drive:")
                        ? DocumentsContract.buildDocumentUri(DriveDocuments.AUTHORITY, part[1].substring(6))
                        : Uri.fromFile(new File(part[1]).getAbsoluteFile()));
            } else if (part[0].equals("job")) {
                shop.edit().remove(AutoBackupService.FAILED).commit();
                if (Robolectric.setupService(AutoBackupService.class).onStartJob(null))
                    MainActivityTest.waitFor(() -> shop.contains(AutoBackupService.FAILED));
            } else if (part[0].equals("back")) {
                ShadowDialog.getLatestDialog().dismiss();
            } else if (part.length == 2) {
                MainActivityTest.find(top(activity), part[0]).setText(part[1]);
            } else {
                MainActivityTest.click(top(activity), part[0]);
            }
        }
        for (String text : MainActivityTest.texts(top(activity), new ArrayList<>())) System.out.println(text);
        System.out.println("Last message: " + ShadowToast.getTextOfLatestToast());
    }

    private static View top(MainActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
    }
}
