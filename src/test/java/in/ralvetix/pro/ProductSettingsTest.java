package in.ralvetix.pro;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductSettingsTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("shop", Context.MODE_PRIVATE);

    private void restore(String section) throws JSONException {
        SharedPreferences.Editor editor = prefs.edit();
        try {
            ProductSettings.stageRestore(new JSONObject(section == null ? "{}" : "{\"productSettings\":" + section + "}"), editor);
        } finally {
            editor.commit();
        }
    }

    @Test
    public void aSnapshotIsRestoredWhole() throws JSONException {
        prefs.edit().putString(ProductSettings.PRODUCTS, "[\"Tea\",\"Milk\"]").putString(ProductSettings.FAVORITES, "[\"Milk\"]")
                .putBoolean(ProductSettings.FAVORITE_PICKER, true).commit();
        String saved = ProductSettings.snapshot(prefs).toString();
        prefs.edit().clear().commit();
        restore(saved);
        assertEquals("[\"Tea\",\"Milk\"]", prefs.getString(ProductSettings.PRODUCTS, ""));
        assertEquals("[\"Milk\"]", prefs.getString(ProductSettings.FAVORITES, ""));
        assertTrue(prefs.getBoolean(ProductSettings.FAVORITE_PICKER, false));
    }

    @Test
    public void aBadOrMissingSectionChangesNothing() throws JSONException {
        prefs.edit().putString(ProductSettings.PRODUCTS, "[\"Tea\"]").commit();
        String[] bad = {
            "{\"catalog\":[\"Milk\"],\"favorites\":[],\"pickerEnabled\":\"true\"}",
            "{\"catalog\":[],\"favorites\":[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\",\"10\",\"11\"],\"pickerEnabled\":true}",
            "{\"catalog\":[\" \"],\"favorites\":[],\"pickerEnabled\":true}",
            "{\"catalog\":[\"" + "x".repeat(41) + "\"],\"favorites\":[],\"pickerEnabled\":true}",
            "{\"catalog\":[],\"favorites\":[7],\"pickerEnabled\":true}",
            "{\"catalog\":[\"Mi\\u0007lk\"],\"favorites\":[],\"pickerEnabled\":true}"};
        for (String section : bad) assertThrows(section, JSONException.class, () -> restore(section));
        restore(null);
        assertEquals("[\"Tea\"]", prefs.getString(ProductSettings.PRODUCTS, ""));
        assertFalse(prefs.contains(ProductSettings.FAVORITE_PICKER));
    }
}
