package com.belnovia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belnovia.controlxml.Aircraft;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.flightview.UtilWeather;
import com.belnovia.fvxml.Flight;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * FlightView database helper class: the user's trips and flights, the aircraft names, the
 * weather cache, the control-file messages and the control row (last check time, the
 * controlversion lock of UpdateClientControl and the aircraft revision).
 * <p>
 * syncstate of trips and flights: 0 in step with the account server, 1 created or changed here
 * (SyncManager sends it), 2 deleted here while the server still has it (SyncManager deletes it
 * there), 3 to be fetched again from the server. Rows in state 2 also have deleted='true' and are left
 * out of every list but the state queries.
 */
public class FlightViewDbHelper {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_LASTCHECK = "lastcheck";
    public static final String KEY_CONTROLVERSION = "controlversion";
    public static final String KEY_AIRCRAFTDATE = "aircraftdate";
    public static final String KEY_SYNCSTATE = "syncstate";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_APIID = "apiid";

    private static final String TAG = "FlightViewDbHelper";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_NAME = "flightview_data";
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_CONTROL_TABLE = "control";
    private static final String DATABASE_TRIPS_TABLE = "trips";
    private static final String DATABASE_FLIGHTS_TABLE = "flights";
    private static final String DATABASE_AIRCRAFT_TABLE = "aircraft";
    private static final String DATABASE_WEATHER_TABLE = "weather";
    private static final String DATABASE_MESSAGES_TABLE = "messages";

    /** Weather older than this is not served from the cache, so the screens fetch it again. */
    private static final long WEATHER_CACHE_MSECS = 30 * 60 * 1000L;

    /** Trip columns besides _id. */
    public static final String[] TRIP_COLUMNS = {
            "name", "date", "startdate", "enddate", "notes", "apiid", "source", "recordlocator",
            "deleted", "createdutc", "updatedutc", "syncstate"};

    /**
     * Flight columns besides _id and trip (the trip's row id). The names are the keys of the maps
     * that fetchFlightsInTrip returns and of the ContentValues that UtilFlight.populateContentValues
     * fills.
     */
    public static final String[] FLIGHT_COLUMNS = {
            "tripapiid", "apiid", "airline", "flightnumber", "suffix", "codeshare",
            "depart", "arrive", "divert", "recover",
            "departcompare", "arrivecompare", "departcompareutc", "arrivecompareutc",
            "altdepartcompareutc", "altarrivecompareutc",
            "scheddepart", "scheddepartfull", "schedarrive", "schedmatch", "proposed",
            "status", "updated", "query", "active",
            "departlabel", "departdata", "arrivelabel", "arrivedata",
            "alldepartlabels", "alldepartdata", "allarrivelabels", "allarrivedata",
            "alldivertlabels", "alldivertdata", "allrecoverlabels", "allrecoverdata",
            "departtermgate", "arrivetermgate", "departschedstatus", "arriveschedstatus",
            "departweather", "arriveweather",
            "baggage", "aircrafttype", "altitude", "speed", "duration", "remaining",
            "prevairline", "prevflightnumber", "prevschedarrive",
            "alert", "calendar", "notes",
            "recordlocator", "bookingagent", "bookingphone", "bookingurl", "class", "confirmation",
            "source", "createdutc", "updatedutc", "deleted", "syncstate"};

