/*
 * Stores pump steps in a SQLite table, where each row holds a position, an integer value, an idx
 * and a point id. The class offers inserts, an update of value by row id, deletes by point id and
 * two single-row lookups. mDB holds a handle that is opened only when needed. updateIndex,
 * deleteModel and getCount close it and set it to null. insert and both search methods leave it
 * open, and closeDB lets a caller close it afterwards. updateIndex turns a zero-based index into
 * the autoincrement id, so it relies on rows having been inserted into a fresh table in order.
 */
package com.ixvenia.rejoapplication.DBHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.DataModels.PumpModel;

import java.util.ArrayList;
import java.util.List;

public class PumpDBHelper extends SQLiteOpenHelper {

    private final String TABLENAME = "pump_table";
    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_POSITION = "position";
    private final String TABLE_COLUM_VALUE = "value";
    private final String TABLE_COLUM_INDEX = "idx";
    private final String TABLE_COLUM_POINT_ID = "point_id";
    /**
     * Shared handle. Null means closed, which is why each method checks it before use.
     */
    private SQLiteDatabase mDB;
    private static Integer Version = 1;

    public PumpDBHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    public PumpDBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public PumpDBHelper(Context context, String name) {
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
     * Same shape as the point table plus an integer idx column. Here value is stored as integer
     * rather than float.
     */
    private String createTableSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append(" Create table if not exists ")
                .append(TABLENAME + "(")
                .append(TABLE_COLUM_ID + " integer primary key autoincrement,")
                .append(TABLE_COLUM_POSITION + " integer,")
                .append(TABLE_COLUM_VALUE + " integer,")
                .append(TABLE_COLUM_INDEX + " integer,")
                .append(TABLE_COLUM_POINT_ID + " varchar(20)")
                .append(")");
        return builder.toString();
    }


    /**
     * Leaves the handle open so consecutive inserts reuse it. closeDB ends it.
     */
    public void insert(PumpModel model) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_POSITION, model.currentPosition);
        values.put(TABLE_COLUM_VALUE, model.value);
        values.put(TABLE_COLUM_INDEX, model.index);
        values.put(TABLE_COLUM_POINT_ID, model.pointId);
        mDB.insert(TABLENAME, null, values);
    }

    /**
     * Updates value on the row whose id is index + 1, so index 0 targets id 1, the first row
     * inserted into a fresh table. Autoincrement ids keep rising after deletes, so the mapping
     * holds only while ids run 1, 2, 3 with no gaps. An id with no row updates nothing.
     */
    public void updateIndex(int index,int value) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        String id = "" + (index + 1);
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_VALUE, value);
        mDB.update(TABLENAME, values, TABLE_COLUM_ID + "=?", new String[]{id});
        mDB.close();
        mDB = null;
    }
    /**
     * Closes a handle left open by insert or the search methods. Does nothing when mDB is already
     * null.
     */
    public void closeDB(){
        if(mDB!=null){
            mDB.close();
            mDB = null;
        }
    }

    public void deleteModel(String pointId) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        mDB.delete(TABLENAME, TABLE_COLUM_POINT_ID + "=?", new String[]{pointId});
        mDB.close();
        mDB = null;
    }
    /**
     * Returns a list of zero or one model: the first row SQLite yields with position greater than
     * or equal to startIndex. With no order by, the query alone does not fix which qualifying row
     * comes first. The handle stays open afterwards.
     */
    public List<PumpModel> searchItemsByRange(int startIndex, int endIndex) {
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }
        String sql = String.format("select * from %s where position>=%d limit 1", TABLENAME, startIndex);
        List<PumpModel> users = new ArrayList<>();
        Cursor cursor = mDB.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            PumpModel model = new PumpModel();
            model.currentPosition = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_POSITION));
            model.value = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_VALUE));
            model.index =cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_INDEX));
            model.pointId = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_POINT_ID));
            users.add(model);
        }
        cursor.close();
        return users;
    }
    /**
     * Finds at most one row whose idx is strictly greater than index and whose value equals value.
     * For example, index 2 and value 1 can match idx 3 but never idx 2. The handle stays open
     * afterwards.
     */
    public List<PumpModel> searchItemsByIndex(int index,int value) {
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }
        String sql = String.format("select * from %s where idx>%d AND value=%d limit 1", TABLENAME,index,value);
        List<PumpModel> users = new ArrayList<>();
        ALog.d("pump","index:"+index);
        Cursor cursor = mDB.rawQuery(sql, null);
        // A single if is enough because the query is limited to one row. An empty result leaves
        // the list empty.
        if (cursor.moveToNext()) {
            PumpModel model = new PumpModel();
            model.currentPosition = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_POSITION));
            model.value = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_VALUE));
            model.index =cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_INDEX));
            model.pointId = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_POINT_ID));
            users.add(model);
        }
        cursor.close();
        return users;
    }

    /**
     * Counts rows by iterating a full select. An empty table gives 0.
     */
    public int getCount() {
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }
        int count = 0;
        String sql = String.format("select * from %s", TABLENAME);
        Cursor cursor = mDB.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            count++;
        }
        cursor.close();
        mDB.close();
        mDB = null;
        return count;
    }

}
