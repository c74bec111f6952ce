/*
 * Manages a local SQLite airline catalogue on Android: the main `airlines` table, a
 * `backup_airlines` copy and a one-row `control` table. On first use the database file is copied
 * from a bundled asset. Lookups read the control row's `airlinedate` first: while it equals
 * "updating", they query `backup_airlines` instead of `airlines`. A replacement list is loaded
 * with `updateAirlines`, which copies `airlines` into the backup, sets the flag, rebuilds
 * `airlines`, then stores the new date. `mDb` is set by `open` or `openRead`, and every instance
 * method that queries it needs one of those called first.
 */
package com.belnovia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belnovia.controlxml.Airline;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

/**
 * Airline database helper class, is responsible for opening, populating and upgrading the
 * airline database and tables.
 */
public class AirlineDbHelper {
    /**
     * Column names shared by the airline tables, the control table and callers that read cursors
     * or build `ContentValues` by key.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_CODE = "code";
    public static final String KEY_RANDOM = "random";
    public static final String KEY_PHONEFREE = "phonefree";
    public static final String KEY_PHONEOTHER = "phoneother";
    public static final String KEY_ISREGIONALONLY = "isregionalonly";
    public static final String KEY_TYPEAHEADHELPER = "typeaheadHelper";
    public static final String KEY_SEARCHNAME = "searchname";
    public static final String KEY_LABEL = "label";
    public static final String KEY_FULLNAME = "fullname";

    /**
     * Columns of the control table; `KEY_AIRLINEDATE` holds either a revision value or the marker
     * "updating" while a rebuild is in progress.
     */
    public static final String KEY_LASTCHECK = "lastcheck";
    public static final String KEY_CONTROLVERSION = "controlversion";
    public static final String KEY_AIRLINEDATE = "airlinedate";

    public static final String KEY_AIRLINE = "airline";

    private static final String TAG = "AirlineDbHelper";
    /**
     * Separate open helpers for reading and writing, so `close()` and `closeRead()` each release
     * only the helper their matching open created.
     */
    private DatabaseHelper mDbReadHelper;
    private DatabaseHelper mDbWriteHelper;
    /**
     * Shared by both open paths: whichever of `open` or `openRead` ran last decides which
     * connection all queries and writes use.
     */
    private SQLiteDatabase mDb;

    /**
     * Database creation sql statements.
     */
    private static final String DATABASE_CONTROL_CREATE =
            "create table control (_id integer primary key autoincrement, lastcheck text not null, controlversion text not null, airlinedate text not null);";
    /**
     * The control table is treated as holding a single row; every reader takes only the first row
     * a query returns.
     */
    private static final String DATABASE_CONTROL_TABLE = "control";

    /**
     * Column definitions shared by `airlines` and `backup_airlines`, so rows can be copied between
     * them column for column. Label and fullname use nocase collation, so sorting by label is
     * case-insensitive.
     */
    static private final String DATABASE_AIRLINES_CREATE_FIELDS =
            " (_id integer primary key autoincrement, code text not null, label text not null collate nocase, fullname text not null  collate nocase, searchname text not null, random integer, phonefree text, phoneother text, isregionalonly text, typeaheadHelper text);";

    static private final String DATABASE_AIRLINES_CREATE =
            "create table airlines" + DATABASE_AIRLINES_CREATE_FIELDS;
    private static final String DATABASE_AIRLINES_TABLE = "airlines";

    /**
     * Holds the previous airline list while `airlines` is dropped and refilled, so lookups keep
     * working during an update.
     */
    static private final String DATABASE_BACKUP_AIRLINES_CREATE =
            "create table backup_airlines" + DATABASE_AIRLINES_CREATE_FIELDS;
    private static final String DATABASE_BACKUP_AIRLINES_TABLE = "backup_airlines";

    private static final String DATABASE_NAME = "airline_data";
    /**
     * Raising this number makes `onUpgrade` run on devices holding an older version of the file.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context mCtx;

    /**
     * Counts attempts, not time: every retry loop below tries again straight away, with no pause
     * between attempts.
     */
    private static final int MAX_DB_RETRIES = 15;

