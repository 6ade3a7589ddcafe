/*
 * Keeps alarm records (AlramInfo) in one SQLite table, with one row per insert; updates, deletes
 * and lookups find rows by their alramId string. Each public method opens a database handle into
 * the shared mDB field when it needs one, runs one statement or query, then closes the handle and
 * sets mDB back to null, so no handle is left open between calls. The weekDays list goes into the
 * database as one comma-joined string and is split back into a list on read. alramType is stored
 * as its integer code, and reads turn that code back into an enum value.
 */
package com.ixvenia.rejoapplication.DBHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvenia.rejoapplication.DataModels.AlramInfo;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AlramDBHelper extends SQLiteOpenHelper {
    /**
     * Schema version passed to SQLiteOpenHelper by the constructor that takes only a context and a
     * name.
     */
    private static Integer Version = 1;
    private final String TABLENAME = "alram_table";
    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_NAME = "name";
    private final String TABLE_COLUM_ALRAMID = "alramId";
    private final String TABLE_COLUM_TYPE = "alramType";
    private final String TABLE_COLUM_FILENAME = "fileName";
    private final String TABLE_COLUM_DURATION = "duration";
    private final String TABLE_COLUM_LOCAL_TIME = "localTime";
    private final String TABLE_COLUM_WEEK_DAYS = "weekDays";
    private final String TABLE_COLUM_FILE_PATH = "filePath";
    private final String TABLE_COLUM_FILD_DISPLAY_NAME = "fileDisplayName";
    /**
     * The column is named noticeWhenMissed even though its constant says ON_OFF; it holds
     * info.noticeWhenMissed as an integer.
     */
    private final String TABLE_COLUM_ON_OFF = "noticeWhenMissed";
    /**
     * Null between calls. A method that needs the database opens it here and resets it to null
     * after closing, so the next call reopens it.
     */
    private SQLiteDatabase mDB;

    public AlramDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
        super(context, name, factory, version);
    }

    public AlramDBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public AlramDBHelper(Context context, String name) {
        this(context, name, Version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // SQLiteOpenHelper calls this only when the database file is first created. It builds the
        // single table.
        sqLiteDatabase.execSQL(this.createTableSQL());
    }

    /**
     * Builds the CREATE TABLE statement. Because of "if not exists", running it against a database
     * that already has the table does nothing. The autoincrement id records insertion order, which
     * getAllAlramItems uses for sorting.
     */
    private String createTableSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append(" Create table if not exists ");
        builder.append(TABLENAME + "(");
        builder.append(TABLE_COLUM_ID + " integer primary key autoincrement,");
        builder.append(TABLE_COLUM_NAME + " varchar(50),");
        builder.append(TABLE_COLUM_ALRAMID + " varchar(50),");
        builder.append(TABLE_COLUM_TYPE + " integer,");
        builder.append(TABLE_COLUM_FILENAME + " varchar(50),");
        builder.append(TABLE_COLUM_DURATION + " bigint,");
        builder.append(TABLE_COLUM_LOCAL_TIME + " bigint,");
        builder.append(TABLE_COLUM_WEEK_DAYS + " varchar(50),");
        builder.append(TABLE_COLUM_FILE_PATH + " varchar(200),");
        builder.append(TABLE_COLUM_ON_OFF + " integer,");
        builder.append(TABLE_COLUM_FILD_DISPLAY_NAME + " varchar(50)");
        builder.append(")");

        return builder.toString();
    }
   
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public void insert(AlramInfo info) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        // Joins with commas. For example, ["1","3","5"] becomes "1,3,5", and an empty list becomes
        // "", which the read methods turn back into a null list rather than an empty one.
        String weekDays = StringUtils.join(info.weekDays, ",");
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_NAME, info.name);
        values.put(TABLE_COLUM_ALRAMID, info.alramId);
        // Only codes 1 and 2 are mapped back on read. Any other stored code comes back as
        // AlramTypeNone.
        values.put(TABLE_COLUM_TYPE, info.alramType.getCode());
        values.put(TABLE_COLUM_FILENAME, info.fileName);
        values.put(TABLE_COLUM_DURATION, info.duration);
        values.put(TABLE_COLUM_LOCAL_TIME, info.localTime);
        values.put(TABLE_COLUM_WEEK_DAYS, weekDays);
        values.put(TABLE_COLUM_FILE_PATH, info.filePath);
        values.put(TABLE_COLUM_FILD_DISPLAY_NAME, info.fileDisplayName);
        values.put(TABLE_COLUM_ON_OFF, info.noticeWhenMissed);

        // No check is made for an existing row with the same alramId. A second insert adds another
        // row, and getAlramById then returns whichever matching row the query yields first.
        mDB.insert(TABLENAME, null, values);
        mDB.close();

        mDB = null;
    }

    public void deleteAlram(String alramId) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }

        // Removes every row whose alramId equals the argument. If nothing matches, no rows change.
        mDB.delete(TABLENAME, TABLE_COLUM_ALRAMID + "=?", new String[]{alramId});
        mDB.close();

        mDB = null;
    }

    /**
     * Overwrites every column except id in the rows matching info.alramId. If no row matches,
     * nothing is written and no row is added.
     */
    public void updateAlram(AlramInfo info) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        String weekDays = StringUtils.join(info.weekDays, ",");
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_NAME, info.name);
        values.put(TABLE_COLUM_ALRAMID, info.alramId);
        values.put(TABLE_COLUM_TYPE, info.alramType.getCode());
        values.put(TABLE_COLUM_FILENAME, info.fileName);
        values.put(TABLE_COLUM_DURATION, info.duration);
        values.put(TABLE_COLUM_LOCAL_TIME, info.localTime);
        values.put(TABLE_COLUM_WEEK_DAYS, weekDays);
        values.put(TABLE_COLUM_FILE_PATH, info.filePath);
        values.put(TABLE_COLUM_FILD_DISPLAY_NAME, info.fileDisplayName);
        values.put(TABLE_COLUM_ON_OFF, info.noticeWhenMissed);

        // The key comes from info.alramId, the same value written into the alramId column, so the
        // row keeps its key.
        mDB.update(TABLENAME, values ,TABLE_COLUM_ALRAMID + "=?", new String[]{info.alramId});
        mDB.close();

        mDB = null;
    }

    public List<AlramInfo> getAllAlramItems() {
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }
        // Sorting by id descending lists the most recently inserted alarm first.
        String sqlString = String.format("select * from %s order by %s %s", TABLENAME, TABLE_COLUM_ID, "DESC");

        List<AlramInfo> results = new ArrayList<AlramInfo>();
        Cursor cursor = mDB.rawQuery(sqlString, null);
        while (cursor.moveToNext()) {
            int typeCode = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_TYPE));
            RejoEnum.AlramType type = RejoEnum.AlramType.AlramTypeNone;
            // Reverses the getCode mapping used on write: 1 gives AlramTypeModel, 2 gives
            // AlramTypeSound, and anything else stays AlramTypeNone.
            if (typeCode == 1) {
                type = RejoEnum.AlramType.AlramTypeModel;
            } else if (typeCode == 2) {
                type = RejoEnum.AlramType.AlramTypeSound;
            }
            String weekDayStr = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_WEEK_DAYS));
            List weekDaysList = null;
            // Null or empty text gives a null weekDays list. Otherwise "1,3,5" splits to
            // ["1","3","5"], a fixed-size list backed by the split array.
            if (weekDayStr != null && !weekDayStr.equals("")) {
                weekDaysList = Arrays.asList(weekDayStr.split(","));
            }
            AlramInfo info = new AlramInfo();
            info.name = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_NAME));
            info.alramType = type;
            info.fileName = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_FILENAME));
            info.duration = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_DURATION));
            info.filePath = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_FILE_PATH));
            info.fileDisplayName = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_FILD_DISPLAY_NAME));
            info.alramId = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_ALRAMID));
            info.localTime = cursor.getLong(cursor.getColumnIndex(TABLE_COLUM_LOCAL_TIME));
            info.weekDays = weekDaysList;
            info.noticeWhenMissed = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_ON_OFF));
            results.add(info);
        }
        // The cursor is closed before the database so the database closes with no open cursors;
        // mDB is then nulled for the next call.
        cursor.close();
        mDB.close();
        mDB = null;

        return  results;
    }

    /**
     * Runs the same row-to-AlramInfo conversion as getAllAlramItems, but only for rows whose
     * alramId matches, passed as a bound argument.
     */
    public AlramInfo getAlramById(String alramId) {
        // a null id never matches a row
        if (alramId == null) {
            return null;
        }
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }
        String sqlString = String.format("select * from %s where %s=?", TABLENAME, TABLE_COLUM_ALRAMID);

        List<AlramInfo> results = new ArrayList<AlramInfo>();
        Cursor cursor = mDB.rawQuery(sqlString, new String[]{alramId});
        while (cursor.moveToNext()) {
            int typeCode = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_TYPE));
            RejoEnum.AlramType type = RejoEnum.AlramType.AlramTypeNone;
            if (typeCode == 1) {
                type = RejoEnum.AlramType.AlramTypeModel;
            } else if (typeCode == 2) {
                type = RejoEnum.AlramType.AlramTypeSound;
            }
            String weekDayStr = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_WEEK_DAYS));
            List weekDaysList = null;
            if (weekDayStr != null && !weekDayStr.equals("")) {
                weekDaysList = Arrays.asList(weekDayStr.split(","));
            }
            AlramInfo info = new AlramInfo();
            info.name = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_NAME));
            info.alramType = type;
            info.fileName = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_FILENAME));
            info.duration = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_DURATION));
            info.filePath = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_FILE_PATH));
            info.fileDisplayName = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_FILD_DISPLAY_NAME));
            info.alramId = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_ALRAMID));
            info.localTime = cursor.getLong(cursor.getColumnIndex(TABLE_COLUM_LOCAL_TIME));
            info.weekDays = weekDaysList;
            info.noticeWhenMissed = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_ON_OFF));
            results.add(info);
        }
        cursor.close();
        mDB.close();
        mDB = null;

        // If several rows share the id, the first one the query returns is used. If there are
        // none, the result is null.
        if (results.size() > 0) {
            return results.get(0);
        }
        return null;
    }
}
