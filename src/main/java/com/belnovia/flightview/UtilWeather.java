package com.belnovia.flightview;

import com.belnovia.fvxml.Flight;
import com.belnovia.weather.GetCurrentWeather;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The weather of one airport as the screens show it: current conditions and, when the combined
 * forecast was fetched, one entry per forecast day in each list. Temperatures, wind, pressure and
 * visibility are texts in both unit systems, imperial first ("64°F / 18°C", "NW 12 mph / 19 km/h",
 * "30.02 in / 1017 mb", "10 mi / 16 km"); Util's unit formatters pick from them. mUpdated and
 * mDayName are in Flight.DATECOMPAREFORMAT. Built from a weather query's answer, or by the local
 * weather cache (FlightViewDbHelper) from its rows.
 */
public class UtilWeather {
	public String mAirportCode = null;
	public String mUpdated = null;
	public String mConditions = null;
	public String mConditionsIndex = null;
	public String mCurrentTemp = null;
	public String mRealFeel = null;
	public String mWind = null;
	public String mHumidity = null;
	public String mPressure = null;
	public String mVisibility = null;

	public int mForecastDays = 0;
	public List<String> mDayName = new ArrayList<String>();
	public List<String> mPhrase = new ArrayList<String>();
	public List<String> mIcon = new ArrayList<String>();
	public List<String> mHigh = new ArrayList<String>();
	public List<String> mRealFeelHigh = new ArrayList<String>();
	public List<String> mPrecip = new ArrayList<String>();
	public List<String> mNightPhrase = new ArrayList<String>();
	public List<String> mNightIcon = new ArrayList<String>();
	public List<String> mLow = new ArrayList<String>();
	public List<String> mRealFeelLow = new ArrayList<String>();
	public List<String> mNightPrecip = new ArrayList<String>();

	public UtilWeather() {
	}

	/**
	 * The weather of airport code from a finished query (current, or combined with the forecast).
	 * With no answer for the airport, every field stays empty.
	 */
	public UtilWeather(GetCurrentWeather query, String code) {
		mAirportCode = code;
		Element location = query.getLocation(code);
		if (location == null) {
			return;
		}

		try {
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			mUpdated = Flight.DATECOMPAREFORMAT.format(utc.parse(location.getAttribute("updated")));
		} catch (Exception e) {
			e.printStackTrace();
		}

		NodeList current = location.getElementsByTagName("Current");
		if (current.getLength() > 0) {
			Element c = (Element) current.item(0);
			mConditions = c.getAttribute("conditions");
			mConditionsIndex = c.getAttribute("icon");
			mCurrentTemp = temperature(c.getAttribute("temp"));
			mRealFeel = temperature(c.getAttribute("realFeel"));
			double mph = Double.parseDouble(c.getAttribute("windSpeed"));
			mWind = c.getAttribute("windDirection") + " " + Math.round(mph) + " mph / " + Math.round(mph * 1.609344) + " km/h";
			mHumidity = c.getAttribute("humidity") + "%";
			double inches = Double.parseDouble(c.getAttribute("pressure"));
			mPressure = c.getAttribute("pressure") + " in / " + Math.round(inches * 33.8639) + " mb";
			double miles = Double.parseDouble(c.getAttribute("visibility"));
			mVisibility = c.getAttribute("visibility") + " mi / " + Math.round(miles * 1.609344) + " km";
		}

		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		NodeList days = location.getElementsByTagName("Day");
		for (int n = 0; n < days.getLength(); n++) {
			Element d = (Element) days.item(n);
			try {
				mDayName.add(Flight.DATECOMPAREFORMAT.format(day.parse(d.getAttribute("date"))));
			} catch (Exception e) {
				mDayName.add(d.getAttribute("date"));
			}
			mPhrase.add(d.getAttribute("phrase"));
			mIcon.add(d.getAttribute("icon"));
			mHigh.add(temperature(d.getAttribute("high")));
			mRealFeelHigh.add(temperature(d.getAttribute("realFeelHigh")));
			mPrecip.add(d.getAttribute("precip") + "%");
			mNightPhrase.add(d.getAttribute("nightPhrase"));
			mNightIcon.add(d.getAttribute("nightIcon"));
			mLow.add(temperature(d.getAttribute("low")));
			mRealFeelLow.add(temperature(d.getAttribute("realFeelLow")));
			mNightPrecip.add(d.getAttribute("nightPrecip") + "%");
		}
		mForecastDays = mDayName.size();
	}

	/** "64" (Fahrenheit) gives "64°F / 18°C". */
	private static String temperature(String fahrenheit) {
		int f = Integer.parseInt(fahrenheit);
		return f + "\u00b0F / " + Math.round((f - 32) * 5 / 9.0) + "\u00b0C";
	}
}
