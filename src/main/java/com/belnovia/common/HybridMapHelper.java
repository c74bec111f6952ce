package com.belnovia.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.fvxml.Flight;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Helper functions for building the flight map URL and the related flight
 * status calculations.
 *
 */
public class HybridMapHelper {
	private static final String TAG = HybridMapHelper.class.getSimpleName();

	public static final String ARRIVED = "Arrived";
	public static final String DELAYED = "Delayed";
	public static final String INAIR = "In Air";
	public static final String SCHEDULED = "Scheduled";
	public static final String NOTAKEOFFINFO = "No Takeoff Info - Call Airline";
	public static final String PAST_FLIGHT = "Past Flight";
	public static final String UNKNOWN = "No Recent Info - Call Airline";
	public static final String LANDED = "Landed";
	public static final String CANCELLED = "Cancelled";
	public static final String DIVERTED_INAIR = "In Air - Diverted";
	public static final String RECOVERED_INAIR = "In Air - Recovered";
	public static final String RECOVERED_ARRIVED = "Arrived - Recovered";
	public static final String DIVERTED_ARRIVED = "Arrived - Diverted";
	public static final String RECOVERED_LANDED = "Landed - Recovered";
	public static final String DIVERTED_LANDED = "Landed - Diverted";
	public static final String PROPOSED = "Proposed";
	public static final String DEPARTED = "Departed";
	public static final String EXPECTED = "Expected";

	protected static final String COUNTRY_US = "US";
	protected static final String COUNTRY_CANADA = "Canada";

	protected static final String DIVERTED = "- Diverted";
	protected static final String RECOVERED = "- Recovered";

	public static final String ACID = "&acid=";
	public static final String DEPAP = "&depap=";
	public static final String ARRAP = "&arrap=";
	public static final String DEPDATE = "&depdate=";
	public static final String IMGWIDTH = "&imgwidth=";
	public static final String IMGHEIGHT = "&imgheight=";
	public  static final String PCTCOMPLETE = "&pctcomplete=";

	/**
	 * Statuses are matched exactly, with equals, against these lists. If a displayable status is
	 * in none of the three completion lists, pctcomplete is sent with an empty value.
	 */
	static List<String> zeroCompletionList = new ArrayList<String>();
	static List<String> fullCompletionList;
	static List<String> calculatedCompletionList;
	static List<String> noMapList;

	protected static List<String> countries;

	static {
		zeroCompletionList.add(SCHEDULED);
		zeroCompletionList.add(PROPOSED);
		zeroCompletionList.add(NOTAKEOFFINFO);
		zeroCompletionList.add(DELAYED);
		zeroCompletionList.add(DEPARTED);
		zeroCompletionList.add(EXPECTED);

		fullCompletionList = new ArrayList<String>();
		fullCompletionList.add(LANDED);
		fullCompletionList.add(ARRIVED);
		fullCompletionList.add(DIVERTED_LANDED);
		fullCompletionList.add(RECOVERED_LANDED);
		fullCompletionList.add(DIVERTED_ARRIVED);
		fullCompletionList.add(RECOVERED_ARRIVED);

		calculatedCompletionList = new ArrayList<String>();
		calculatedCompletionList.add(INAIR);
		calculatedCompletionList.add(DIVERTED_INAIR);
		calculatedCompletionList.add(RECOVERED_INAIR);

		noMapList = new ArrayList<String>();
		noMapList.add(PAST_FLIGHT);
		noMapList.add(UNKNOWN);
		noMapList.add(CANCELLED);

		// Set up the list of countries supported by flightview
		countries = new ArrayList<String>();
		countries.add(COUNTRY_US);
		countries.add(COUNTRY_CANADA);
	}

