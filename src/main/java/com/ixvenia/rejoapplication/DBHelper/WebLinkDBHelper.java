/*
 * Keeps a list of URL strings in SQLite, one row per distinct string, each stamped with the time
 * it was last inserted. insert first deletes any row with the same URL and then adds a new one.
 * Because getUrls sorts by createdTime in ascending order, adding a URL again moves it to the end
 * of the list. Each public method opens mDB when it is null and closes and clears it before
 * returning.
 */
package com.ixvenia.rejoapplication.DBHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WebLinkDBHelper extends SQLiteOpenHelper {
    private final String TABLENAME = "web_link_table";
    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_URL = "url";
    private final String TABLE_COLUM_CREATED_TIME = "createdTime";
    /**
     * Handle opened on demand and set to null after each call.
     */
    private SQLiteDatabase mDB;
    /**
     * Version for the two-argument constructor. onUpgrade has no body, so raising it changes no
     * table.
     */
    private static Integer Version = 1;

    public WebLinkDBHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    public WebLinkDBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public WebLinkDBHelper(Context context, String name) {
        this(context, name, Version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createTableSQL());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Produces a table with an autoincrement id, a url of up to 500 characters by declaration, and
     * a bigint createdTime in epoch milliseconds.
     */
    private String createTableSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append(" Create table if not exists ")
                .append(TABLENAME + "(")
                .append(TABLE_COLUM_ID + " integer primary key autoincrement,")
                .append(TABLE_COLUM_URL + " varchar(500),")
                .append(TABLE_COLUM_CREATED_TIME + " bigint")
                .append(")");
        return builder.toString();
    }


    public void insert(String url) {
        // Removes any earlier row for this URL so the table holds one row per URL. deleteUrl
        // closes the handle and nulls mDB, which is why the handle is opened again just below.
        deleteUrl(url);
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        Date date = new Date();
        // The fresh stamp makes this URL the newest entry in getUrls.
        long created = date.getTime();
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_URL, url);
        values.put(TABLE_COLUM_CREATED_TIME, created);
        mDB.insert(TABLENAME, null, values);
        mDB.close();
        mDB = null;
    }

    public void deleteUrl(String url) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        mDB.delete(TABLENAME, TABLE_COLUM_URL + "=?", new String[]{url});
        mDB.close();
        mDB = null;
    }

    public void updateUrl(String url) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_URL, url);
        mDB.update(TABLENAME, values, TABLE_COLUM_URL + "=?", new String[]{url});
        mDB.close();
        mDB = null;
    }

    /**
     * Oldest first: inserting "a", then "b", then "a" again returns "b", "a", because the second
     * insert of "a" replaced its row with a later stamp.
     */
    public List<String> getUrls() {
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }
        String sql = String.format("select * from %s order by %s %s", TABLENAME, TABLE_COLUM_CREATED_TIME, "ASC");
        List<String> urls = new ArrayList<>();
        Cursor cursor = mDB.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            String url = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_URL));
            urls.add(url);
        }
        cursor.close();
        mDB.close();
        mDB = null;
        return urls;
    }

    /**
     * Passes the URL as a bound argument rather than formatting it into the SQL. Returns true when
     * at least one row matches.
     */
    public boolean isContainUrl(String url) {
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }
        String sql = String.format("select * from %s where %s=?", TABLENAME, TABLE_COLUM_URL);
        boolean has = false;
        // a null url never equals a stored value
        if (url != null) {
            Cursor cursor = mDB.rawQuery(sql, new String[]{url});
            has = cursor.moveToNext();
            cursor.close();
        }
        // Closes the handle on both paths, including when url is null and no query runs.
        mDB.close();
        mDB = null;
        return has;
    }

}
