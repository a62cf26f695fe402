/*
 * Stores favorite media in a SQLite table named Media, one row per media id. bundleToContentValues
 * flattens a media bundle into a row, taking the album title from its "Album" sub-bundle and the
 * artist name through MediaBundle, and cursorToBundle rebuilds a bundle from a row of the
 * select-all query, then normalizes it through MediaBundle. The base FavoriteDatabase gets the
 * table name, the query and the two broadcast actions through the getters at the end.
 */
package com.brivalor.tritonapp.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.FavoriteDatabase;
import com.brivalor.util.Log;

public class FavoriteMediaDatabase extends FavoriteDatabase {

    public static final String ACTION_MEDIA_ADDED = "com.brivalor.FavoriteMediaDatabase.action.MEDIA_ADDED";
    public static final String ACTION_MEDIA_REMOVED = "com.brivalor.FavoriteMediaDatabase.action.MEDIA_REMOVED";
    private static final String DATABASE_NAME = "favoriteMedias.db";
    private static final int DATABASE_VERSION = 3;
    private static final String KEY_INT_DURATION = "Duration";
    private static final String KEY_STR_ALBUM_TITLE = "AlbumTitle";
    private static final String KEY_STR_ARTIST_NAME = "ArtistName";
    private static final String KEY_STR_NPE_STATIC_URL = "NpeStaticUrl";
    private static final String KEY_STR_TITLE = "Title";
    private static final String KEY_STR_URL = "Url";
    /**
     * Column names here must match the KEY_ constants and the ContentValues keys written in
     * bundleToContentValues.
     */
    private static final String QUERY_CREATE_TABLE =
            "CREATE TABLE Media ( Id TEXT PRIMARY KEY, Duration INTEGER, AlbumTitle TEXT, ArtistName TEXT, Title TEXT, Url TEXT, NpeStaticUrl TEXT) ";
    /**
     * The column order of this query fixes the cursor indices 0 to 6 read in cursorToBundle;
     * reordering it means changing those indices too.
     */
    private static final String QUERY_SELECT_ALL = "SELECT Id, Duration, AlbumTitle, ArtistName, Title, Url, NpeStaticUrl FROM Media";
    private static final String TABLE_NAME = "Media";


    /**
     * Media favorites database.
     */
    public FavoriteMediaDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(QUERY_CREATE_TABLE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // Database 2
        if (oldVersion < 2) {
            // A version-1 file loses its old Songs table and gets the current Media table, which
            // already holds the Url and NpeStaticUrl columns.
            database.execSQL("DROP TABLE IF EXISTS Songs");
            onCreate(database);
        }

        // Database 3
        if (oldVersion < 3) {
            // Each column is added in its own try so one failure does not skip the other; coming
            // from version 1 both ALTERs fail because onCreate just created the columns, and only
            // a warning is logged, while coming from version 2 both succeed.
            try {
                database.execSQL("ALTER TABLE Media ADD COLUMN Url TEXT");
            } catch (SQLException e) {
                Log.w(TAG, "Database upgrade exception: " + e);
            }

            try {
                database.execSQL("ALTER TABLE Media ADD COLUMN NpeStaticUrl TEXT");
            } catch (SQLException e) {
                Log.w(TAG, "Database upgrade exception: " + e);
            }
        }
    }


    @SuppressWarnings("SpellCheckingInspection")
    @Override
    protected ContentValues bundleToContentValues(Bundle mediaBundle) {

        Bundle albumBundle = mediaBundle.getBundle("Album");
        String albumTitle = (albumBundle == null ? null : albumBundle.getString("Title"));
        String npeStaticUrl = mediaBundle.getString("NpeStaticUrl");

        ContentValues values = new ContentValues();
        values.put("Id", mediaBundle.getString("Id"));
        // getInt yields 0 when the bundle has no duration.
        values.put(KEY_INT_DURATION, mediaBundle.getInt("Duration"));
        values.put(KEY_STR_ALBUM_TITLE, albumTitle);
        values.put(KEY_STR_ARTIST_NAME, MediaBundle.getArtistName(mediaBundle));
        values.put(KEY_STR_TITLE, mediaBundle.getString("Title"));
        // The Url column is always written as null, whatever the bundle holds.
        values.put(KEY_STR_URL, (String) null);
        values.put(KEY_STR_NPE_STATIC_URL, npeStaticUrl);

        return values;
    }


    @SuppressWarnings("SpellCheckingInspection")
    @Override
    protected Bundle cursorToBundle(Cursor cursor) {

        Bundle mediaBundle = new Bundle();
        putStringInBundle(cursor, 0, mediaBundle, "Id");
        putIntInBundle(cursor, 1, mediaBundle, "Duration");
        putAlbumTitle(cursor, 2, mediaBundle);
        putArtistName(cursor, 3, mediaBundle);
        putStringInBundle(cursor, 4, mediaBundle, "Title");
        // The Url column, index 5, is read back under the bundle key "MediaUrl".
        putStringInBundle(cursor, 5, mediaBundle, "MediaUrl");
        putStringInBundle(cursor, 6, mediaBundle, "NpeStaticUrl");

        // Normalization runs after every column is copied, so it sees the album title and artist
        // name set just above.
        MediaBundle.normalize(mediaBundle);
        return mediaBundle;
    }


    /**
     * An "Album" sub-bundle is created only for a non-empty title and reused if one exists; any
     * exception from the cursor is swallowed, leaving the bundle without an album title.
     */
    private static void putAlbumTitle(Cursor cursor, int columnIndex, Bundle bundle) {
        try {
            String albumTitle = cursor.getString(columnIndex);
            if (!TextUtils.isEmpty(albumTitle)) {
                Bundle albumBundle = bundle.getBundle("Album");
                if (albumBundle == null) {
                    albumBundle = new Bundle();
                    bundle.putBundle("Album", albumBundle);
                }
                albumBundle.putString("Title", albumTitle);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Same rule for the artist: null or empty names are skipped, and a read failure only drops the
     * name.
     */
    private static void putArtistName(Cursor cursor, int columnIndex, Bundle bundle) {
        try {
            String artistName = cursor.getString(columnIndex);
            if (!TextUtils.isEmpty(artistName)) {
                MediaBundle.putMainArtistName(bundle, artistName);
            }
        } catch (Exception ignored) {
        }
    }


    @Override
    public String getActionItemAdded() {
        return ACTION_MEDIA_ADDED;
    }


    @Override
    public String getActionItemRemoved() {
        return ACTION_MEDIA_REMOVED;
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
