/*
 * Checks that a cached lifetime entitlement is not honoured on its own. The cache is bound to this
 * device's ANDROID_ID, but its signature is one the manager rejects, so writing and the lifetime
 * flag stay off and the summary stays read-only.
 */
package in.ralvetix.pro;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    @Test
    public void aCachedEntitlementWithoutAValidSignatureGrantsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        // The payload names this device and the check time is now, so only the signature is wrong;
        // commit writes synchronously, so the cache is stored before the manager is constructed.
        context.getSharedPreferences("license_cache", Context.MODE_PRIVATE).edit()
                .putString("payload", "{\"type\":\"lifetime\",\"deviceId\":\"" + android.provider.Settings.Secure.getString(
                        context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) + "\"}")
                .putString("signature", "AAAA").putLong("checkedAtServerMs", System.currentTimeMillis()).commit();
        LicenseManager license = new LicenseManager(context);
        assertFalse(license.canWrite());
        assertFalse(license.hasLifetimeEntitlement());
        assertEquals("Online activation / verification required · Read-only", license.summary());
    }
}
