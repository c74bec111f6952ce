/*
 * Runs one HTTP GET that accepts gzip, parses the body with FlightXmlHandler through SAX, and, for
 * queries that refresh stored flights, writes the parsed status into the database before finish()
 * reports. Callers read the outcome from fields after the what 0 message, or right after
 * construction when there is no Handler: getSuccess, getOffline, getResults and the three
 * exception getters. Only the six-argument constructor starts work; the other three constructors
 * only supply defaults for schedDepart, apiId or the FlightQueryInfo. stop() sets mStopped, and
 * run() checks that flag before parsing, before storing, before each progress message and in
 * finish().
 */
package com.belnovia.flightview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;
import com.belnovia.fvxml.FlightXmlHandler;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Fetches a flight status answer from the data server and parses it into FlightResults. With a
 * Handler it runs on its own thread and reports what 1 (obj = progress text) and, at the end or
 * on stop(), what 0; with no Handler it runs on the caller's thread inside the constructor.
 *
 * A refresh of stored flights (any FlightQueryInfo but a search one, or the schedDepart forms)
 * writes the fresh status into the flights table: the row named by the info's row id or api id,
 * else every row of the answer's flights with the given scheduled departure.
 */
public class FlightQuery implements Runnable {

	/**
	 * NONE means no failure was recorded; RETRIEVE means opening the connection or stream failed
	 * for a reason other than a refused connection or an unknown host; PARSE means reading the XML
	 * failed.
	 */
	public static final int EXCEPTION_TYPE_NONE = -1;
	public static final int EXCEPTION_TYPE_RETRIEVE = 0;
	public static final int EXCEPTION_TYPE_PARSE = 1;

	private static final String LOG_TAG = FlightQuery.class.getSimpleName();

	private Context mCtx = null;
	private Handler mHandler = null;
	private Thread mThread = null;
	/**
	 * Both flags are volatile because the worker thread and the caller's thread that calls stop()
	 * write and read them.
	 */
	private volatile boolean mRunning = false;
	private volatile boolean mStopped = false;
	private boolean mSuccess = false;
	private boolean mOffline = false;
	private String mUrl = null;
	private String mSchedDepart = null;
	private String mApiId = null;
	private boolean mUpdateDb = false;
	private FlightQueryInfo mInfo = null;
	private FlightResults mResults = null;
	private Exception mException = null;
	private int mExceptionType = EXCEPTION_TYPE_NONE;
	/**
	 * Stays "" until a failure, then holds the URL that failed.
	 */
	private String mExceptionUrl = "";

	public FlightQuery(Context ctx, String url, Handler handler, FlightQueryInfo info) {
		this(ctx, url, handler, null, null, info);
	}

	public FlightQuery(Context ctx, String url, Handler handler, String schedDepart, FlightQueryInfo info) {
		this(ctx, url, handler, schedDepart, null, info);
	}

	/** Refreshes the stored rows of the answer's flights that depart at schedDepart when updateDb. */
	public FlightQuery(Context ctx, String url, Handler handler, String schedDepart, boolean updateDb) {
		// updateDb true gives FlightQueryInfo(false), a non-search info with row id -1 and no api
		// id, so storeResults falls back to matching rows by schedDepart.
		this(ctx, url, handler, schedDepart, null, new FlightQueryInfo(!updateDb));
	}

	public FlightQuery(Context ctx, String url, Handler handler, String schedDepart, String apiId, FlightQueryInfo info) {
		// Set before the thread starts, so isRunning() is already true when the constructor
		// returns.
		mRunning = true;
		mCtx = ctx;
		mUrl = url;
		mHandler = handler;
		mSchedDepart = schedDepart;
		mInfo = info;
		// An explicit apiId takes precedence over the info's; with apiId null and an info holding
		// api id X, mApiId becomes X.
		mApiId = apiId != null ? apiId : info != null ? info.getApiId() : null;
		// A null info counts as a refresh, so its results are stored.
		mUpdateDb = info == null || !info.isSearch();

		if (mHandler == null) { run(); }
		else {
			mThread = new Thread(this);
			mThread.start();
		}
	}

