/*
 * Stores the app's synced data in a local SQLite database and serves it through a content
 * provider. The provider's authority is this class's full name, and the first path segment of each
 * URI names the table. Insert, update and delete pass that table name straight to SQLite. Query
 * also answers to four names that run fixed SQL: two latest-per-group dashboard views, a field
 * list, and an event list joined to stations. Every operation first checks the URI host and, for
 * any other authority, does nothing and returns null or zero. A static helper also picks a station
 * icon from a model code.
 */
package com.ixrario.aqnet;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class IxrarioProvider extends ContentProvider {

    /**
     * Created in onCreate. Every operation asks it for the database, which it opens on first use
     * and upgrades according to its version number.
     */
    private DatabaseHelper helper;

    public IxrarioProvider() {}

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Raising the version from 6 makes onUpgrade run on installed copies, which drops
            // every table together with its rows.
            super(context, "stations.db", null, 6);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each statement uses IF NOT EXISTS so that onUpgrade can call this method again after
            // its drops.
            db.execSQL("CREATE TABLE IF NOT EXISTS _region ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _rkey TEXT UNIQUE, _name TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS _stations ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _skey TEXT UNIQUE, _aqlogid TEXT, _name TEXT, _pos TEXT, _model TEXT, _region TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS _dash ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _site TEXT, _key TEXT, _title TEXT, _min TEXT, _value TEXT, _max TEXT, _stamp INTEGER, _unit TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS _event ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _site TEXT, _stamp INTEGER, _stamp_end INTEGER, _level TEXT, _title TEXT, _read INTEGER );");
            db.execSQL("CREATE TABLE IF NOT EXISTS _history ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _key TEXT UNIQUE, _data TEXT, _expired INTEGER );");
            db.execSQL("CREATE TABLE IF NOT EXISTS _sensor ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _index TEXT UNIQUE, _name TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS _maintenance ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _record INTEGER, _site TEXT, _stamp INTEGER, _msg TEXT, _op TEXT, _note TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS _control ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _site TEXT, _data TEXT, _record INTEGER );");
            db.execSQL("CREATE TABLE IF NOT EXISTS _photo ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _site TEXT, _filename TEXT, _record INTEGER );");
            db.execSQL("CREATE TABLE IF NOT EXISTS _io ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _site TEXT, _key TEXT, _name TEXT, _value INTEGER, _record INTEGER );");
            db.execSQL("CREATE TABLE IF NOT EXISTS _pushlog ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _msg TEXT, _provider INTEGER, _stamp INTEGER );");
            db.execSQL("CREATE TABLE IF NOT EXISTS _operation ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _site TEXT, _data TEXT, _record INTEGER );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every upgrade, whatever the old version, discards all stored rows and rebuilds the
            // schema. A new table must be dropped here as well as created in onCreate, or its old
            // schema survives the upgrade, because the CREATE is skipped when the table exists.
            db.execSQL("DROP TABLE IF EXISTS _control");
            db.execSQL("DROP TABLE IF EXISTS _dash");
            db.execSQL("DROP TABLE IF EXISTS _event");
            db.execSQL("DROP TABLE IF EXISTS _history");
            db.execSQL("DROP TABLE IF EXISTS _sensor");
            db.execSQL("DROP TABLE IF EXISTS _io");
            db.execSQL("DROP TABLE IF EXISTS _maintenance");
            db.execSQL("DROP TABLE IF EXISTS _photo");
            db.execSQL("DROP TABLE IF EXISTS _region");
            db.execSQL("DROP TABLE IF EXISTS _stations");
            db.execSQL("DROP TABLE IF EXISTS _pushlog");
            db.execSQL("DROP TABLE IF EXISTS _operation");
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        // The database itself is opened lazily by the helper.
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns 0 for a foreign authority. A null selection makes SQLite delete every row of the
        // named table.
        int rows = 0;
        String host = uri.getHost();
        SQLiteDatabase db;

        if (host.equals(getClass().getName())) {
            db = helper.getWritableDatabase();
            rows = db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
        }

        return rows;
    }

    @Override
    public String getType(Uri uri) {
        String host = uri.getHost();
        String type = null;

        // Only this provider's own authority gets a type, a directory type named after the class;
        // any other yields null.
        if (host.equals(getClass().getName())) {
            type = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + getClass().getName();
        }
        return type;
    }

    public static Uri buildContentUri(String tableName) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(IxrarioProvider.class.getName())
                .appendPath(tableName).build();
    }

    /**
     * Chooses the icon from the first three characters only: "ECO" or "AMR" give eco1, "PRO" or
     * "ARK" give plus1, and anything else gives plus2. The model must be non-null and at least
     * three characters long, or substring throws.
     */
    public static int getStationIcon(String model) {
        int iconId;

        String modelGrp = model.substring(0, 3);
        if ("ECO".equals(modelGrp) || "AMR".equals(modelGrp))
            iconId = R.drawable.eco1;
        else if ("PRO".equals(modelGrp) || "ARK".equals(modelGrp))
            iconId = R.drawable.plus1;
        else
            iconId = R.drawable.plus2;

        return iconId;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        String host = uri.getHost();

        if (host.equals(getClass().getName())) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // With CONFLICT_REPLACE, a row that clashes on a UNIQUE column, such as _skey in
            // _stations or _key in _history, is deleted and the new row is inserted under a new
            // _id. Inserting the same station key twice therefore leaves one row. On error SQLite
            // returns -1, which becomes the last path segment of the returned URI.
            long id = db.insertWithOnConflict(uri.getPathSegments().get(0), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            result = Uri.withAppendedPath(uri, String.valueOf(id));
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        String host = uri.getHost();

        if (host.equals(getClass().getName())) {
            String table = uri.getPathSegments().get(0);
            // _vdashf is not a table. It groups _dash by site, and SQLite fills the other columns
            // of a MAX() aggregate from the row holding that maximum, so each site yields its
            // newest reading. The caller's selection and arguments go into the WHERE, ahead of the
            // GROUP BY.
            if (table.equals("_vdashf")) {
                StringBuilder rquery = new StringBuilder(selection != null && !selection.isEmpty() ?
                    "SELECT _id,_key,_title,_site,MAX(_stamp) AS _stamp,_min,_value,_max,_unit FROM _dash WHERE " + selection
                        : "SELECT _id,_key,_title,_site,MAX(_stamp) AS _stamp,_min,_value,_max,_unit FROM _dash");
                rquery.append(" GROUP BY _site");
                c = helper.getReadableDatabase().rawQuery(rquery.toString(), selectionArgs);
            }
            else if (table.equals("_vdashs")) {
                // The same query grouped per measurement key gives the newest _dash row for each
                // key across the selected rows.
                StringBuilder rquery = new StringBuilder(selection != null && !selection.isEmpty() ?
                    "SELECT _id,_key,_title,_site,MAX(_stamp) AS _stamp,_min,_value,_max,_unit FROM _dash WHERE " + selection
                        : "SELECT _id,_key,_title,_site,MAX(_stamp) AS _stamp,_min,_value,_max,_unit FROM _dash");
                rquery.append(" GROUP BY _key");
                c = helper.getReadableDatabase().rawQuery(rquery.toString(), selectionArgs);
            }
            else if (table.equals("_vfield")) {
                // As in the dash views, an empty selection appends no WHERE.
                StringBuilder rquery = new StringBuilder(selection != null && !selection.isEmpty() ?
                                                                 "SELECT _key _fname "
                                                                 + " FROM _dash"
                                                                 + " JOIN _stations ON _site=_skey"
                                                                 + " WHERE " + selection
                                                                 : "SELECT _key _fname " + " FROM _dash");
                // Only when a selection is given are the _dash rows joined to _stations on the
                // site key, so the selection may filter by station columns. The result is a single
                // _fname column with each distinct key once.
                rquery.append(" GROUP BY _key");
                c = helper.getReadableDatabase().rawQuery(rquery.toString(), selectionArgs);

                Log.d("IxrarioProvider", rquery + " / " + AccountUtil.joinArray(selectionArgs));
            }
            else if (table.equals("_event")) {
                // Each event row is joined to its station, so it also carries the station columns
                // such as name, position and model.
                StringBuilder rquery = new StringBuilder(selection != null && !selection.isEmpty() ?
                                                                 "SELECT * FROM _event JOIN _stations ON _site=_skey WHERE " + selection
                                                                 : "SELECT * FROM _event JOIN _stations ON _site=_skey");
                // The caller's sortOrder is ignored here. Rows are ordered by _read descending,
                // then newest _stamp first.
                rquery.append(" ORDER BY _read DESC,_stamp DESC");
                c = helper.getReadableDatabase().rawQuery(rquery.toString(), selectionArgs);
            }
            else {
                // For plain tables with no order given, rows come back in insertion order by _id.
                if (sortOrder == null) {
                    sortOrder = "_id ASC";
                }
                c = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
            }

            // Registering the request URI lets a notifyChange on that URI tell the cursor's
            // observers to reload.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        // Null when the URI's host is not this provider's authority.
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = 0;
        String host = uri.getHost();
        SQLiteDatabase db;

        if (host.equals(getClass().getName())) {
            db = helper.getWritableDatabase();
            // As with delete, a null selection updates every row, and a foreign authority gives 0.
            rows = db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
        }

        return rows;
    }
}
