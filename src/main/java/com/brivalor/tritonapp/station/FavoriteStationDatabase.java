/*
 * Stores the user's favorite stations as a one-column SQLite table of station Ids, built on
 * FavoriteDatabase. A Bundle is cut down to its "Id" value when written, and each row read back
 * becomes a Bundle passed through StationBundle.normalize. The class also gives the base class its
 * table name, its select-all query and the two action strings for added and removed items.
 */
package com.brivalor.tritonapp.station;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.brivalor.tritonapp.FavoriteDatabase;

public class FavoriteStationDatabase extends FavoriteDatabase {

    // Intent actions
    public static final String ACTION_STATION_ADDED = "com.brivalor.FavoriteStationDatabase.action.STATION_ADDED";
    public static final String ACTION_STATION_REMOVED = "com.brivalor.FavoriteStationDatabase.action.STATION_REMOVED";

    // Database info
    private static final String DATABASE_NAME = "favoriteStations.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "Station";

    // Queries
    private static final String QUERY_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( Id TEXT PRIMARY KEY)";
    /**
     * Only Id is selected, which is why cursorToBundle reads column index 0.
     */
    private static final String QUERY_SELECT_ALL = "SELECT Id FROM " + TABLE_NAME;


    public FavoriteStationDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(QUERY_CREATE_TABLE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only a stored version below 1 drops and recreates the table; any other old version keeps
        // its rows.
        if (oldVersion < 1) {
            // Recreate the table from scratch
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }


    @Override
    protected ContentValues bundleToContentValues(Bundle item) {
        final ContentValues values = new ContentValues();
        // Every other key in the bundle is dropped; only the station Id is stored.
        values.put("Id", item.getString("Id"));
        return values;
    }


    @Override
    protected Bundle cursorToBundle(Cursor cursor) {
        final Bundle bundle = new Bundle();
        putStringInBundle(cursor, 0, bundle, "Id");
        StationBundle.normalize(bundle);
        return bundle;
    }


    @Override
    public String getActionItemAdded() {
        return ACTION_STATION_ADDED;
    }


    @Override
    public String getActionItemRemoved() {
        return ACTION_STATION_REMOVED;
    }


    @Override
    protected String getSelectAllQuery() {
        return QUERY_SELECT_ALL;
    }


    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }
}
