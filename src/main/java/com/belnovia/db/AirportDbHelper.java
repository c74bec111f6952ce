package com.belnovia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belnovia.controlxml.Airport;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Airport database helper class, is responsible for opening, populating and upgrading the
 * airport database: the airports (names, cities, search names, position, FIDS and options
 * flags) and the control row with their revision (airportdate). Its tables come from the
 * bundled database initial_airport_data.
 */
public class AirportDbHelper {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_CODE = "code";
    public static final String KEY_CITY = "city";
    public static final String KEY_STATE = "state";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_LABELBRIEF = "labelbrief";
    public static final String KEY_LABELFULL = "labelfull";
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_LISTONLYLOOKUP = "listonlylookup";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_SEARCHNAME = "searchname";
    public static final String KEY_FIDS = "fids";
    public static final String KEY_OPTIONS = "options";

    public static final String KEY_AIRPORTDATE = "airportdate";

    private static final String TAG = "AirportDbHelper";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_CONTROL_TABLE = "control";
    private static final String DATABASE_AIRPORTS_TABLE = "airports";

    /** The tables of the bundled database (build/initial_airport_data.sql). */
    private static final String DATABASE_AIRPORTS_CREATE =
            "create table airports (_id integer primary key autoincrement, code text not null, city text, state text, country text, labelbrief text, labelfull text, priority integer, listonlylookup text, latitude text, longitude text, searchname text not null collate nocase, fids integer default 0, options integer default 1);";

