/*
 * Saves songs in a SQLite table and returns them newest first. insert stamps each row with the
 * current time, and getAllItems sorts by that stamp in descending order. deleteUser removes rows
 * by the song's own id, held in the songId column. Each public method opens mDB when it is null
 * and closes and clears it before returning, so no handle stays open between calls.
 */
package com.ixvenia.rejoapplication.DBHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvenia.rejoapplication.DataModels.Song;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SongDataHelper extends SQLiteOpenHelper {
    private final String TABLENAME = "songs_table";
    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_NAME = "name";
    private final String TABLE_COLUM_SONGID = "songId";
    private final String TABLE_COLUM_SINGER = "singer";
    private final String TABLE_COLUM_DURATION = "duration";
    private final String TABLE_COLUM_PATH = "path";
    private final String TABLE_COLUM_CREATED_TIME = "createdTime";
    private final String TABLE_COLUM_ALBUMNAME = "albumName";
    /**
     * Handle opened on demand and set back to null after each call.
     */
    private SQLiteDatabase mDB;
    /**
     * Schema version for the two-argument constructor. onUpgrade has no body, so raising it
     * changes no table.
     */
    private static Integer Version = 1;

    public SongDataHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    public SongDataHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public SongDataHelper(Context context, String name) {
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
     * id is the table's own autoincrement key. songId is a separate bigint that holds Song.id.
     * createdTime holds epoch milliseconds.
     */
    private String createTableSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append(" Create table if not exists ")
                .append(TABLENAME + "(")
                .append(TABLE_COLUM_ID + " integer primary key autoincrement,")
                .append(TABLE_COLUM_NAME + " varchar(50),")
                .append(TABLE_COLUM_SONGID + " bigint,")
                .append(TABLE_COLUM_SINGER + " varchar(50),")
                .append(TABLE_COLUM_DURATION + " integer,")
                .append(TABLE_COLUM_PATH + " varchar(200),")
                .append(TABLE_COLUM_CREATED_TIME + " bigint,")
                .append(TABLE_COLUM_ALBUMNAME + " varchar(50)")
                .append(")");
        return builder.toString();
    }


    /**
     * Opens a writable handle, writes one row and closes the handle, so each insert pays for a
     * full open and close.
     */
    public void insert(Song song) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        Date date = new Date();
        // Milliseconds since the epoch. This drives the ordering in getAllItems, so two songs
        // stamped in the same millisecond have no fixed order between them.
        long created = date.getTime();
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_NAME, song.name);
        // song.id goes into songId, not into the id key column.
        values.put(TABLE_COLUM_SONGID, song.id);
        values.put(TABLE_COLUM_SINGER, song.singer);
        values.put(TABLE_COLUM_DURATION, song.duration);
        values.put(TABLE_COLUM_PATH, song.path);
        values.put(TABLE_COLUM_CREATED_TIME, created);
        values.put(TABLE_COLUM_ALBUMNAME, song.albumName);
        mDB.insert(TABLENAME, null, values);
        mDB.close();
        mDB = null;
    }

    /**
     * The argument is matched against the songId column. Because of that column's integer
     * affinity, a numeric string such as "42" matches a stored songId of 42. Every matching row is
     * removed.
     */
    public void deleteUser(String userId) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        mDB.delete(TABLENAME, TABLE_COLUM_SONGID + "=?", new String[]{userId});
        mDB.close();
        mDB = null;
    }

    public List<Song> getAllItems() {
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }
        // Newest first: rows stamped 1000 and 2000 come back with the 2000 row first.
        String sql = String.format("select * from %s order by %s %s", TABLENAME, TABLE_COLUM_CREATED_TIME, "DESC");
        List<Song> songs = new ArrayList<>();
        Cursor cursor = mDB.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            // createdTime is used only for sorting and is not copied into the Song.
            Song song = new Song();
            song.name = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_NAME));
            song.singer = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_SINGER));
            song.duration = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_DURATION));
            song.id = cursor.getLong(cursor.getColumnIndex(TABLE_COLUM_SONGID));
            song.path = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_PATH));
            song.albumName = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_ALBUMNAME));
            songs.add(song);
        }
        cursor.close();
        mDB.close();
        mDB = null;
        return songs;
    }

}
