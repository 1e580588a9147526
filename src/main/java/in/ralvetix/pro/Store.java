/*
 * SQLite store that keeps each bill as JSON text in a single table. The integer row id is also
 * written into the JSON under "id". save inserts new bills or replaces existing ones, all lists
 * bills newest first, get and delete work by id, and restore replaces the whole table from a
 * backup array in one transaction. The schema is at version 1.
 */
package in.ralvetix.pro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store extends SQLiteOpenHelper {
    Store(Context context) {
        // The database is "smart_billing.db" at schema version 1.
        super(context, "smart_billing.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from handing out ids of deleted rows again.
        db.execSQL("CREATE TABLE bills(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "data TEXT NOT NULL)");
    }

    long save(JSONObject bill) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        // A missing id or an id of 0 marks a new bill.
        long id = bill.optLong("id", 0);
        if (id == 0) {
            // The insert and the rewrite share one transaction, so the stored JSON always contains
            // its own row id. put also changes the caller's object, so the caller sees the new id.
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("data", bill.toString());
                id = db.insertOrThrow("bills", null, values);
                bill.put("id", id);
                values.put("data", bill.toString());
                db.update("bills", values, "id=?", new String[]{String.valueOf(id)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("data", bill.toString());
            // An update that matches no row, such as a bill deleted in the meantime, throws
            // instead of silently creating a row.
            if (db.update("bills", values, "id=?", new String[]{String.valueOf(id)}) != 1)
                throw new Exception("Bill not found");
        }
        return id;
    }

    ArrayList<JSONObject> all() throws Exception {
        ArrayList<JSONObject> result = new ArrayList<>();
        // Newest bills come first because ids only grow. A row that is not valid JSON makes the
        // whole call throw.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM bills ORDER BY id DESC", null)) {
            while (cursor.moveToNext()) result.add(new JSONObject(cursor.getString(0)));
        }
        return result;
    }

    JSONObject get(long id) throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM bills WHERE id=?",
                new String[]{String.valueOf(id)})) {
            // Returns null when no row has this id.
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        }
    }

    void delete(long id) {
        // Deleting an id that does not exist changes nothing.
        getWritableDatabase().delete("bills", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * All existing bills are removed, and each backup bill is inserted under its own id. A bill
     * without an id, a duplicate id or an entry that is not an object throws, and the transaction
     * then rolls back to the old data.
     */
    void restore(JSONArray bills) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("bills", null, null);
            for (int i = 0; i < bills.length(); i++) {
                JSONObject bill = bills.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("id", bill.getLong("id"));
                values.put("data", bill.toString());
                db.insertOrThrow("bills", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
    }
}