    private static final String DATABASE_NAME = "airport_data";
    private static final String DATABASE_ASSET = "initial_airport_data";
    private static final int DATABASE_VERSION = 1;

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // tables come from the bundled database copied by copyDatabase()
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading airport database from version " + oldVersion
                    + " to " + newVersion);
        }
    }

    /**
     * Constructor takes the context to allow the database to be opened/created
     *
     * @param ctx the Context within which to work
     */
    public AirportDbHelper(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Open the airport database. If it holds no airports, the bundled database is copied in
     * first.
     *
     * @return this (self reference, allowing this to be chained in an initialisation call)
     */
    public AirportDbHelper open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        if (fetchAirportRevision().equals("")) {
            mDbHelper.close();
            copyDatabase();
            mDbHelper = new DatabaseHelper(mCtx);
            mDb = mDbHelper.getWritableDatabase();
        }
        return this;
    }

    public void close() {
        if (mDbHelper != null)
            mDbHelper.close();
    }

    /**
     * Copies the bundled database byte for byte over the database file (call it while the
     * helper is closed).
     */
    public void copyDatabase() {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            myInput = mCtx.getAssets().open(DATABASE_ASSET);
            mCtx.getDatabasePath(DATABASE_NAME).getParentFile().mkdirs();
            myOutput = new FileOutputStream(mCtx.getDatabasePath(DATABASE_NAME));
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (myOutput != null)
                    myOutput.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (myInput != null)
                    myInput.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ===========================================================
    // Control
    // ===========================================================

    /** The revision of the airport data, "" if there is none. */
    public String fetchAirportRevision() {
        String value = fetchControl(KEY_AIRPORTDATE);
        return value == null ? "" : value;
    }

    public String fetchControl(String mKey) {
        String aValue = null;
        try {
            Cursor mCursor = mDb.query(DATABASE_CONTROL_TABLE, null, null, null, null, null, null);
            if (mCursor.moveToFirst() && mCursor.getColumnIndex(mKey) != -1)
                aValue = mCursor.getString(mCursor.getColumnIndex(mKey));
            mCursor.close();
        } catch (Exception e) {
            // no control table before the bundled database is copied in
        }
        return aValue;
    }

    public boolean updateControl(String key, String mKeyValue) {
        ContentValues args = new ContentValues();
        args.put(key, mKeyValue);
        try {
            return mDb.update(DATABASE_CONTROL_TABLE, args, null, null) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ===========================================================
    // Updates
    // ===========================================================

    /**
     * Replaces the airports with those of a downloaded data set and records its revision. The
     * FIDS flags are kept. Opens and closes the database itself.
     */
    public void updateAirports(String airportDateStr, Vector<Airport> airports) {
        if (airports == null)
            return;
        open();
        Set<String> fids = new HashSet<String>();
        Cursor c = mDb.query(DATABASE_AIRPORTS_TABLE, new String[]{KEY_CODE}, KEY_FIDS + " = 1",
                null, null, null, null);
        while (c.moveToNext())
            fids.add(c.getString(0));
        c.close();
        mDb.beginTransaction();
        try {
            mDb.execSQL("DROP TABLE IF EXISTS airports");
            mDb.execSQL(DATABASE_AIRPORTS_CREATE);
            ContentValues values = new ContentValues();
            for (Airport a : airports) {
                values.put(KEY_CODE, a.getCode());
                values.put(KEY_CITY, a.getCity());
                values.put(KEY_STATE, a.getState());
                values.put(KEY_COUNTRY, a.getCountry());
                values.put(KEY_LABELBRIEF, a.getLabelBrief());
                values.put(KEY_LABELFULL, a.getLabelFull());
                values.put(KEY_PRIORITY, a.getPriority());
                values.put(KEY_LISTONLYLOOKUP, a.getListOnlyLookup());
                values.put(KEY_LATITUDE, a.getLatitude());
                values.put(KEY_LONGITUDE, a.getLongitude());
                // e.g. "BOS - Boston, MA - Logan International"
                values.put(KEY_SEARCHNAME, a.getCode() + " - " + cityState(a.getCity(), a.getState(),
                        a.getCountry()) + " - " + a.getLabelBrief());
                values.put(KEY_FIDS, fids.contains(a.getCode()) ? 1 : 0);
                // look-up-only airports have no airport screens
                values.put(KEY_OPTIONS, "1".equals(a.getListOnlyLookup()) ? 0 : 1);
                mDb.insert(DATABASE_AIRPORTS_TABLE, null, values);
            }
            updateControl(KEY_AIRPORTDATE, airportDateStr);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        close();
    }

    /** Marks the airports that have arrivals and departures boards (FIDS); the others are cleared. */
    public void updateFIDS(String[] codes) {
        mDb.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_FIDS, 0);
            mDb.update(DATABASE_AIRPORTS_TABLE, values, null, null);
            values.put(KEY_FIDS, 1);
            for (String code : codes)
                mDb.update(DATABASE_AIRPORTS_TABLE, values, KEY_CODE + " = ?", new String[]{code.trim()});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    // ===========================================================
    // Look-ups
    // ===========================================================

    /**
     * Return a Cursor positioned at the airport with the given code (empty if none).
     */
    public Cursor fetchAirport(String code) throws SQLException {
        Cursor c = mDb.query(DATABASE_AIRPORTS_TABLE, null, KEY_CODE + " = ?",
                new String[]{code == null ? "" : code.toUpperCase()}, null, null, null);
        c.moveToFirst();
        return c;
    }

    /** One column of an airport, null if the airport is not known. */
    private String fetchAirportField(String code, String column) {
        Cursor c = fetchAirport(code);
        String value = c.getCount() > 0 ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        c.close();
        return value;
    }

    /** The airport's full name, or the code itself if it is not known. */
    public String fetchAirportName(String code) throws SQLException {
        String name = fetchAirportField(code, KEY_LABELFULL);
        return name == null ? code : name;
    }

    /** "BOS - Boston Logan International Airport", or the code itself if it is not known. */
    public String fetchAirportDisplayName(String code) {
        String name = fetchAirportField(code, KEY_LABELFULL);
        return name == null ? code : code.toUpperCase() + " - " + name;
    }

    /** The airport's search name, null if it is not known. */
    public String fetchAirportSearchName(String code) {
        return fetchAirportField(code, KEY_SEARCHNAME);
    }

    /** The airport's city, or the code itself if it is not known. */
    public String fetchAirportCity(String code) {
        String city = fetchAirportField(code, KEY_CITY);
        return city == null ? code : city;
    }

    /** "Boston, MA" ("London, United Kingdom" where there is no state), or the code if not known. */
    public String fetchAirportCityState(String code) {
        Cursor c = fetchAirport(code);
        String s = code;
        if (c.getCount() > 0)
            s = cityState(c.getString(c.getColumnIndexOrThrow(KEY_CITY)),
                    c.getString(c.getColumnIndexOrThrow(KEY_STATE)),
                    c.getString(c.getColumnIndexOrThrow(KEY_COUNTRY)));
        c.close();
        return s;
    }

    /** 1 if the airport has airport screens (weather, delays, directions), else 0. */
    public int fetchAirportOptions(String code) {
        String options = fetchAirportField(code, KEY_OPTIONS);
        return options == null ? 0 : Integer.parseInt(options);
    }

    /** Whether the airport has arrivals and departures boards. */
    public boolean fetchAirportFIDS(String code) {
        return "1".equals(fetchAirportField(code, KEY_FIDS));
    }

    /** "lat,long" of the airport, "" if it is not known. */
    public String fetchAirportLatLong(String code) {
        LatLongString ll = fetchAirportLatLongString(code);
        return ll == null ? "" : ll.latitude + "," + ll.longitude;
    }

    /** The airport's latitude and longitude as text, null if it is not known. */
    public LatLongString fetchAirportLatLongString(String code) {
        Cursor c = fetchAirport(code);
        LatLongString ll = null;
        if (c.getCount() > 0) {
            ll = new LatLongString();
            ll.latitude = c.getString(c.getColumnIndexOrThrow(KEY_LATITUDE));
            ll.longitude = c.getString(c.getColumnIndexOrThrow(KEY_LONGITUDE));
        }
        c.close();
        return ll;
    }

    /** Code to city of every airport. */
    public Map<String, String> fetchAllAirportCities() {
        return fetchAirportCities(false);
    }

    /** Code to city of every airport; on tablets with the state (or country): "Boston, MA". */
    public HashMap<String, String> fetchAirportCities(boolean isTablet) {
        HashMap<String, String> cities = new HashMap<String, String>();
        Cursor c = mDb.query(DATABASE_AIRPORTS_TABLE, new String[]{KEY_CODE, KEY_CITY, KEY_STATE,
                KEY_COUNTRY}, null, null, null, null, null);
        while (c.moveToNext())
            cities.put(c.getString(0), isTablet ? cityState(c.getString(1), c.getString(2), c.getString(3))
                    : c.getString(1));
        c.close();
        return cities;
    }

    /**
     * The search names of all airports, by priority then name.
     *
     * @return maps with keys code and searchname, or null if there are none
     */
    public List<Map<String, String>> fetchAllAirportSearchnamesList() {
        List<Map<String, String>> mList = null;
        Cursor c = mDb.query(DATABASE_AIRPORTS_TABLE, new String[]{KEY_CODE, KEY_SEARCHNAME},
                null, null, null, null, KEY_PRIORITY + " desc, " + KEY_SEARCHNAME + " asc");
        while (c.moveToNext()) {
            Map<String, String> aMap = new HashMap<String, String>();
            aMap.put(KEY_CODE, c.getString(0));
            aMap.put(KEY_SEARCHNAME, c.getString(1));
            if (mList == null)
                mList = new ArrayList<Map<String, String>>();
            mList.add(aMap);
        }
        c.close();
        return mList;
    }

    private static String cityState(String city, String state, String country) {
        return city + ", " + (state != null && !state.equals("") ? state : country);
    }

    /** An airport's position as the text stored for it. */
    public static class LatLongString {
        public String latitude;
        public String longitude;
    }
}