    /**
     * Creating the tables is left to the asset copy. After an upgrade drops `airlines`, the
     * empty-probe in `open()` fails, and that failure triggers the copy.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mCtx = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // tables come from the bundled database copied by copyDatabase()
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading airline database from version " + oldVersion
                    + " to " + newVersion);
            // Only upgrades from version 1 drop the airline table; the control and backup tables
            // are kept as they are.
            if (oldVersion < 2)
                db.execSQL("DROP TABLE IF EXISTS airlines");
        }

        Context mCtx;
    }

    /**
     * Constructor takes the context to allow the database to be opened/created
     *
     * @param ctx the Context within which to work
     */
    public AirlineDbHelper(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Open the airlines database for writing, retrying on failure. If it holds no airlines,
     * the bundled initial database is copied in.
     *
     * @return this (self reference, allowing this to be chained in an initialisation call)
     */
    public AirlineDbHelper open() throws SQLException {
        // Makes up to `MAX_DB_RETRIES` attempts, each catching any exception. If all of them fail,
        // it still returns `this` without throwing, and `mDb` keeps whatever it held before.
        mDbWriteHelper = new DatabaseHelper(mCtx);
        int numberRetries = MAX_DB_RETRIES;
        while (numberRetries > 0) {
            try {
                mDb = mDbWriteHelper.getWritableDatabase();
                // Looking up a single code works as an emptiness test. It also fails, giving null,
                // when the airline table does not exist yet.
                String aCode = fetchOneAirlineCode();
                if(aCode == null || aCode.equals("")) {
                    // The helper is closed before the asset overwrites the database file, then
                    // reopened so `mDb` points at the copied data.
                    mDbWriteHelper.close();
                    copyDatabase();
                    mDb = mDbWriteHelper.getWritableDatabase();
                }
                break;
            } catch (Exception e) {
                e.printStackTrace();
                numberRetries--;
            }
        }
        return this;
    }

    /**
     * Overwrites the database file with the bundled asset in 1024-byte chunks. Any failure is
     * printed and swallowed, so callers cannot tell whether the copy succeeded.
     */
    public void copyDatabase(){
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            myInput = mCtx.getAssets().open("initial_airline_data");
            String outFileName = mCtx.getDatabasePath(DATABASE_NAME).getPath();
            myOutput = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;
            // `read` returns -1 at end of stream, so the loop stops there; a return of 0 would
            // also end it.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //Close the streams
            try {
                // Each stream is closed in its own try, so a failure closing the output still lets
                // the input be closed.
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

    /**
     * Open the airlines database for reading, retrying on failure.
     *
     * @return this (self reference, allowing this to be chained in an initialisation call)
     */
    public AirlineDbHelper openRead() throws SQLException {
        // Same retry scheme as `open()`, but with no emptiness check and no asset copy.
        mDbReadHelper = new DatabaseHelper(mCtx);
        int numberRetries = MAX_DB_RETRIES;
        while (numberRetries > 0) {
            try {
                mDb = mDbReadHelper.getReadableDatabase();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                numberRetries--;
            }
        }
        return this;
    }

    /**
     * Releases only the write helper; a connection opened through `openRead()` stays open until
     * `closeRead()`.
     */
    public void close() {
        if (mDbWriteHelper != null)
            mDbWriteHelper.close();
    }

    public void closeRead() {
        if (mDbReadHelper != null)
            mDbReadHelper.close();
    }

    /**
     * Returns the `airlinedate` of the first control row. It returns "" when the query fails or
     * the table has no rows, and it returns "updating" while a rebuild is running.
     */
    public String fetchAirlineRevision(){
        Cursor mCursor = null;
        String airlineDateStr = "";
        try {
            mCursor = mDb.query(true, DATABASE_CONTROL_TABLE, new String[]{KEY_AIRLINEDATE}, null, null,
                    null, null, null, null);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                airlineDateStr = mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_AIRLINEDATE));
            }
            mCursor.close();
        }

        return airlineDateStr;
    }