	/**
	 * Function to generate the URL for the map.  The following parameters are
	 * included. acid, depap, arrap, depdate, imgheight, imgwidth, pctcomplete
	 * and, on phones, imgoffsety.
	 * 
	 * @param ctx The activity that will contain the map.
	 * @param selectedFlight The selected flight that can be displayed on the map (it must be one of
	 * these statuses, InAir, Diverted in air, recovered in air, Arrived, Landed, Diverted Landed,
	 * Recovered Landed, Diverted Arrived, Recovered Arrived, Departed, Expected, Delayed, Scheduled,
	 * Proposed or No Takeoff Info)
	 * @param mapWidth The map image width.
	 * @param mapHeight The map image height.
	 * @param scale Scale factor applied to the vertical image offset.
	 * @return String - The URL used to retrieve the map image, or null if no map can be shown.
	 */
	public static String getMapURL(Activity ctx, UtilFlight selectedFlight, 
			int mapWidth, int mapHeight, float scale) {
		String result = null;
		StringBuilder mapURL = null;

		// Throughout, mFlightStatus must be non-null unless mProposed is 1. canDisplayMap is
		// called outside the try, so a null status throws out of this method.
		String status = getRealStatus(selectedFlight);
		Log.d(TAG, "getMapURL() - actual flight status=" + status);

		if (canDisplayMap(selectedFlight)) {
			try {
				String airline = selectedFlight.mAirline;
				String flightNumber = selectedFlight.mFlightNumber;
				String deptairport = getDepartureAirport(selectedFlight);
				String arrairport = getArrivalAirport(selectedFlight);

				String date = selectedFlight.mDepartCompare;
				// A parse failure here, or any later exception, is caught below and yields a null
				// URL.
				Date mDate = Flight.DATECOMPAREFORMAT.parse(date);
				String queryString = Flight.QUERYFORMAT.format(mDate);
				// build obj with params
				mapURL = new StringBuilder();
				if (useLargeMapURL(ctx)) {
					mapURL.append(ctx.getString(R.string.map_url_large));
				} else {
					mapURL.append(ctx.getString(R.string.map_url_regular));
				}

				// acid is the airline code followed directly by the flight number, with no
				// separator. No value is URL-encoded.
				mapURL.append(ACID);
				mapURL.append(airline);
				mapURL.append(flightNumber);
				mapURL.append(DEPAP);
				mapURL.append(deptairport);
				mapURL.append(ARRAP);
				mapURL.append(arrairport);
				mapURL.append(DEPDATE);
				mapURL.append(queryString);
				mapURL.append(IMGHEIGHT);
				mapURL.append(mapHeight);
				mapURL.append(IMGWIDTH);
				mapURL.append(mapWidth);

				String pctcomplete = "";
				if (calculatedCompletionList.contains(status))
					pctcomplete = getPercentComplete(selectedFlight);
				else if (zeroCompletionList.contains(status))
					pctcomplete = "0";
				else if (fullCompletionList.contains(status))
					pctcomplete = "100";
				mapURL.append(PCTCOMPLETE);
				mapURL.append(pctcomplete);
				
				// The vertical offset is added on phones only. It is scale * 68 (portrait) or
				// scale * 50 (landscape), times density, truncated. For example, 1.5 *
				// 68 * 2 = 204.
				if (!Util.isTablet(ctx)) {
					DisplayMetrics metrics = new DisplayMetrics();
					ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
					float density = metrics.density;
					if (Util.getOrientation(ctx) == Configuration.ORIENTATION_PORTRAIT) {
						mapURL.append("&imgoffsety=");
						mapURL.append((int) (scale * 68f * density)); // offset scale is small
					} else {
						mapURL.append("&imgoffsety=");
						mapURL.append((int) (scale * (50f) * density));  // offset scale is smaller
					}
				}
			} catch (Throwable e1) {
				// any failure means no map URL
				mapURL = null;
			}
		}

		Log.d(TAG, "getMapURL() - result="+mapURL);
		if (mapURL != null) {
			result = mapURL.toString();
		}

		return result;
	}
	