    private static final String DATABASE_CONTROL_CREATE =
            "create table control (_id integer primary key autoincrement, lastcheck text not null, controlversion text not null, aircraftdate text not null);";
    private static final String DATABASE_AIRCRAFT_CREATE =
            "create table aircraft (_id integer primary key autoincrement, code text not null, label text not null);";
    private static final String DATABASE_WEATHER_CREATE =
            "create table weather (_id integer primary key autoincrement, code text not null, updated text not null, conditionsindex text, currenttemp text, conditions text, data text);";
    private static final String DATABASE_MESSAGES_CREATE =
            "create table messages (_id integer primary key autoincrement, messageid text not null, title text, message text, shown integer default 0);";

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CONTROL_CREATE);
            db.execSQL(tableCreate(DATABASE_TRIPS_TABLE, TRIP_COLUMNS, ""));
            db.execSQL(tableCreate(DATABASE_FLIGHTS_TABLE, FLIGHT_COLUMNS, "trip integer, "));
            db.execSQL(DATABASE_AIRCRAFT_CREATE);
            db.execSQL(DATABASE_WEATHER_CREATE);
            db.execSQL(DATABASE_MESSAGES_CREATE);

            // The one control row: last checked a day and an hour ago, so the first control-file
            // alarm is due at once; no aircraft revision, so Startup loads the bundled aircraft.
            Date d = new Date();
            d.setTime(d.getTime() - 90000000L);
            ContentValues vals = new ContentValues();
            vals.put(KEY_LASTCHECK, Flight.DATECOMPAREFORMAT.format(d));
            vals.put(KEY_CONTROLVERSION, "1.0");
            vals.put(KEY_AIRCRAFTDATE, "");
            db.insert(DATABASE_CONTROL_TABLE, null, vals);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading flightview database from version " + oldVersion
                    + " to " + newVersion);
        }

        private static String tableCreate(String table, String[] columns, String extra) {
            StringBuilder sb = new StringBuilder("create table " + table
                    + " (_id integer primary key autoincrement, " + extra);
            for (int i = 0; i < columns.length; i++) {
                String type = columns[i].equals("syncstate")
                        ? " integer default 0" : columns[i].equals("deleted") ? " text default 'false'" : columns[i].equals("active") ? " integer default 1" : " text";
                sb.append(i > 0 ? ", " : "").append(columns[i]).append(type);
            }
            return sb.append(");").toString();
        }
    }

    /**
     * Constructor takes the context to allow the database to be opened/created
     *
     * @param ctx the Context within which to work
     */
    public FlightViewDbHelper(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Open the flightview database, creating it (with its control row) if needed.
     *
     * @return this (self reference, allowing this to be chained in an initialisation call)
     */
    public FlightViewDbHelper open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        if (mDbHelper != null)
            mDbHelper.close();
    }

    // ===========================================================
    // Control
    // ===========================================================

    /**
     * Return a Cursor positioned at the control row
     *
     * @return Cursor positioned to the control row, or null if the query failed
     */
    public Cursor fetchControl() throws SQLException {
        Cursor mCursor = null;
        try {
            mCursor = mDb.query(DATABASE_CONTROL_TABLE, new String[]{KEY_ROWID, KEY_LASTCHECK,
                    KEY_CONTROLVERSION, KEY_AIRCRAFTDATE}, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public String fetchControl(String mKey) throws SQLException {
        String aValue = null;
        Cursor mCursor = fetchControl();
        if (mCursor != null) {
            int columnIdx = mCursor.getColumnIndex(mKey);
            if (mCursor.getCount() > 0 && columnIdx != -1)
                aValue = mCursor.getString(columnIdx);
            mCursor.close();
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
    // Aircraft
    // ===========================================================

    /** The revision of the stored aircraft names, "" if none were loaded yet. */
    public String fetchAircraftRevision() {
        return fetchControl(KEY_AIRCRAFTDATE);
    }

    /** Replaces the aircraft names and records their revision. */
    public void updateAircraft(String version, Vector<Aircraft> aircraft) {
        if (aircraft == null)
            return;
        mDb.beginTransaction();
        try {
            mDb.delete(DATABASE_AIRCRAFT_TABLE, null, null);
            ContentValues values = new ContentValues();
            for (Aircraft each : aircraft) {
                values.put("code", each.getCode());
                values.put("label", each.getLabel());
                mDb.insert(DATABASE_AIRCRAFT_TABLE, null, values);
            }
            updateControl(KEY_AIRCRAFTDATE, version);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /** The name of an aircraft type, or the code itself when it is not known. */
    public String fetchAircraftTypeName(String code) {
        Cursor c = mDb.query(DATABASE_AIRCRAFT_TABLE, new String[]{"label"}, "code = ?",
                new String[]{code}, null, null, null);
        String name = code;
        if (c.moveToFirst())
            name = c.getString(0);
        c.close();
        return name;
    }

    // ===========================================================
    // Control-file messages
    // ===========================================================

    /**
     * Stores the messages of the latest control file: new ones are kept to be shown once, those
     * already stored keep their shown flag, and those the control file no longer has are removed.
     *
     * @param messages rows with keys messageid, title, message (ClientControl.getMessages())
     */
    public void updateMessages(Vector<ContentValues> messages) {
        if (messages == null)
            return;
        Set<String> ids = new HashSet<String>();
        for (ContentValues m : messages) {
            String id = m.getAsString("messageid");
            ids.add(id);
            Cursor c = mDb.query(DATABASE_MESSAGES_TABLE, new String[]{KEY_ROWID}, "messageid = ?",
                    new String[]{id}, null, null, null);
            boolean known = c.getCount() > 0;
            c.close();
            if (!known)
                mDb.insert(DATABASE_MESSAGES_TABLE, null, m);
        }
        Cursor c = mDb.query(DATABASE_MESSAGES_TABLE, new String[]{KEY_ROWID, "messageid"}, null,
                null, null, null, null);
        while (c.moveToNext()) {
            if (!ids.contains(c.getString(1)))
                mDb.delete(DATABASE_MESSAGES_TABLE, KEY_ROWID + " = ?", new String[]{c.getString(0)});
        }
        c.close();
    }

    /**
     * The control-file messages not shown yet, oldest first.
     *
     * @return maps with keys _id, messageid, title, message (empty list if none)
     */
    public List<Map<String, String>> fetchNewMessages() {
        return toList(mDb.query(DATABASE_MESSAGES_TABLE, null, "shown = 0", null, null, null,
                KEY_ROWID + " asc"), new ArrayList<Map<String, String>>());
    }

    /** Marks a message (by its _id) as shown, so fetchNewMessages leaves it out. */
    public void markMessageShown(long rowId) {
        ContentValues args = new ContentValues();
        args.put("shown", 1);
        mDb.update(DATABASE_MESSAGES_TABLE, args, KEY_ROWID + " = ?", new String[]{Long.toString(rowId)});
    }

    // ===========================================================
    // Weather cache
    // ===========================================================

    /** Stores the current weather of an airport (GetCurrentWeather calls this after a fetch). */
    public void updateWeather(String code, UtilWeather weather) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("updated", Flight.DATECOMPAREFORMAT.format(new Date()));
        values.put("conditionsindex", weather.mConditionsIndex);
        values.put("currenttemp", weather.mCurrentTemp);
        values.put("conditions", weather.mConditions);
        values.put("data", new Gson().toJson(weather));
        mDb.delete(DATABASE_WEATHER_TABLE, "code = ?", new String[]{code});
        mDb.insert(DATABASE_WEATHER_TABLE, null, values);
    }

    /**
     * Return a Cursor positioned at the cached weather of an airport, with columns code, updated,
     * conditionsindex, currenttemp, conditions; empty when none is cached.
     */
    public Cursor fetchWeather(String code) {
        Cursor c = mDb.query(DATABASE_WEATHER_TABLE, new String[]{KEY_ROWID, "code", "updated",
                "conditionsindex", "currenttemp", "conditions", "data"}, "code = ?",
                new String[]{code}, null, null, null);
        c.moveToFirst();
        return c;
    }

    /** The cached weather of an airport, or null if there is none from the last half hour. */
    public UtilWeather fetchUtilWeather(String code) {
        UtilWeather weather = null;
        Cursor c = fetchWeather(code);
        try {
            if (c.getCount() > 0) {
                Date updated = Flight.DATECOMPAREFORMAT.parse(c.getString(c.getColumnIndexOrThrow("updated")));
                if (new Date().getTime() - updated.getTime() < WEATHER_CACHE_MSECS)
                    weather = new Gson().fromJson(c.getString(c.getColumnIndexOrThrow("data")), UtilWeather.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        c.close();
        return weather;
    }

    /** "temperature|conditions index" of the cached weather of an airport, "" if none. */
    public String fetchWeatherString(String code, Context ctx) {
        String s = "";
        Cursor c = fetchWeather(code);
        if (c.getCount() > 0) {
            String temp = c.getString(c.getColumnIndexOrThrow("currenttemp"));
            String index = c.getString(c.getColumnIndexOrThrow("conditionsindex"));
            if (temp != null && !temp.equals(""))
                s = temp + "|" + (index == null ? "" : index);
        }
        c.close();
        return s;
    }

    // ===========================================================
    // Trips
    // ===========================================================

    /**
     * Creates a trip and its flights. The trip's date text is made from its start and end dates;
     * a trip made here is new to the account server (syncstate 1) unless values say otherwise.
     *
     * @return the trip's row id, -1 on failure
     */
    public long createTrip(ContentValues values, Vector<ContentValues> flights, Handler handler) {
        ContentValues trip = new ContentValues(values);
        if (!trip.containsKey(KEY_SYNCSTATE))
            trip.put(KEY_SYNCSTATE, 1);
        putTripDate(trip);
        long rowId = -1;
        try {
            rowId = mDb.insert(DATABASE_TRIPS_TABLE, null, trip);
            if (rowId > 0 && flights != null) {
                for (ContentValues flight : flights) {
                    ContentValues f = new ContentValues(flight);
                    f.put("trip", rowId);
                    createFlight(f, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        report(handler, rowId > 0);
        return rowId;
    }

    /**
     * Updates the trip whose _id is in values. An edit from a screen (one with a handler) of a
     * trip in step with the server makes it changed (syncstate 1), unless values set syncstate.
     */
    public void updateTrip(ContentValues values, Handler handler) {
        report(handler, update(DATABASE_TRIPS_TABLE, values, handler));
    }

    /**
     * Deletes a trip and its flights. A delete asked for by a screen (with a handler) of a trip
     * the account server has (apiid) only marks it deleted (syncstate 2), so that SyncManager
     * deletes it on the server; that sync then removes the row (without a handler).
     */
    public void deleteTrip(long rowId, Handler handler) {
        String[] args = {Long.toString(rowId)};
        boolean ok = true;
        if (handler != null && markDeleted(DATABASE_TRIPS_TABLE, rowId)) {
            // its flights go with it
            ContentValues hidden = new ContentValues();
            hidden.put(KEY_DELETED, "true");
            mDb.update(DATABASE_FLIGHTS_TABLE, hidden, "trip = ?", args);
        } else {
            mDb.delete(DATABASE_FLIGHTS_TABLE, "trip = ?", args);
            ok = mDb.delete(DATABASE_TRIPS_TABLE, KEY_ROWID + " = ?", args) > 0;
        }
        report(handler, ok);
    }

    /** Deletes the trip with the given account-server id, as deleteTrip(long, Handler). */
    public void deleteTrip(String apiId, Handler handler) {
        Cursor c = fetchTrip(apiId);
        long rowId = c.getCount() > 0 ? c.getLong(c.getColumnIndexOrThrow(KEY_ROWID)) : -1;
        c.close();
        if (rowId != -1)
            deleteTrip(rowId, handler);
        else
            report(handler, false);
    }

    /** Return a Cursor positioned at the trip with the given row id. */
    public Cursor fetchTrip(long rowId) {
        return first(mDb.query(DATABASE_TRIPS_TABLE, null, KEY_ROWID + " = ?",
                new String[]{Long.toString(rowId)}, null, null, null));
    }

    /** Return a Cursor positioned at the trip with the given account-server id. */
    public Cursor fetchTrip(String apiId) {
        return first(mDb.query(DATABASE_TRIPS_TABLE, null, KEY_APIID + " = ?",
                new String[]{apiId}, null, null, null));
    }

    /** Return a Cursor (before its first row) over all trips not deleted, by start date. */
    public Cursor fetchAllTrips() {
        return fetchAllTrips(mDb);
    }

    /**
     * Return a Cursor (before its first row) over all trips not deleted, by start date.
     *
     * @param mDbTmp the database to read, null for this helper's
     */
    public Cursor fetchAllTrips(SQLiteDatabase mDbTmp) {
        return (mDbTmp != null ? mDbTmp : mDb).query(DATABASE_TRIPS_TABLE, null, "deleted <> 'true'",
                null, null, null, "startdate asc");
    }

    /** Return a Cursor (before its first row) over the trips, deleted ones too, in a sync state. */
    public Cursor fetchAllTripsWithState(int state) {
        return mDb.query(DATABASE_TRIPS_TABLE, null, KEY_SYNCSTATE + " = ?",
                new String[]{Integer.toString(state)}, null, null, null);
    }

    public long fetchNumTrips() {
        Cursor c = fetchAllTrips();
        long n = c.getCount();
        c.close();
        return n;
    }

    /** A name for a new trip: "Trip n" with the lowest n no trip has yet. */
    public String fetchNewTripName() {
        Set<String> names = new HashSet<String>();
        Cursor c = fetchAllTrips();
        while (c.moveToNext())
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        c.close();
        int n = 1;
        while (names.contains("Trip " + n))
            n++;
        return "Trip " + n;
    }

    /**
     * Works out a trip's dates: the start is the earliest of the given start and the departures
     * of the trip's flights, the end the latest of the given end and their arrivals.
     *
     * @param tripRowId the trip, -1 for one not saved yet (only the given dates count)
     * @param start given start (the trip's chosen start or a flight being added), may be null
     * @param end given end, may be null
     * @param wholeDays true: the start is moved to the start of its day and the end to the end
     *                  of its day (a trip's own dates); false: the times themselves (the limits
     *                  set by the flights)
     * @param save true: also write the dates into the trip (reported to handler)
     * @return keys startdate, enddate (DATECOMPAREFORMAT, "" if unknown) and date, the text shown
     * for the trip ("Mar 8" or "Mar 8 - Mar 12")
     */
    public HashMap<String, String> calculateTripDates(long tripRowId, Date start, Date end,
                                                      boolean wholeDays, boolean save, Handler handler) {
        if (tripRowId != -1) {
            List<Map<String, String>> flights = fetchFlightsInTrip(tripRowId);
            if (flights != null) {
                for (Map<String, String> flight : flights) {
                    Date depart = parseCompare(flight.get("departcompare"));
                    Date arrive = parseCompare(flight.get("arrivecompare"));
                    if (depart != null && (start == null || depart.before(start)))
                        start = depart;
                    if (arrive == null)
                        arrive = depart;
                    if (arrive != null && (end == null || arrive.after(end)))
                        end = arrive;
                }
            }
        }
        if (start != null && end != null && end.before(start))
            end = start;
        if (wholeDays) {
            start = dayBound(start, false);
            end = dayBound(end, true);
        }
        HashMap<String, String> dates = new HashMap<String, String>();
        dates.put("startdate", start == null ? "" : Flight.DATECOMPAREFORMAT.format(start));
        dates.put("enddate", end == null ? "" : Flight.DATECOMPAREFORMAT.format(end));
        dates.put("date", tripDateText(start, end));
        if (save && tripRowId != -1) {
            ContentValues values = new ContentValues();
            values.put(KEY_ROWID, tripRowId);
            values.put("startdate", dates.get("startdate"));
            values.put("enddate", dates.get("enddate"));
            updateTrip(values, handler);
        }
        return dates;
    }

    // ===========================================================
    // Flights
    // ===========================================================

    /**
     * Adds a flight (values as UtilFlight.populateContentValues fills them, plus trip). A flight
     * added here is new to the account server (syncstate 1) unless values say otherwise.
     *
     * @return the flight's row id, -1 on failure
     */
    public long createFlight(ContentValues values, Handler handler) {
        ContentValues flight = new ContentValues(values);
        if (!flight.containsKey(KEY_SYNCSTATE))
            flight.put(KEY_SYNCSTATE, 1);
        long rowId = -1;
        try {
            rowId = mDb.insert(DATABASE_FLIGHTS_TABLE, null, flight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        report(handler, rowId > 0);
        return rowId;
    }

    /** Updates the flight whose _id is in values; syncstate as for updateTrip. */
    public void updateFlight(ContentValues values, Handler handler) {
        report(handler, update(DATABASE_FLIGHTS_TABLE, values, handler));
    }

    /** Deletes a flight; kept and marked deleted as for deleteTrip. */
    public void deleteFlight(long rowId, Handler handler) {
        boolean ok = (handler != null && markDeleted(DATABASE_FLIGHTS_TABLE, rowId))
                || mDb.delete(DATABASE_FLIGHTS_TABLE, KEY_ROWID + " = ?", new String[]{Long.toString(rowId)}) > 0;
        report(handler, ok);
    }

    /** Return a Cursor positioned at the flight with the given row id. */
    public Cursor fetchFlight(long rowId) {
        return first(mDb.query(DATABASE_FLIGHTS_TABLE, null, KEY_ROWID + " = ?",
                new String[]{Long.toString(rowId)}, null, null, null));
    }

    /** Return a Cursor positioned at the flight with the given account-server id. */
    public Cursor fetchFlight(String apiId) {
        return first(mDb.query(DATABASE_FLIGHTS_TABLE, null, KEY_APIID + " = ?",
                new String[]{apiId}, null, null, null));
    }

    /** Return a Cursor positioned at the saved flight with this departure, airline and number. */
    public Cursor fetchFlight(String depart, String airline, String flightNumber, String schedDepart) {
        return first(mDb.query(DATABASE_FLIGHTS_TABLE, null,
                "depart = ? and airline = ? and flightnumber = ? and scheddepart = ? and deleted <> 'true'",
                new String[]{depart, airline, flightNumber, schedDepart}, null, null, null));
    }

    /** One column of a flight, null if there is no such flight. */
    public String fetchFlightField(long rowId, String column) {
        String value = null;
        Cursor c = fetchFlight(rowId);
        if (c.getCount() > 0)
            value = c.getString(c.getColumnIndexOrThrow(column));
        c.close();
        return value;
    }

    /** Return a Cursor (before its first row) over all flights not deleted, by departure. */
    public Cursor fetchAllFlights() {
        return mDb.query(DATABASE_FLIGHTS_TABLE, null, "deleted <> 'true'", null, null, null,
                "departcompareutc asc");
    }

    /** All flights not deleted, by departure. */
    public List<UtilFlight> fetchAllFlightsList() {
        return toFlights(fetchAllFlights());
    }

    /** The flights not deleted that have alerts on. */
    public List<UtilFlight> fetchAllFlightsWithAlert() {
        return toFlights(mDb.query(DATABASE_FLIGHTS_TABLE, null, "deleted <> 'true' and alert = ?",
                new String[]{"1"}, null, null, "departcompareutc asc"));
    }

    /** Return a Cursor (before its first row) over the flights, deleted ones too, in a sync state. */
    public Cursor fetchAllFlightsWithState(int state) {
        return mDb.query(DATABASE_FLIGHTS_TABLE, null, KEY_SYNCSTATE + " = ?",
                new String[]{Integer.toString(state)}, null, null, null);
    }

    /**
     * The flights of a trip not deleted, by departure.
     *
     * @return one map of column name to value per flight, or null if there are none
     */
    public List<Map<String, String>> fetchFlightsInTrip(long tripRowId) {
        return toList(mDb.query(DATABASE_FLIGHTS_TABLE, null, "trip = ? and deleted <> 'true'",
                new String[]{Long.toString(tripRowId)}, null, null, "departcompare asc"), null);
    }

    /** Stops status polling of a flight that is over (active=0). */
    public void markFlightAsPast(long rowId) {
        ContentValues args = new ContentValues();
        args.put("active", 0);
        mDb.update(DATABASE_FLIGHTS_TABLE, args, KEY_ROWID + " = ?", new String[]{Long.toString(rowId)});
    }

    /**
     * The local scheduled departure as a Date: schedDepart (Flight.SCHEDFORMAT, which has no year)
     * in the year of departCompare, taking the year before or after when that is nearer.
     *
     * @return that date, or departCompare if schedDepart can't be read
     */
    public static Date getDateFromSchedDepart(String schedDepart, Date departCompare) {
        if (schedDepart == null || departCompare == null)
            return departCompare;
        try {
            Calendar sched = Calendar.getInstance();
            sched.setTime(Flight.SCHEDFORMAT.parse(schedDepart));
            Calendar compare = Calendar.getInstance();
            compare.setTime(departCompare);
            sched.set(Calendar.YEAR, compare.get(Calendar.YEAR));
            long halfYear = 183L * 24 * 60 * 60 * 1000;
            if (sched.getTimeInMillis() - departCompare.getTime() > halfYear)
                sched.add(Calendar.YEAR, -1);
            else if (departCompare.getTime() - sched.getTimeInMillis() > halfYear)
                sched.add(Calendar.YEAR, 1);
            return sched.getTime();
        } catch (Exception e) {
            return departCompare;
        }
    }

    /** The account server's FlightData of the flight at the cursor's row. */
    public static JSONObject getFlightJson(Cursor c) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < c.getColumnCount(); i++)
            map.put(c.getColumnName(i), c.getString(i));
        return getFlightJson(map);
    }

    /**
     * The account server's FlightData of a flight row (the keys UserDbApi reads back into the
     * flights table; dates in Flight.APIDATECOMPAREFORMAT).
     */
    public static JSONObject getFlightJson(Map<String, String> flight) throws JSONException {
        JSONObject json = new JSONObject();
        String apiId = flight.get(KEY_APIID);
        if (apiId != null && !apiId.equals(""))
            json.put("TripFlightId", apiId);
        String[][] keys = {
                {"AirlineCode", "airline"}, {"FlightNumber", "flightnumber"}, {"Suffix", "suffix"},
                {"DepAirportCode", "depart"}, {"ArrAirportCode", "arrive"},
                {"IsScheduleMatch", "schedmatch"}, {"RecordLocator", "recordlocator"},
                {"ClassType", "class"}, {"Source", "source"}, {"Notes", "notes"},
                {"ConfirmationNumber", "confirmation"}, {"BookingUrl", "bookingurl"},
                {"BookingPhone", "bookingphone"}, {"BookingAgent", "bookingagent"},
                {"CreatedUtc", "createdutc"}, {"UpdatedUtc", "updatedutc"}};
        for (String[] k : keys) {
            if (flight.get(k[1]) != null)
                json.put(k[0], flight.get(k[1]));
        }
        String[][] dates = {
                {"SchedDepartureLocal", "departcompare", "scheddepart"}, {"SchedDepartureUtc", "departcompareutc", "scheddepart"},
                {"SchedArrivalLocal", "arrivecompare", "schedarrive"}, {"SchedArrivalUtc", "arrivecompareutc", "schedarrive"}};
        for (String[] k : dates) {
            Date d = parseCompare(flight.get(k[1]));
            // The *compare columns hold the latest time; moved back by its lateness they give the
            // schedule, rebuilt as UserDbApi's trip-create reply matching does (getDateFromSchedDepart).
            Date latest = parseCompare(flight.get(k[1].replace("utc", "")));
            if (d != null && latest != null)
                d = new Date(d.getTime() + getDateFromSchedDepart(flight.get(k[2]), latest).getTime() - latest.getTime());
            if (d != null)
                json.put(k[0], Flight.APIDATECOMPAREFORMAT.format(d));
        }
        return json;
    }

    // ===========================================================
    // Private
    // ===========================================================

    private boolean update(String table, ContentValues values, Handler handler) {
        ContentValues args = new ContentValues(values);
        String rowId = args.getAsString(KEY_ROWID);
        args.remove(KEY_ROWID);
        if (table.equals(DATABASE_TRIPS_TABLE) && (args.containsKey("startdate") || args.containsKey("enddate"))) {
            Cursor c = fetchTrip(Long.parseLong(rowId));
            if (c.getCount() > 0) {
                if (!args.containsKey("startdate"))
                    args.put("startdate", c.getString(c.getColumnIndexOrThrow("startdate")));
                if (!args.containsKey("enddate"))
                    args.put("enddate", c.getString(c.getColumnIndexOrThrow("enddate")));
            }
            c.close();
            putTripDate(args);
        }
        if (handler != null && !args.containsKey(KEY_SYNCSTATE)) {
            // a screen's edit of a row in step with the server is to be sent to it
            ContentValues changed = new ContentValues();
            changed.put(KEY_SYNCSTATE, 1);
            mDb.update(table, changed, KEY_ROWID + " = ? and " + KEY_SYNCSTATE + " = 0", new String[]{rowId});
        }
        try {
            return args.size() == 0 || mDb.update(table, args, KEY_ROWID + " = ?", new String[]{rowId}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Marks a row the account server has (apiid) deleted, to be deleted there; false if it has none. */
    private boolean markDeleted(String table, long rowId) {
        ContentValues marked = new ContentValues();
        marked.put(KEY_DELETED, "true");
        marked.put(KEY_SYNCSTATE, 2);
        return mDb.update(table, marked, KEY_ROWID + " = ? and " + KEY_APIID + " <> ''",
                new String[]{Long.toString(rowId)}) > 0;
    }

    private static void report(Handler handler, boolean ok) {
        if (handler != null)
            handler.sendMessage(Message.obtain(handler, ok ? 1 : 0, ok ? 1 : 0, 0));
    }

    private static void putTripDate(ContentValues trip) {
        trip.put("date", tripDateText(parseCompare(trip.getAsString("startdate")),
                parseCompare(trip.getAsString("enddate"))));
    }

    private static String tripDateText(Date start, Date end) {
        if (start == null)
            return "";
        SimpleDateFormat f = new SimpleDateFormat("MMM d", Locale.US);
        String s = f.format(start);
        if (end != null && !f.format(end).equals(s))
            s += " - " + f.format(end);
        return s;
    }

    private static Date dayBound(Date d, boolean endOfDay) {
        if (d == null)
            return null;
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, endOfDay ? 23 : 0);
        c.set(Calendar.MINUTE, endOfDay ? 59 : 0);
        c.set(Calendar.SECOND, endOfDay ? 59 : 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date parseCompare(String s) {
        if (s == null || s.equals(""))
            return null;
        try {
            return Flight.DATECOMPAREFORMAT.parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cursor first(Cursor c) {
        if (c != null)
            c.moveToFirst();
        return c;
    }

    private static List<Map<String, String>> toList(Cursor c, List<Map<String, String>> list) {
        String[] names = c.getColumnNames();
        while (c.moveToNext()) {
            Map<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < names.length; i++)
                row.put(names[i], c.getString(i));
            if (list == null)
                list = new ArrayList<Map<String, String>>();
            list.add(row);
        }
        c.close();
        return list;
    }

    private static List<UtilFlight> toFlights(Cursor c) {
        List<UtilFlight> flights = new ArrayList<UtilFlight>();
        while (c.moveToNext())
            flights.add(new UtilFlight(c));
        c.close();
        return flights;
    }
}
