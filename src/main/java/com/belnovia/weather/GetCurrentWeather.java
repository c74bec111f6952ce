package com.belnovia.weather;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilWeather;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Downloads the current weather of a list of airports from the weather server (R.string.weather_url
 * + "apt=CODE&t=current", one request per airport), keeps each airport's answer for
 * {@link UtilWeather} and stores it in the local weather cache that FlightViewDbHelper.fetchUtilWeather
 * reads. The handler passed to execute gets an empty message 0 when all are done.
 * <p>
 * The answer: &lt;Weather&gt;&lt;Location code="BOS" updated="yyyy-MM-ddTHH:mm:ss" (UTC)&gt;
 * &lt;Current conditions icon temp realFeel windDirection windSpeed humidity pressure visibility/&gt;
 * (imperial units) and, for the combined forecast, &lt;Day .../&gt; rows&lt;/Location&gt;&lt;/Weather&gt;;
 * no Location when the airport has no weather.
 */
public class GetCurrentWeather extends AsyncTask<Handler, Void, Boolean> {
	private static final String TAG = "GetCurrentWeather";

	protected Context mCtx;
	private Vector<String> mAirportCodes;
	private Handler mHandler = null;
	private boolean mRunning = false;
	private boolean mOffline = false;
	private boolean mResult = false;
	private HashMap<String, Element> mLocations = new HashMap<String, Element>();

	public GetCurrentWeather(Context ctx, Vector<String> airportCodes) {
		mCtx = ctx;
		mAirportCodes = airportCodes;
	}

	/** The value of the t= parameter: what the server includes in its answer. */
	protected String getWeatherType() {
		return "current";
	}

	@Override
	protected void onPreExecute() {
		mRunning = true;
	}

	@Override
	protected Boolean doInBackground(Handler... handlers) {
		mHandler = handlers.length > 0 ? handlers[0] : null;

		if (!Util.checkNetwork(mCtx)) {
			mOffline = true;
			return false;
		}

		boolean result = false;
		for (String code : mAirportCodes) {
			try {
				String url = mCtx.getString(R.string.weather_url) + "apt=" + URLEncoder.encode(code, "UTF-8")
						+ "&t=" + getWeatherType();
				Log.d(TAG, "url=" + url);
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				Document doc;
				try {
					conn.setRequestMethod("GET");
					InputStream in = conn.getInputStream();
					try {
						doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
					} finally {
						in.close();
					}
				} finally {
					conn.disconnect();
				}

				NodeList locations = doc.getElementsByTagName("Location");
				for (int i = 0; i < locations.getLength(); i++) {
					Element location = (Element) locations.item(i);
					mLocations.put(location.getAttribute("code").toUpperCase(), location);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mOffline = true;
			}

			// Only answers with conditions go into the cache, replacing what it held for the airport.
			UtilWeather weather = new UtilWeather(this, code);
			if (weather.mConditions != null && !weather.mConditions.equals("")) {
				result = true;
				FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
				db.open();
				db.updateWeather(code, weather);
				db.close();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mResult = result;
		mRunning = false;
		if (mHandler != null) {
			mHandler.sendEmptyMessage(0);
		}
	}

	/** The answer's Location element for an airport, or null when it has none. */
	public Element getLocation(String code) {
		return code == null ? null : mLocations.get(code.toUpperCase());
	}

	/** True when at least one airport's weather arrived. */
	public boolean getResult() {
		return mResult;
	}

	public boolean getOffline() {
		return mOffline;
	}

	public boolean isRunning() {
		return mRunning;
	}
}