	/**
	 * Simple function to return a boolean value to allow or disallow the display
	 * of a map.  
	 * 
	 * @param selectedFlight The flight to check.
	 * @return true if a map can be displayed for the flight, false otherwise.
	 */
	public static boolean canDisplayMap(UtilFlight selectedFlight) {
		boolean result = false;
		String status = getRealStatus(selectedFlight);

		// A status ending in "- Diverted" or "- Recovered" needs a completion list entry to get a
		// map. Plain "Diverted" does not match because the suffix includes the dash.
		result = !noMapList.contains(status);
		// diverted/recovered statuses that are not known to the completion lists get no map
		if ((status.endsWith(DIVERTED) || status.endsWith(RECOVERED))
				&& !zeroCompletionList.contains(status) && !fullCompletionList.contains(status)
				&& !calculatedCompletionList.contains(status)) {
			result = false;
		}
		
		return result;
	}


	/**
	 * Function to determine the departure airport.  If the flight is a recovered 
	 * flight, then we will return the recovered airport, otherwise we return the
	 * depart airport.
	 * 
	 * @param selectedFlight The flight that is being shown/viewed.
	 * @return String - The three letter airport code for the flight.
	 */
	protected static String getDepartureAirport(UtilFlight selectedFlight) {
		String result = selectedFlight.mDepartAirport;

		String status = getRealStatus(selectedFlight);

		// A recovered flight is measured from the recovery airport. In the same way,
		// getArrivalAirport swaps in the divert airport for "- Diverted" statuses.
		if (status.endsWith(RECOVERED)) {
			result = selectedFlight.mRecoverAirport;
		}

		return result;
	}

	/**
	 * Function to determine the arrival airport.  If the flight is to an alternate 
	 * destination, then we will return the divert airport, otherwise we return the
	 * arrive airport.
	 * 
	 * @param selectedFlight The flight that is being shown/viewed.
	 * @return String - The three letter airport code for the flight.
	 */
	protected static String getArrivalAirport(UtilFlight selectedFlight) {
		String result = selectedFlight.mArriveAirport;

		String status = getRealStatus(selectedFlight);

		if (status.endsWith(DIVERTED)) {
			result = selectedFlight.mDivertAirport;
		}

		return result;
	}

	/**
	 * Function to calculate and return the percent complete associated with a flight.  For a
	 * flight that is not diverted or recovered it would be the following 
	 * (CurrentTime-DepartTime)/(ArriveTime-DepartTime).  For a diverted flight it would be 
	 * (CurrentTime-DepartTime)/(DivertTime-DepartTime).  For a recovered flight, it would be
	 * (CurrentTime-RecoverTime)/(ArriveTime-RecoverTime).  Once calculated, the value is
	 * bounded so that it is never greater than 100 or less than 0.
	 * 
	 * @param selectedFlight The flight that is being shown/viewed.
	 * @return The percentage complete as a String value.
	 */
	protected static String getPercentComplete(UtilFlight selectedFlight) {
		// convertToUTC returns null on a parse failure, so getTime throws. getMapURL catches this
		// and returns no map.
		Date depart = convertToUTC(selectedFlight.mDepartCompareUtc);
		Date arrive = convertToUTC(selectedFlight.mArriveCompareUtc);
		Date now = new Date();
		float pctcomplete = 0f;

		String fstatus = getRealStatus(selectedFlight);
		// Only the matching alternate time replaces the scheduled one. A null alternate keeps the
		// scheduled time.
		if (fstatus.equals(DIVERTED_INAIR)) {
			Log.d(TAG, "getPercentComplete() - using diversion data for calculation");
			if (selectedFlight.mAlternateArriveCompareUtc != null)
				arrive = convertToUTC(selectedFlight.mAlternateArriveCompareUtc);
		} else if (fstatus.equals(RECOVERED_INAIR)) {
			Log.d(TAG, "getPercentComplete() - using recovery data for calculation");
			if (selectedFlight.mAlternateDepartCompareUtc != null)
				depart = convertToUTC(selectedFlight.mAlternateDepartCompareUtc);
		}

		// For example, depart 10:00, arrive 12:00 and now 11:30 give 1.5h / 2h = 0.75, so "75". If
		// arrive equals depart, the float division gives Infinity or NaN, which the clamp turns
		// into 100 or 0.
		pctcomplete = (now.getTime() - depart.getTime()) / ((float)(arrive.getTime() - depart.getTime()));

		Log.d(TAG, "getPercentComplete() - formula=(" + now.getTime() + " - " + depart.getTime() + ") / (" +
				arrive.getTime() + " - " + depart.getTime() + ")");

		// The fraction is truncated, not rounded: 0.999 gives 99.
		int pct = Float.valueOf(pctcomplete * 100f).intValue();
		if (pct > 100)
			pct = 100;
		else if (pct < 0)
			pct = 0;

		return String.valueOf(pct);
	}