    /**
     * Return the search names and typeahead helpers of all non-regional airlines.
     *
     * @return list of column maps, or null if there are none
     */
    public List<Map<String, String>> fetchAllAirlineSearchnamesList(SQLiteDatabase mDb) {
        // Reads the update flag through the `mDb` field, while the airline query runs on the
        // database passed in.
        Cursor airlineDateCursor = null;
        try {
             airlineDateCursor = fetchControl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String airlineDateStr = null;
        if (airlineDateCursor != null) {
            airlineDateStr = airlineDateCursor.getString(airlineDateCursor.getColumnIndexOrThrow(KEY_AIRLINEDATE));
            airlineDateCursor.close();
        }
        List<Map<String, String>> mList = null;
        String tableToUse = DATABASE_AIRLINES_TABLE;
        // While the flag reads "updating", `airlines` may be dropped or only partly filled, so the
        // backup copy is read instead.
        if(airlineDateStr != null && airlineDateStr.equals("updating"))
            tableToUse = DATABASE_BACKUP_AIRLINES_TABLE;
        Cursor mCursor = null;
        try {
             // Selects rows whose `isregionalonly` equals the empty string. In SQL, a NULL
             // compared with '' is not true, so rows with NULL in that column are left out.
             // Results are ordered by label.
             mCursor = mDb.query(tableToUse, new String[]{
                KEY_SEARCHNAME, KEY_TYPEAHEADHELPER}, KEY_ISREGIONALONLY + "= ?", new String[]{""},
                null, null, KEY_LABEL + " asc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCursor != null) {
            String[] mCursorColumnNames = mCursor.getColumnNames();
            while (mCursor.moveToNext()) {
                Map<String, String> aMap = new HashMap<String, String>();
                for (int i = 0; i < mCursorColumnNames.length; i++)
                    aMap.put(mCursorColumnNames[i], mCursor.getString(i));
                // The list is created on the first row only, so an empty result gives null rather
                // than an empty list; callers must check for null.
                if(mList == null)
                    mList = new ArrayList<Map<String, String>>();
                mList.add(aMap);
            }
            mCursor.close();
        }
        return mList;
    }


    public List<Map<String, String>> fetchAllAirlineSearchnamesList() {
        return fetchAllAirlineSearchnamesList(mDb);
    }


    /**
     * Return a Cursor over the list of all airlines in the database.
     *
     * @return Cursor over all airlines
     */
    public Cursor fetchAllAirlines(SQLiteDatabase mDbTmp) {
        // Uses the same flag lookup as the other fetches, so during a rebuild the cursor walks
        // `backup_airlines`.
        Cursor airlineDateCursor = null;
        try {
             airlineDateCursor = fetchControl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String airlineDateStr = null;
        if (airlineDateCursor != null) {
            airlineDateStr = airlineDateCursor.getString(airlineDateCursor.getColumnIndexOrThrow(KEY_AIRLINEDATE));
            airlineDateCursor.close();
        }
        String tableToUse = DATABASE_AIRLINES_TABLE;
        if(airlineDateStr != null && airlineDateStr.equals("updating"))
            tableToUse = DATABASE_BACKUP_AIRLINES_TABLE;

        // The returned cursor is not moved and stays before the first row. The caller owns it and
        // must close it; a failed query gives null.
        Cursor mCursor = null;
        try {
            mCursor = mDbTmp.query(tableToUse, AIRLINES_ROWS, null, null, null, null,
                    KEY_LABEL + " asc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mCursor;
    }

    public Cursor fetchAllAirlines() {
        return fetchAllAirlines(mDb);
    }

    /**
     * Return a Cursor positioned at the airline that matches the given rowId
     *
     * @param rowId id of airline to retrieve
     * @return Cursor positioned to matching airline, or null if the query failed
     */
    public Cursor fetchAirline(long rowId) throws SQLException {
        Cursor mCursor = null;
        try {
             // Always queries the main table. During an update, the row may be missing, or may
             // have a new `_id` after the table is rebuilt.
             mCursor = mDb.query(true, DATABASE_AIRLINES_TABLE, AIRLINES_ROWS, KEY_ROWID + "="
                    + rowId, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Return a Cursor positioned at the airline that matches the given code
     *
     * @param code airline code
     * @return Cursor positioned to matching airline, or null if the query failed
     */
    public Cursor fetchAirline(String code) throws SQLException {
        Cursor mCursor = null;
        if (code != null) {
            // be sure to escape strings so you don't get syntax errors when the strings contain
            // apostrophes
            String aCode = code;
            // Doubles each apostrophe so the code can sit inside a quoted SQL literal; `i++` skips
            // the inserted copy. Example: "a'b" becomes "a''b", then "A''B" after upper-casing.
            for (int i = 0; i < aCode.length(); i++) {
                if (aCode.charAt(i) == '\'') {
                    aCode = new StringBuffer(aCode).insert(i, "'").toString();
                    i++;
                }
            }
            // Upper-casing makes the match against stored codes case-insensitive for input like
            // "ex". Below, input such as "EX 123" (a space at index 2) is cut to "EX".
            aCode = aCode.toUpperCase();

            // if this is a combined code with first two letters plus number, get rid of the number
            if (aCode.length() > 2 && aCode.charAt(2) == ' ')
                aCode = aCode.substring(0, 2);

            try {
                mCursor = mDb.query(true, DATABASE_AIRLINES_TABLE, AIRLINES_ROWS, KEY_CODE + "='" +
                        aCode + "'", null, null, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty or failed result on `airlines` falls back to `backup_airlines`, so a code
            // can still be found during a rebuild.
            if (mCursor == null || mCursor.getCount() < 1) {
                if (mCursor != null) {
                    mCursor.close();
                    mCursor = null;
                }
                try {
                    mCursor = mDb.query(true, DATABASE_BACKUP_AIRLINES_TABLE, AIRLINES_ROWS,
                            KEY_CODE + "='" + aCode + "'", null, null, null, null, null);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Return the name of the airline based on the cursor provided
     *
     * @return name of corresponding airline
     */
    public String fetchAirlineName(Cursor mCursor) throws SQLException {
        return mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_FULLNAME));
    }

    /**
     * Return the name of the airline based the code provided
     *
     * @param code airline code
     * @return name of corresponding airline, or the code if none is found
     */
    public String fetchAirlineName(String code) throws SQLException {
        // When the code is null or no airline matches, the code is returned unchanged, so callers
        // can show it directly. The label and search-name lookups below follow the same pattern.
        if (code != null) {
            // fetchAirline escapes and upper-cases the code itself
            Cursor mCursor = fetchAirline(code);
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    code = fetchAirlineName(mCursor);
                }
                mCursor.close();
            }
        }
        // On a match, `code` now holds the full name, for example "Example Air (EX)" as built by
        // `insertAirlines`.
        return code;
    }


    /**
     * Return the label of the airline based the cursor provided
     *
     * @return label of corresponding airline
     */
    public String fetchAirlineLabel(Cursor mCursor) throws SQLException {
        return mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_LABEL));
    }

    /**
     * Return the label of the airline based the code provided
     *
     * @param code airline code
     * @return label of corresponding airline, or the code if none is found
     */
    public String fetchAirlineLabel(String code) throws SQLException {
        if (code != null) {
            // fetchAirline escapes and upper-cases the code itself
            Cursor mCursor = fetchAirline(code);
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    code = fetchAirlineLabel(mCursor);
                }
                mCursor.close();
            }
        }
        return code;
    }

    /**
     * Return the search name of the airline based the cursor provided
     *
     * @return search name of corresponding airline
     */
    public String fetchAirlineSearchName(Cursor mCursor) throws SQLException {
        return mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_SEARCHNAME));
    }

    /**
     * Return the search name of the airline based the code provided
     *
     * @param code airline code
     * @return search name of corresponding airline, or the code if none is found
     */
    public String fetchAirlineSearchName(String code) throws SQLException {
        if (code != null) {
            // fetchAirline escapes and upper-cases the code itself
            Cursor mCursor = fetchAirline(code);
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    code = fetchAirlineSearchName(mCursor);
                }
                mCursor.close();
            }
        }
        return code;
    }

    /**
     * Return the code of the airline based on the cursor provided
     *
     * @return code of corresponding airline
     */
    public String fetchAirlineCode(Cursor mCursor) throws SQLException {
        return mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_CODE));
    }

