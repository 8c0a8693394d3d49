/*
 * Keeps the last applied value of each attribute in the shared database's attributes table. store
 * upserts rows and clear empties the table.
 */
package co.ralbevio.mobile.push.sdk.attributes;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import co.ralbevio.mobile.push.sdk.db.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attributes the server has applied, one row per key with its type and value as the
 * attributes JSON writes them.
 */
public class StoredAttributeDatabase {

    /**
     * Each object needs a key and a type, or getString throws partway through and the rows written
     * before it stay. A null value is kept as SQL NULL.
     */
    static void store(Context context, JSONArray attributesJSON) throws JSONException {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        for (int i = 0; i < attributesJSON.length(); i++) {
            JSONObject attribute = attributesJSON.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("key", attribute.getString("key"));
            values.put("type", attribute.getString("type"));
            values.put("value", attribute.isNull("value") ? null : attribute.getString("value"));
            // key is the primary key, so CONFLICT_REPLACE overwrites an earlier row. For example,
            // storing color=red and then color=blue leaves one row holding blue.
            database.insertWithOnConflict(DatabaseHelper.ATTRIBUTES_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static void clear(Context context) {
        DatabaseHelper.getInstance(context).getWritableDatabase().delete(DatabaseHelper.ATTRIBUTES_TABLE, null, null);
    }
}