	/**
	 * Function to adjust the date that is passed in (which will be in the local timezone) to the
	 * UTC timezone so that we can do a date calculation.
	 * 
	 * @param date The date that will be adjusted and converted to UTC.
	 * @return The adjusted timezone UTC value, or null if the date could not be parsed.
	 */
	protected static Date convertToUTC(String date) {
		Date result = null;

		try {
			// This is the first zone ID with a raw offset of zero. The date string was parsed as
			// local wall time. Adding (local offset minus zone offset) reinterprets it as that
			// zone's wall time. For example, "16:00" parsed in UTC-4 is the instant 20:00 UTC;
			// adding -4h gives 16:00 UTC.
			TimeZone timezone = TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]);
			Date tmpDate = Flight.DATECOMPAREFORMAT.parse(date);
			Calendar calLocal = Calendar.getInstance();
			calLocal.setTime(tmpDate);

			int timeZoneOffset = calLocal.getTimeZone().getOffset(tmpDate.getTime())
					- timezone.getOffset(tmpDate.getTime());
			calLocal.setTimeZone(timezone);
			calLocal.add(Calendar.MILLISECOND, timeZoneOffset);
			result = calLocal.getTime();
		} catch (ParseException e) {
			// Only ParseException is caught here, and it leaves result null.
			e.printStackTrace();
		}

		Log.d(TAG, "timezone adjusted utc value=" + result);

		return result;
	}

	/**
	 * Function to parse the utc offset provided by the server.  The test date passed in may be in
	 * the following format "2012-07-20 16:00:00.000 (-0400)" or "07/10/12 4:00 PM".  If I can't 
	 * figure it out I will just return null.
	 * 
	 * @param date The date value to be parsed.
	 * @return The time zone offset value.
	 */
	protected static String parseUTC(String date) {
		//2012-07-20 16:00:00.000 (-0400)
		String result = null;

		// This takes two characters on each side of the first colon and drops the colon.
		// "2012-07-20 16:00:00.000 (-0400)" gives "1600", and "07/10/12 4:00 PM" gives " 400". A
		// colon before index 2, or fewer than two characters after it, throws. A string with no
		// colon gives null.
		int index = date.indexOf(":");
		if (index != -1) {
			String tmp = date.substring(index - 2, index + 3);
			result = tmp.replace(":", "");
		}

		return result;
	}

	/**
	 * Simple function to convert and get the real flight status.  Basically, 
	 * if the proposed flag is set we return an "Proposed" status.
	 * 
	 * @return String.
	 */
	protected static String getRealStatus(UtilFlight selectedFlight) {
		String result = selectedFlight.mFlightStatus;

		// The proposed flag overrides any server status. PROPOSED is in the zero completion list.
		if (selectedFlight.mProposed == 1) {
			result = PROPOSED;
		}

		return result;
	}

	/**
	 * Simple function to determine if the image returned from the server will effectively
	 * larger, based on the display density and screen layout.  This is a best guess function,
	 * because we can't tell on some devices what UI the user may have selected.  We should
	 * default to the smaller image.
	 * 
	 * @param activity The activity this call is being made from.
	 * @return boolean - indicates true to load larger image, false uses normal image.
	 */
	private static boolean useLargeMapURL(Activity activity) {
		boolean result = false;
		// 1. check for xhdpi density
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float densityDpi = metrics.densityDpi;
		// The large map is used only when densityDpi is exactly xhdpi (320) and the screen size is
		// normal. Every other combination uses the regular URL.
		if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
			// 2. do we have "normal" screen structure designation?
			int layout = activity.getResources().getConfiguration().screenLayout;
			if((layout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				result = true;
			}
		}
		
		return result;
	}
}
