/*
 * Names the preference keys for the searchable product catalog, favorite products and the favorite
 * picker flag, and moves them in and out of a backup section. snapshot reads the stored JSON array
 * strings into a JSON object. stageRestore checks a backup's section completely before writing
 * anything to the caller's editor, and the caller still has to apply or commit that editor.
 */
package in.ralvetix.pro;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProductSettings {
    /**
     * This is the key of this section inside the whole backup object.
     */
    static final String BACKUP_SECTION = "productSettings";
    static final String PRODUCTS = "searchable_products";
    static final String FAVORITES = "favorite_products";
    static final String FAVORITE_PICKER = "favorite_product_picker";
    /**
     * The favorites cap is enforced here only when restoring.
     */
    static final int MAX_FAVORITES = 10;

    private ProductSettings() {
    }

    /**
     * The stored strings are parsed back into arrays. Missing keys give empty arrays and a false
     * picker flag.
     */
    static JSONObject snapshot(SharedPreferences preferences) throws JSONException {
        return new JSONObject()
                .put("catalog", new JSONArray(preferences.getString(PRODUCTS, "[]")))
                .put("favorites", new JSONArray(preferences.getString(FAVORITES, "[]")))
                .put("pickerEnabled", preferences.getBoolean(FAVORITE_PICKER, false));
    }

    static void stageRestore(JSONObject backup, SharedPreferences.Editor editor) throws JSONException {
        // A backup without this section leaves the current product settings as they are.
        if (!backup.has(BACKUP_SECTION)) return;
        JSONObject settings = backup.getJSONObject(BACKUP_SECTION);
        JSONArray catalog = settings.getJSONArray("catalog");
        JSONArray favorites = settings.getJSONArray("favorites");
        Object picker = settings.get("pickerEnabled");
        // The picker value must be a real JSON boolean, so a string "true" is rejected. A backup
        // with 11 favorites fails.
        if (!(picker instanceof Boolean) || favorites.length() > MAX_FAVORITES)
            throw new JSONException("Invalid product settings in backup");
        validateNames(catalog);
        validateNames(favorites);
        // Edits are staged only after every check has passed, so an invalid backup stages none of
        // the three values.
        editor.putString(PRODUCTS, catalog.toString())
                .putString(FAVORITES, favorites.toString())
                .putBoolean(FAVORITE_PICKER, (Boolean) picker);
    }

    /**
     * A name must be a string that is not blank, is at most 40 characters long and has no control
     * characters. Unlike the text import, nothing is trimmed here, so the length counts
     * surrounding spaces.
     */
    private static void validateNames(JSONArray names) throws JSONException {
        for (int i = 0; i < names.length(); i++) {
            Object name = names.get(i);
            if (!(name instanceof String) || ((String) name).trim().isEmpty()
                    || ((String) name).length() > 40
                    || ((String) name).chars().anyMatch(Character::isISOControl))
                throw new JSONException("Invalid product name in backup");
        }
    }
}