	/** The URL of the query for a flight's previous leg, which arrives on schedArrive's date. */
	public static String buildPreviousFlightQuery(Context ctx, String airline, String flightNumber, String schedArrive) throws Exception {
		// Parses schedArrive with DATECOMPAREFORMAT and reformats it with QUERYFORMAT; an
		// unparsable value throws to the caller.
		Date arrive = Flight.DATECOMPAREFORMAT.parse(schedArrive);
		return Util.getQuery(ctx, "?acid=" + airline + flightNumber + "&arrdate=" + Flight.QUERYFORMAT.format(arrive));
	}

	@Override
	public void run() {
		// These are reset so that a second run on the same object reports only its own outcome.
		mRunning = true;
		mSuccess = false;
		mException = null;
		mExceptionType = EXCEPTION_TYPE_NONE;
		InputStream iStream = null;

		// When there is no network the query ends as offline, with mSuccess false and no exception
		// recorded.
		if (!Util.checkNetwork(mCtx)) {
			mOffline = true;
			finish();
			return;
		}
		mOffline = false;

		try {
			progress("Connecting to server...");
			Log.d(LOG_TAG, "mUrl=" + mUrl);
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			iStream = connection.getInputStream();
			// Wraps the stream only when the server declares gzip encoding; otherwise the raw
			// stream is parsed.
			if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
				iStream = new GZIPInputStream(iStream);
			}
		} catch (java.net.ConnectException | java.net.UnknownHostException e) {
			mOffline = true;
			Log.d(LOG_TAG, "run() - offline: " + e);
		} catch (Exception e) {
			mException = e;
			mExceptionType = EXCEPTION_TYPE_RETRIEVE;
			mExceptionUrl = mUrl;
			e.printStackTrace();
		}

		// iStream is still null after any failure above; after stop() an opened stream is closed
		// without being parsed.
		if (iStream != null && !mStopped) {
			try {
				progress("Retrieving flight information...");
				SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
				XMLReader reader = parser.getXMLReader();
				FlightXmlHandler handler = new FlightXmlHandler();
				reader.setContentHandler(handler);
				reader.parse(new InputSource(iStream));
				mResults = handler.getFlightResults();
				// mSuccess becomes true only when a parse finishes without an exception.
				mSuccess = true;
			} catch (Exception e) {
				mException = e;
				mExceptionType = EXCEPTION_TYPE_PARSE;
				mExceptionUrl = mUrl;
				e.printStackTrace();
			} finally {
				try { iStream.close(); } catch (Exception e) { }
			}
		} else if (iStream != null) {
			try { iStream.close(); } catch (Exception e) { }
		}

