/*
 * Stores favorite items as rows of one SQLite table; subclasses supply the table name, the
 * select-all query and the mapping between rows, Bundles and ContentValues, and each item is keyed
 * by its "Id" string. Adding inserts the subclass's ContentValues and removing deletes by Id. Each
 * successful change is announced with a local broadcast that carries the item Bundle and a
 * favorited flag, under action names the subclass supplies. Reads turn cursor rows into Bundles or
 * collect only the Id column. Each operation opens a database and closes it in a finally block,
 * and SQLite errors are caught and passed to Assert.fail.
 */
package com.brivalor.tritonapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

//*****************************************************************************
/**
 * Base class that stores favorites in a SQLite database.
 */
public abstract class FavoriteDatabase extends SQLiteOpenHelper
{
    /**
     * Extra keys on the add and remove broadcasts: the item Bundle itself, and true for added or
     * false for removed.
     */
    public static final String EXTRA_BUNDLE = "com.brivalor.extra.Bundle";
    public static final String EXTRA_BOOL_FAVORITED = "com.brivalor.extra.boolean.favorited";

    protected static final String KEY_STR_ID = "Id";
    /**
     * Selection clause for matching one row by Id; it takes exactly one selection argument, the Id
     * string.
     */
    private static final String SELECTION_KEY_EQUALS = " " + KEY_STR_ID + "=?";

    protected static final String TAG = Log.makeTag(FavoriteDatabase.class.getSimpleName());
    private static final String[] ISFAVORITE_COLUMNS = {KEY_STR_ID};

    protected Context mContext;
    /**
     * Built in a field initializer, so the abstract getTableName runs during construction, before
     * any subclass field is set; an override must return its name without relying on its own
     * instance fields.
     */
    private final String QUERY_SELECT_ALL_IDS = "SELECT " + KEY_STR_ID + " FROM " + getTableName();
    /**
     * One-element argument array that isFavorite overwrites with the requested Id on every call,
     * rather than allocating a new array.
     */
    private final String[] mIsFavoriteSelectionArgs = new String[1];


    //-------------------------------------------------------------------------
    public FavoriteDatabase(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int dbVersion)
    {
        super(context, dbName, factory, dbVersion);

        mContext = context;
    }


    //-------------------------------------------------------------------------
    public void release()
    {
        // Closes the helper's database; the context is dropped afterwards, so getContext returns
        // null from then on.
        close();
        mContext = null;
    }


    //-------------------------------------------------------------------------
    protected abstract String getTableName();
    protected abstract String getSelectAllQuery();
    protected abstract Bundle cursorToBundle(Cursor cursor);
    protected abstract ContentValues bundleToContentValues(Bundle bundle);
    public abstract String getActionItemAdded();
    public abstract String getActionItemRemoved();


