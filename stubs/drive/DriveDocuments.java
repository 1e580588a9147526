/*
 * Stand-in for Google Drive's documents provider, which can't be had here. It answers for the
 * authority com.google.android.apps.docs.storage and keeps each document as a real file, named by
 * its document id, in the files/drive folder. register installs it in the Robolectric host, as
 * Drive being on the device would. Only opening a document is served: the app asks nothing else.
 */
package drive;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public class DriveDocuments extends DocumentsProvider {
    public static final String AUTHORITY = "com.google.android.apps.docs.storage";
    private File folder;

    public static void register(Context context) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = context.getPackageName();
        info.name = DriveDocuments.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(DriveDocuments.class).create(info);
        ShadowPackageManager packages = Shadows.shadowOf(context.getPackageManager());
        packages.addOrUpdateProvider(info);
        packages.addIntentFilterForProvider(new ComponentName(info.packageName, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    @Override
    public boolean onCreate() {
        folder = new File(getContext().getFilesDir(), "drive");
        return folder.isDirectory() || folder.mkdirs();
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(folder, id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        throw new UnsupportedOperationException("Browsing is not served");
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) {
        throw new UnsupportedOperationException("Browsing is not served");
    }

    @Override
    public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
        throw new UnsupportedOperationException("Browsing is not served");
    }
}
