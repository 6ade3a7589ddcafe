/*
 * Stores a series of float intensity values as text rows in t_model, in the order set by the
 * autoincrement id. Writing is done in batches: addIntensity opens a writable handle and leaves it
 * open, so a series of calls reuses it until save closes it. Each read opens mDB, reads, then
 * closes and nulls it, so a read during a batch also closes the write handle, and the next
 * addIntensity reopens it. getIntensitiesFromIndex reads a window of rows by id range.
 */
package com.ixvenia.rejoapplication.DBHelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ModelDataHelper extends SQLiteOpenHelper {
    private static Integer Version = 1;
    private SQLiteDatabase mDB;

    public ModelDataHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
        super(context, name, factory, version);
    }

    public ModelDataHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public ModelDataHelper(Context context, String name) {
        this(context, name, Version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        this.createTable("t_model", sqLiteDatabase);
    }

    /**
     * intensity is text and not null. Every value is stored as the string form of a float.
     */
    private void createTable(String name, SQLiteDatabase sqLiteDatabase) {
        String sql = "create table if not exists " + name
                + " (id integer primary key autoincrement,"
                + "intensity text not null)";

        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * The float becomes text through string concatenation and is quoted in the SQL. For example,
     * 0.5f is stored as "0.5". The handle stays open for later calls, and save closes it.
     */
    public void addIntensity(float intensity) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        String sqlStr = String.format("insert into %s (%s) values ('%s')", "t_model",
                "intensity", intensity + "");

        mDB.execSQL(sqlStr);
    }

    /**
     * Ends a batch of addIntensity calls by closing the open handle. If none is open, it does
     * nothing.
     */
    public void save() {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
    }

    /**
     * Returns rows with ids from firstId+1 to firstId+ponitCount. For example, firstId 10 and
     * ponitCount 5 return ids 11 to 15. Since autoincrement ids start at 1, firstId 0 starts at
     * the first row. Fewer rows come back when the table ends sooner.
     */
    public List<String> getIntensitiesFromIndex(int firstId, int ponitCount) {
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }
        int lastId = firstId + ponitCount;

        String sqlStr = String.format("select * from %s where id > %d and id <= %d", "t_model",
                firstId, lastId);
        Cursor cursor = mDB.rawQuery(sqlStr, null);
        List<String> result = new ArrayList<String>();
        while (cursor.moveToNext()) {
            // Column index 1 is intensity, because select * returns id first and then intensity,
            // in the order createTable declares them.
            String value = cursor.getString(1);
            result.add(value);
        }

        cursor.close();
        mDB.close();
        mDB = null;

        return result;
    }

    public List<String> getAllIntensities() {
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }

        String sqlStr = String.format("select * from %s",
                "t_model");

        Cursor cursor = mDB.rawQuery(sqlStr, null);
        List<String> result = new ArrayList<String>();
        while (cursor.moveToNext()) {
            String value = cursor.getString(1);
            result.add(value);
        }

        cursor.close();
        mDB.close();
        mDB = null;

        return result;
    }

    /**
     * Counts every row by stepping through the cursor. The result is the number of stored
     * intensity values.
     */
    public int getPointCount() {
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }

        String sqlStr = String.format("select * from %s",
                "t_model");

        Cursor cursor = mDB.rawQuery(sqlStr, null);
        int ret = 0;
        while (cursor.moveToNext()) {
            ret++;
        }

        cursor.close();
        mDB.close();
        mDB = null;

        return ret;
    }
}