    //-------------------------------------------------------------------------
    public void addFavorite(Bundle bundle)
    {
        if(bundle == null)
            return;

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = bundleToContentValues(bundle);
        try {
            // Under CONFLICT_IGNORE, insertWithOnConflict returns -1 when the row is not inserted,
            // for example when the table's constraints reject a second row with the same Id, so
            // re-adding an existing favorite sends no broadcast.
            boolean inserted = (db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1);

            if(inserted) {
                Intent intent = new Intent();
                intent.setAction(getActionItemAdded());
                intent.putExtra(EXTRA_BOOL_FAVORITED, true);
                intent.putExtra(EXTRA_BUNDLE, bundle);

                // The broadcast carries the caller's original Bundle, not the ContentValues that
                // were written.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        }
        catch(SQLiteException ex) {
            Assert.fail(ex);
        }
        finally {
            // Runs whether or not the insert failed, so every add leaves the database closed.
            if(db != null)
                db.close();
        }
    }


    //-------------------------------------------------------------------------
    @SuppressWarnings("UnusedReturnValue")
    public boolean removeFavorite(Bundle bundle)
    {
        if (bundle == null)
            return false;

        // Removal matches only on the Bundle's "Id" string; its other entries are ignored for the
        // delete but still go out in the broadcast.
        String favoriteId = bundle.getString(KEY_STR_ID);
        if(TextUtils.isEmpty(favoriteId))
            return false;

        SQLiteDatabase db = getWritableDatabase();
        try {
            int rowAffected = db.delete(getTableName(), SELECTION_KEY_EQUALS, new String[] {favoriteId});
            // The database is closed before the broadcast, and the variable is nulled so the
            // finally block does not close it a second time.
            db.close();
            db = null;

            // delete returns the number of rows matched; 0 means the Id was not stored, so no
            // broadcast is sent and false is returned.
            boolean removed = (rowAffected > 0);
            if (removed) {
                Intent intent = new Intent();
                intent.setAction(getActionItemRemoved());
                intent.putExtra(EXTRA_BOOL_FAVORITED, false);
                intent.putExtra(EXTRA_BUNDLE, bundle);

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }

            return removed;
        }
        catch(SQLiteException ex) {
            Assert.fail(ex);
            return false;
        }
        finally {
            if(db != null)
                db.close();
        }
    }


    //-------------------------------------------------------------------------
    public ArrayList<Bundle> getAllFavorites()
    {
        ArrayList<Bundle> favorites = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;

        try {
            // Uses the subclass's query, and cursorToBundle must read the columns in the order
            // that query selects them.
            cursor = db.rawQuery(getSelectAllQuery(), null);

            // moveToFirst is false for an empty result, so the returned list is empty rather than
            // null.
            if (cursor.moveToFirst()) {
                do {
                    Bundle bundle = cursorToBundle(cursor);
                    favorites.add(bundle);
                }
                while (cursor.moveToNext());
            }
        }
        catch(SQLiteException ex) {
            // Rows already read stay in the list, so after an error the caller gets a partial or
            // empty list.
            Assert.fail(ex);
        }
        finally {
            if(cursor != null)
                cursor.close();

            if(db != null)
                db.close();
        }

        return favorites;
    }
    //-------------------------------------------------------------------------
    public HashSet<String> getAllFavoriteIds()
    {
        HashSet<String> ids = new HashSet<>();

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;

        try {
            // Select all IDs
            cursor = db.rawQuery(QUERY_SELECT_ALL_IDS, null);

            if (cursor.moveToFirst()) {
                do {
                    try {
                        // Column 0 is the only column the Id query selects; the HashSet drops any
                        // duplicate Ids.
                        final String id = cursor.getString(0);
                        ids.add(id);
                    } catch (Exception ex) {
                        // A failure on one row is logged and skipped, so the remaining Ids are
                        // still collected.
                        Log.w(TAG, ex);
                    }
                }
                while (cursor.moveToNext());
            }
        }
        catch(SQLiteException ex) {
            Assert.fail(ex);
        }
        finally {
            if(cursor != null)
                cursor.close();

            if(db != null)
                db.close();
        }

        return ids;
    }


    //-------------------------------------------------------------------------
    public boolean isFavorite(Bundle bundle)
    {
        if(bundle == null)
            return false;

        // A Bundle without an "Id" entry yields null here, which the overload treats as not a
        // favorite.
        return isFavorite(bundle.getString(KEY_STR_ID));
    }


    //-------------------------------------------------------------------------
    public boolean isFavorite(String id)
    {
        if (TextUtils.isEmpty(id))
            return false;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = getReadableDatabase();

            mIsFavoriteSelectionArgs[0] = id;

            // The limit of "1" stops at the first match, so getCount is 0 or 1 and only existence
            // is tested.
            cursor = db.query(
                    getTableName(),
                    ISFAVORITE_COLUMNS,
                    SELECTION_KEY_EQUALS,
                    mIsFavoriteSelectionArgs,
                    null,
                    null,
                    null,
                    "1");

            return (cursor.getCount() > 0);
        }
        catch (SQLiteException ex) {
            Assert.fail(ex);
            return false;
        }
        finally {
            if(cursor != null)
                cursor.close();

            if(db != null)
                db.close();
        }
    }


    //-------------------------------------------------------------------------
    @SuppressWarnings("SameParameterValue")
    protected static void putStringInBundle(Cursor cursor, int columnIdx, Bundle bundle, String key)
    {
        // Null or empty column values are not stored, so the Bundle lacks the key instead of
        // holding an empty string; a read error is logged and leaves the key unset.
        try {
            String value = cursor.getString(columnIdx);
            if( ! TextUtils.isEmpty(value))
                bundle.putString(key, value);
        }
        catch(Exception ex) {
            Log.w(TAG, ex);
        }
    }


    //-------------------------------------------------------------------------
    @SuppressWarnings("SameParameterValue")
    protected static void putIntInBundle(Cursor cursor, int columnIdx, Bundle bundle, String key)
    {
        try {
            // An exception from the read is logged and leaves the key absent, so callers must be
            // ready for a missing int.
            int value = cursor.getInt(columnIdx);
            bundle.putInt(key, value);
        }
        catch(Exception ex) {
            Log.w(TAG, ex);
        }
    }


    //-------------------------------------------------------------------------
    protected Context getContext()
    {
        return mContext;
    }
}