    /**
     * Performs quick fetch to see if airline data is in db
     *
     * @return code of one airline, or null if there is none
     */
    public String fetchOneAirlineCode() throws SQLException {
        // Used by `open()` to detect an empty or missing airline table; it reads whichever table
        // the update flag selects.
        Cursor airlineDateCursor = null;
        try {
             airlineDateCursor = fetchControl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String airlineDateStr = null;
        if (airlineDateCursor != null) {
            airlineDateStr = airlineDateCursor.getString(airlineDateCursor.getColumnIndexOrThrow(KEY_AIRLINEDATE));
            airlineDateCursor.close();
        }
        String tableToUse = DATABASE_AIRLINES_TABLE;
        if(airlineDateStr != null && airlineDateStr.equals("updating"))
            tableToUse = DATABASE_BACKUP_AIRLINES_TABLE;


        Cursor mCursor = null;
        try {
             // Distinct query with limit "1" returns at most one code. The cursor is closed on
             // both the found and the empty path.
             mCursor = mDb.query(true, tableToUse, new String[]{KEY_CODE},
                    null, null, null, null, null, "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                String code = fetchAirlineCode(mCursor);
                mCursor.close();
                return code;
            }
            mCursor.close();
        }

        return null;
    }

    /**
     * Chooses uniformly among airlines flagged for random use. Returns null when none are flagged
     * or the query fails.
     */
    public String fetchRandomAirlineCode() throws SQLException {
        String code = null;

        Cursor airlineDateCursor = null;
        try {
             airlineDateCursor = fetchControl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String airlineDateStr = null;
        if (airlineDateCursor != null) {
            airlineDateStr = airlineDateCursor.getString(airlineDateCursor.getColumnIndexOrThrow(KEY_AIRLINEDATE));
            airlineDateCursor.close();
        }
        String tableToUse = DATABASE_AIRLINES_TABLE;
        if(airlineDateStr != null && airlineDateStr.equals("updating"))
            tableToUse = DATABASE_BACKUP_AIRLINES_TABLE;

        Cursor mCursor = null;
        try {
             // `random` has integer affinity, so SQLite converts the text '1' and matches rows
             // that store the integer 1.
             mCursor = mDb.query(true, tableToUse,
                    new String[]{KEY_CODE}, KEY_RANDOM + "='1'", null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCursor != null && mCursor.getCount() > 0) {
            Random random = new Random();
            // `nextInt(count)` gives 0 to count-1. With five flagged rows, positions 0 to 4 are
            // equally likely, and positioning the cursor also makes it readable.
            mCursor.moveToPosition(random.nextInt(mCursor.getCount()));
            code = fetchAirlineCode(mCursor);
            mCursor.close();
        } else if (mCursor != null) {
            mCursor.close();
        }

        return code;
    }

    /**
     * A null list leaves everything as it is. Each DDL step runs in its own open/close cycle, and
     * each `open()` re-runs the empty-probe and may copy the asset.
     */
    public void updateAirlines(String airlineDateStr, Vector<Airline> mAirlines) {
        if(mAirlines == null){
            return;
        }


        open();
        mDb.execSQL("DROP TABLE IF EXISTS backup_airlines");
        close();

        open();
        mDb.execSQL(DATABASE_BACKUP_AIRLINES_CREATE);

        ContentValues values = new ContentValues();

        // The old rows are read through `fetchAllAirlines`, which follows the flag. `_id` is not
        // copied, so backup rows get new ids.
        Cursor airlineCursor = fetchAllAirlines();
        if (airlineCursor != null) {
            if (airlineCursor.getCount() > 0) {
                // One `ContentValues` is reused; each pass overwrites all nine keys, so no value
                // carries over from the previous row.
                while (airlineCursor.moveToNext()) {
                    values.put(KEY_LABEL, airlineCursor.getString(airlineCursor.getColumnIndexOrThrow(KEY_LABEL)));
                    values.put(KEY_CODE, airlineCursor.getString(airlineCursor.getColumnIndexOrThrow(KEY_CODE)));
                    values.put(KEY_FULLNAME, airlineCursor.getString(airlineCursor.getColumnIndexOrThrow(KEY_FULLNAME)));
                    values.put(KEY_SEARCHNAME, airlineCursor.getString(airlineCursor.getColumnIndexOrThrow(KEY_SEARCHNAME)));
                    values.put(KEY_RANDOM, airlineCursor.getInt(airlineCursor.getColumnIndexOrThrow(KEY_RANDOM)));
                    values.put(KEY_PHONEFREE, airlineCursor.getString(airlineCursor.getColumnIndexOrThrow(KEY_PHONEFREE)));
                    values.put(KEY_PHONEOTHER, airlineCursor.getString(airlineCursor.getColumnIndexOrThrow(KEY_PHONEOTHER)));
                    values.put(KEY_TYPEAHEADHELPER, airlineCursor.getString(airlineCursor.getColumnIndexOrThrow(KEY_TYPEAHEADHELPER)));
                    values.put(KEY_ISREGIONALONLY, airlineCursor.getString(airlineCursor.getColumnIndexOrThrow(KEY_ISREGIONALONLY)));
                    mDb.insert(DATABASE_BACKUP_AIRLINES_TABLE, null, values);
                }
            }
            airlineCursor.close();
        }

        close();

        // The flag is set before `airlines` is dropped, so from here on every reader and
        // `fetchAirline` fallback uses the backup.
        open();
        //set flag to say were updating
        updateControl(AirlineDbHelper.KEY_AIRLINEDATE, "updating");

        mDb.execSQL("DROP TABLE IF EXISTS airlines");
        close();

        // Because the flag reads "updating", this `open()` probes `backup_airlines`. The asset is
        // therefore copied only if the backup is empty.
        open();
        mDb.execSQL(DATABASE_AIRLINES_CREATE);
        insertAirlines(mDb, DATABASE_AIRLINES_TABLE, mAirlines);
        // Replacing the marker with the new date sends reads back to the freshly filled `airlines`
        // table.
        updateControl(AirlineDbHelper.KEY_AIRLINEDATE, airlineDateStr);

        close();
    }

    /**
     * Writes to the main table through `mDb`, which `open()` must have set.
     */
    public void insertAirlines(Vector<Airline> airlines) {
        insertAirlines(mDb, airlines);

    }

    public void insertAirlines(SQLiteDatabase mDb, Vector<Airline> airlines) {
        insertAirlines(mDb, DATABASE_AIRLINES_TABLE, airlines);
    }

    /**
     * Builds the derived columns for each airline. Example: label "Example Air" with code "EX"
     * gives fullname "Example Air (EX)" and searchname "EX - Example Air".
     */
    private static void insertAirlines(SQLiteDatabase mDb, String table, Vector<Airline> airlines) {
        ContentValues values = new ContentValues();
        for (Airline eachAirline : airlines) {

            values.put(KEY_LABEL, eachAirline.getLabel());
            values.put(KEY_CODE, eachAirline.getCode());
            values.put(KEY_FULLNAME, eachAirline.getLabel() + " (" + eachAirline.getCode() + ")");
            values.put(KEY_SEARCHNAME, eachAirline.getCode() + " - " + eachAirline.getLabel());
            values.put(KEY_RANDOM, eachAirline.getUseForRandom());
            values.put(KEY_PHONEFREE, eachAirline.getPhoneFree());
            values.put(KEY_PHONEOTHER, eachAirline.getPhoneOther());
            values.put(KEY_ISREGIONALONLY, eachAirline.getRegionalOnly());
            values.put(KEY_TYPEAHEADHELPER, eachAirline.getTypeaheadHelper());
            // Each airline gets up to `MAX_DB_RETRIES` insert attempts, retrying only when an
            // exception is thrown.
            int numberRetries = MAX_DB_RETRIES;
            while (numberRetries > 0) {
                try {
                    long returnValue = mDb.insert(table, null, values);
                    // `insert` returns -1 when a row is rejected without throwing. That is logged
                    // but not retried, so the loop moves on to the next airline.
                    if (returnValue < 0)
                        Log.i("FlightViewDbHelper", "insert returned " + returnValue);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("FlightViewDbHelper", "Could not insert into database: "
                            + e.getMessage() + ", " + numberRetries + " remaining");
                    numberRetries--;
                }
            }
        }
    }

    /**
     * Example: code "ex123" with label "Example Air" gives "EX - Example Air". With no match, the
     * label is the code itself, so "ZZ9" gives "ZZ - ZZ9".
     */
    public String fetchAirlineDisplayName(String code) {
        String label = fetchAirlineLabel(code);
        if (label != null && !label.equals("") && label.length() > 2) {
            return code.substring(0,2).toUpperCase()+ " - " + label;
        }

        return code;
    }

    /**
     * Projection used by both `fetchAirline` overloads and `fetchAllAirlines`; it lists every
     * column of the airline tables.
     */
    private static final String[] AIRLINES_ROWS = {
            KEY_ROWID, KEY_CODE, KEY_LABEL, KEY_RANDOM,
            KEY_PHONEFREE, KEY_PHONEOTHER, KEY_ISREGIONALONLY, KEY_FULLNAME, KEY_SEARCHNAME,
            KEY_TYPEAHEADHELPER};

    /**
     * Return a Cursor positioned at the control row
     *
     * @return Cursor positioned to the control row, or null if the query failed
     */
    public Cursor fetchControl() throws SQLException {
        return fetchControl(mDb);
    }

    /**
     * Return a Cursor positioned at the control row of the given database
     *
     * @return Cursor positioned to the control row, or null if the query failed
     */
    public static Cursor fetchControl(SQLiteDatabase mDbTmp) throws SQLException {
        // The cursor is moved to the first row before return. If the control table is empty, that
        // move fails and the cursor is not on a row, so callers must check the count before
        // reading.
        Cursor mCursor = null;
        try {
             mCursor = mDbTmp.query(true, DATABASE_CONTROL_TABLE, new String[]{KEY_ROWID,
                    KEY_LASTCHECK, KEY_AIRLINEDATE}, null, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Returns the first control row's value for a caller-chosen column. It gives null when the
     * query fails, for example on an unknown column, or when the table is empty.
     */
    public String fetchControl(String mKey) throws SQLException {
        String aValue = null;
        Cursor mCursor = null;
        try {
             mCursor = mDb.query(true, DATABASE_CONTROL_TABLE, new String[]{mKey},
                    null, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            // `getColumnIndex` gives -1 when the column is absent from the result; in that case
            // the value stays null.
            int columnIdx = mCursor.getColumnIndex(mKey);
            if (columnIdx != -1)
                aValue = mCursor.getString(columnIdx);
        }
        if (mCursor != null)
            mCursor.close();
        return aValue;
    }

    public boolean updateControl(String key, String mKeyValue) {
        return updateControl(mDb, key, mKeyValue);
    }

    /**
     * Updates one column of the first control row, found by its `_id`. Returns false when there is
     * no control row, the query fails or every retry throws.
     */
    public static boolean updateControl(SQLiteDatabase mDbTmp, String key, String mKeyValue) {
        Cursor mCursor = fetchControl(mDbTmp);
        if (mCursor != null) {
            // The cursor is closed on both branches before any update, so no cursor is left open
            // during the write.
            if (mCursor.getCount() > 0) {
                long rowId = mCursor.getLong(mCursor.getColumnIndexOrThrow(KEY_ROWID));
                mCursor.close();
                ContentValues args = new ContentValues();
                args.put(key, mKeyValue);

                int numberRetries = MAX_DB_RETRIES;
                while (numberRetries > 0) {
                    try {
                        // Returns on the first attempt that does not throw; the result is true
                        // only if at least one row was changed.
                        return mDbTmp.update(DATABASE_CONTROL_TABLE, args, KEY_ROWID + "=" + rowId,
                                null) > 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("FlightViewDbHelper", "Could not update database: " + e.getMessage() + ", " + numberRetries + " remaining");
                        numberRetries--;
                    }
                }
            } else {
                mCursor.close();
            }
        }
        return false;
    }

    /**
     * Passes the caller's projection, selection, arguments and sort straight to the main
     * `airlines` table. It ignores the update flag and does not catch exceptions.
     */
    public Cursor queryAirlines(String[] projection, String selectionStr, String[] selectionArgs,
                                String sortOrder) {
        return mDb.query(DATABASE_AIRLINES_TABLE, projection, selectionStr, selectionArgs, null,
                null, sortOrder);
    }
}