		// Search queries and stopped queries are not stored; a storing failure is only logged and
		// leaves mSuccess true.
		if (mSuccess && mUpdateDb && !mStopped) {
			try {
				storeResults();
			} catch (Exception e) {
				Log.d(LOG_TAG, "run() - storing the refreshed flights failed", e);
			}
		}
		finish();
	}

	private void finish() {
		// If stop() has already run, it has sent what 0 itself, so finish() does not send a second
		// one.
		boolean stopped = mStopped;
		mRunning = false;
		if (!stopped && mHandler != null) {
			mHandler.sendEmptyMessage(0);
		}
	}

	private void progress(String text) {
		Handler handler = mHandler;
		if (handler != null && !mStopped) {
			// Progress goes out as what 1 with the text in obj; mHandler is read once, so
			// setHandler() cannot swap the handler between the null check and the send.
			handler.sendMessage(Message.obtain(handler, 1, text));
		}
	}

	/** Writes the answer into the stored flights this query refreshes. */
	private void storeResults() {
		// An answer with no flights leaves every stored row as it was.
		if (mResults.getNumFlights() == 0) {
			return;
		}
		FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
		db.open();
		try {
			// A row id of 0 or less counts as unknown; the api id lookup then takes the _id of the
			// first row that fetchFlight returns.
			long rowId = mInfo != null ? mInfo.getRowId() : -1L;
			if (rowId <= 0 && mApiId != null) {
				Cursor c = db.fetchFlight(mApiId);
				if (c != null) {
					if (c.moveToFirst()) {
						rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
					}
					c.close();
				}
			}
			if (rowId > 0) {
				// With a known row, at most one answer flight is chosen from the row's stored
				// depart and scheddepart fields; if none matches, nothing is written.
				Flight f = match(db.fetchFlightField(rowId, "depart"), db.fetchFlightField(rowId, "scheddepart"));
				if (f != null) {
					store(db, rowId, f);
				}
			} else if (mSchedDepart != null) {
				for (int i = 0; i < mResults.getNumFlights(); i++) {
					Flight f = mResults.getFlight(i);
					Cursor c = db.fetchFlight(f.getDeparture().getAirportCode(), f.getAirlineCode(), f.getFlightNumber(), mSchedDepart);
					if (c != null) {
						for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
							store(db, c.getLong(c.getColumnIndexOrThrow("_id")), f);
						}
						c.close();
					}
				}
			}
		} finally {
			db.close();
		}
	}

	/** The answer's flight for a stored row: same departure airport and schedule, else the only one. */
	private Flight match(String depart, String schedDepart) {
		// Example: for answer flights A (BOS, 10:00) and B (BOS, 12:00), a stored BOS 12:00 row
		// gets B, and a stored BOS 14:00 row gets A, the first flight from that airport; a stored
		// ORD row gets null when the answer has two flights, but gets the single flight when the
		// answer has only one.
		Flight sameAirport = null;
		for (int i = 0; i < mResults.getNumFlights(); i++) {
			Flight f = mResults.getFlight(i);
			if (f.getDeparture().getAirportCode() != null && f.getDeparture().getAirportCode().equals(depart)) {
				if (f.getSchedDepart().equals(schedDepart)) {
					return f;
				}
				if (sameAirport == null) {
					sameAirport = f;
				}
			}
		}
		if (sameAirport == null && mResults.getNumFlights() == 1) {
			sameAirport = mResults.getFlight(0);
		}
		return sameAirport;
	}

	private void store(FlightViewDbHelper db, long rowId, Flight f) {
		ContentValues values = new UtilFlight(mCtx, f).populateStatusContentValues(new ContentValues());
		// The row id goes inside the values, and updateFlight receives null as its second
		// argument.
		values.put("_id", rowId);
		db.updateFlight(values, null);
		Log.d(LOG_TAG, "store() - flight row " + rowId + ": " + (mInfo != null ? mInfo.getStatus() : null)
				+ " -> " + f.getFlightStatus());
	}

	public void stop() {
		// The flag is set before the interrupt, so the worker's later checks skip parsing, storing
		// and its own final message; this method sends what 0 itself even if the worker is still
		// running.
		mStopped = true;
		if (mThread != null) {
			mThread.interrupt();
		}
		mRunning = false;
		if (mHandler != null) {
			mHandler.sendEmptyMessage(0);
		}
	}

	public boolean isRunning() {
		return mRunning;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public boolean getSuccess() {
		return mSuccess;
	}

	public boolean getOffline() {
		return mOffline;
	}

	public FlightResults getResults() {
		return mResults;
	}

	/** The answer's flights as UtilFlight rows. */
	public List<UtilFlight> getUtilResults() {
		// Returns an empty list when there are no results yet.
		List<UtilFlight> list = new ArrayList<UtilFlight>();
		for (int i = 0; mResults != null && i < mResults.getNumFlights(); i++) {
			list.add(new UtilFlight(mCtx, mResults.getFlight(i)));
		}
		return list;
	}

	public Exception getException() {
		return mException;
	}

	public int getExceptionType() {
		return mExceptionType;
	}

	public String getExceptionURL() {
		return mExceptionUrl;
	}

	/** The flight (acid) or route (depap-arrap) a query URL asks for, for log lines. */
	public String getIdentifierFromUrl(String url) {
		// For example, "...?acid=AA100&x=1" gives "AA100", "...?depap=BOS&arrap=ORD" gives
		// "BOS-ORD", and a URL with neither key is returned unchanged.
		String acid = param(url, "acid");
		if (acid != null) {
			return acid;
		}
		String dep = param(url, "depap");
		return dep != null ? dep + "-" + param(url, "arrap") : url;
	}

	private static String param(String url, String name) {
		if (url == null) {
			return null;
		}
		// When the URL has no '?', indexOf returns -1 and the whole string is split; each pair
		// must start with exactly name followed by "=", so a search for "acid" does not match
		// "xacid=1".
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}
}
