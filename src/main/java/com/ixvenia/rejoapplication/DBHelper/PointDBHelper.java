/*
 * Stores point samples in one SQLite table, where each row holds an integer position, a float
 * value and a short text point id. The helper opens a database handle into mDB only when it is
 * needed. deleteModel, searchItemsByRange and getCount close that handle and reset mDB to null
 * before they return, so the next call opens it again. insert leaves it open so that later inserts
 * can reuse it. Reads turn each row back into a new PointModel.
 */
package com.ixvenia.rejoapplication.DBHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvenia.rejoapplication.DataModels.PointModel;

import java.util.ArrayList;
import java.util.List;

public class PointDBHelper extends SQLiteOpenHelper {

    /**
     * Table and column names used by the create statement, the writes and the queries. Because the
     * table is created with "if not exists", a database file that already exists keeps its old
     * schema.
     */
    private final String TABLENAME = "model_table";
    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_POSITION = "position";
    private final String TABLE_COLUM_VALUE = "value";
    private final String TABLE_COLUM_POINT_ID = "point_id";
    /**
     * Handle shared between calls. Null means no handle is open and the next method opens one.
     */
    private SQLiteDatabase mDB;
    /**
     * Schema version given to SQLiteOpenHelper by the two-argument constructor. onUpgrade has no
     * body, so raising this number changes no table.
     */
    private static Integer Version = 1;

    public PointDBHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    public PointDBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    /**
     * Uses the class Version and passes a null cursor factory, which gives the platform default.
     */
    public PointDBHelper(Context context, String name) {
        this(context, name, Version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // SQLiteOpenHelper calls this only when the database file is first created, not on every
        // open.
        sqLiteDatabase.execSQL(createTableSQL());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Produces " Create table if not exists model_table(id integer primary key
     * autoincrement,position integer,value float,point_id varchar(20))". SQLite assigns id, and
     * insert never writes it.
     */
    private String createTableSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append(" Create table if not exists ")
                .append(TABLENAME + "(")
                .append(TABLE_COLUM_ID + " integer primary key autoincrement,")
                .append(TABLE_COLUM_POSITION + " integer,")
                .append(TABLE_COLUM_VALUE + " float,")
                .append(TABLE_COLUM_POINT_ID + " varchar(20)")
                .append(")");
        return builder.toString();
    }


    /**
     * Reuses an open handle or opens a writable one, and does not close it. A run of inserts
     * therefore shares one handle until deleteModel, searchItemsByRange or getCount closes it.
     */
    public void insert(PointModel model) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_POSITION, model.currentPosition);
        values.put(TABLE_COLUM_VALUE, model.value);
        values.put(TABLE_COLUM_POINT_ID, model.pointId);
        mDB.insert(TABLENAME, null, values);
    }

    public void deleteModel(String pointId) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        // Removes every row whose point_id equals pointId. If no row matches, nothing is removed
        // and no error is raised.
        mDB.delete(TABLENAME, TABLE_COLUM_POINT_ID + "=?", new String[]{pointId});
        mDB.close();
        mDB = null;
    }
    /**
     * Both bounds are inclusive: startIndex 3 and endIndex 5 return rows with position 3, 4 or 5.
     * The query has no order by, so SQLite decides the row order. An empty list means no row
     * matched.
     */
    public List<PointModel> searchItemsByRange(int startIndex, int endIndex) {
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }
        String sql = String.format("select * from %s where position BETWEEN %d AND %d", TABLENAME, startIndex, endIndex);
        List<PointModel> users = new ArrayList<>();
        Cursor cursor = mDB.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            PointModel model = new PointModel();
            model.currentPosition = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_POSITION));
            model.value = cursor.getFloat(cursor.getColumnIndex(TABLE_COLUM_VALUE));
            model.pointId = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_POINT_ID));
            users.add(model);
        }
        cursor.close();
        mDB.close();
        mDB = null;
        return users;
    }

    /**
     * Counts rows by stepping through a full select rather than by using a count query. An empty
     * table gives 0.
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
