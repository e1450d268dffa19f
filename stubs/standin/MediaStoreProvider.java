/*
 * Serves one in-memory video table whatever the uri names; unlike the platform media store,
 * updates change nothing and getType gives no MIME type.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Stand-in for the phone's media store (authority "media"): an in-memory table of video rows
 * (_id, _data). A delete by a row's uri also removes that row's file, as the media store does.
 */
public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("video", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
            return db.delete("video", selection, selectionArgs);
        }
        String[] id = {uri.getLastPathSegment()};
        try (Cursor row = db.query("video", new String[] {"_data"}, "_id = ?", id, null, null, null)) {
            while (row.moveToNext()) {
                new File(row.getString(0)).delete();
            }
        }
        return db.delete("video", "_id = ?", id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
