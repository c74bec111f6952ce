package com.belnovia.flightview;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.belnovia.common.ArrivalComparator;
import com.belnovia.common.DepartureComparator;
import com.belnovia.common.FVConstants;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fvxml.Flight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Home-screen widget listing stored flights in this order: recent arrivals, in-air flights, then
 * upcoming ones. The number of rows depends on the widget height.
 */
public class Widget extends AppWidgetProvider {

	/**
	 * Filled only by onUpdate. While it is null, updateWidgetsAllFlights does nothing.
	 */
	public static int[] mAppWidgetIds = null;

	// When the first widget is created
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	// Used for all broadcasts received by the widget
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	//This is called when any of the widgets are created
	//TODO this actually calls the update for all the widgets that currently exist. it is better to have this 
	// call the update only for the widget that is actually being updated.  see onAppWidgetOptionsChanged().
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Every widget of this provider is kept, not only those of this update, so later option
		// changes and pushes redraw each one.
		mAppWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget.class));
		FlightViewDbHelper fvdb = new FlightViewDbHelper(context);
		fvdb.open();
		updateWidgetsAllFlights(context, fvdb);
		fvdb.close();
	}

	/**
	 * Updates all the widgets of this type on the home screen currently
	 * @param context
	 * @param fvdb
	 */
	public static void updateWidgetsAllFlights(Context context, FlightViewDbHelper fvdb) {
		if (mAppWidgetIds != null) {
			for (int i=0; i<mAppWidgetIds.length; i++) {
				updateWidgetAllFlights(context, fvdb, mAppWidgetIds[i]);
			}
		}
	}

	private static boolean isPortrait(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		Point size = new Point();
		display.getSize(size);
		
		// A square display counts as landscape.
		if (size.x == size.y) {
			return false;
		}
		return (size.x < size.y) ? true : false;
	}
	
	/**
	 * Rebuilds the widget contents from the stored flights, sizing the list to the widget height.
	 * @param context
	 * @param fvdb
	 * @param widgetID
	 */
	public static void updateWidgetAllFlights(Context context, FlightViewDbHelper fvdb, int widgetID) {
		int widgetLayout = R.layout.widget_header;
		int widgetFlightCount = 5;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// from API 16 on we can detect the size of the widget and change the layout accordingly
			Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(widgetID);
			if (appWidgetOptions == null) {
				Log.d("Widget", "appWidgetOptions is null");
			}
			if (appWidgetOptions != null) {
				int widgetHeight = 0;
				// Portrait uses the maximum reported height and landscape the minimum.
				if (isPortrait(context)) {
					widgetHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
				} else {
					widgetHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
				}
			    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			    DisplayMetrics metrics = new DisplayMetrics();
			    display.getMetrics(metrics);
			    Log.d("Widget", "widget height = " + widgetHeight);
			    
				// Rounds the height to the nearest 40 to get cell rows. For example, a height of
				// 110 gives (20+110)/40 = 3.
				int widgetCellsHigh = (20 + widgetHeight)/40;
				Log.d("Widget", "widgetCellsHigh = " + widgetCellsHigh);
				
				// Rows map as follows: 2 gives 2 flights, 3 gives 3 with the larger header, 4
				// gives 5, and 5 gives 6 with the larger header. Any other size, missing options,
				// or API below 16 gives 2.
				switch (widgetCellsHigh) {
				case 2:
					widgetFlightCount = 2;
					break;
				case 3:
					widgetFlightCount = 3;
					widgetLayout = R.layout.widget_header_larger;
					break;
				case 4:
					// keeps the default count and header
					break;
				case 5:
					widgetFlightCount = 6;
					widgetLayout = R.layout.widget_header_larger;
					break;
				default:
					widgetFlightCount = 2;
					break;
				}
			} else {
				widgetFlightCount = 2;
			}
		} else {
			widgetFlightCount = 2;
		}

		RemoteViews widgetRemoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget);

		// Rows are appended with addView, so the list is emptied first and the header becomes its
		// first child.
		widgetRemoteViews.removeAllViews(R.id.list);

		RemoteViews headerRemoteViews = new RemoteViews(context.getPackageName(),
				widgetLayout);
		widgetRemoteViews.addView(R.id.list, headerRemoteViews);

		Intent startup = new Intent(context, Startup.class);

		PendingIntent headerIntent = PendingIntent.getActivity(context, 0, startup,
				PendingIntent.FLAG_IMMUTABLE);
		headerRemoteViews.setOnClickPendingIntent(R.id.header, headerIntent);
		widgetRemoteViews.setOnClickPendingIntent(R.id.noflights, headerIntent);

		List<UtilFlight> allFlights = fvdb.fetchAllFlightsList();

		List<UtilFlight> pastInProgFlights = new ArrayList<UtilFlight>();
		List<UtilFlight> inAirFlights = new ArrayList<UtilFlight>();
		List<UtilFlight> upcomingFlights = new ArrayList<UtilFlight>();

		for (UtilFlight flight : allFlights) {
			// This status test must match the one in updateWidget so rows keep consistent gate
			// labels. Delayed is matched by prefix, so any status starting with "Delayed" counts
			// as upcoming.
			if (flight.mFlightStatus.equals("Scheduled")
					|| flight.mFlightStatus.startsWith("Delayed")
					|| flight.mFlightStatus.equals("Cancelled")
					|| flight.mFlightStatus.equals("Expected")) {
				upcomingFlights.add(flight);
			} else if (flight.mFlightStatus.equals("In Air")) {
				inAirFlights.add(flight);
			} else {
				pastInProgFlights.add(flight);
			}
		}

		Collections.sort(upcomingFlights, new DepartureComparator());
		Collections.sort(inAirFlights, new ArrivalComparator());
		Collections.sort(pastInProgFlights, new ArrivalComparator());

		// allFlights is reused to hold the display order, so indexes below refer to the merged
		// list.
		allFlights.clear();

		// past/in progress flights first, then in air flights, then upcoming flights
		allFlights.addAll(pastInProgFlights);
		allFlights.addAll(inAirFlights);
		allFlights.addAll(upcomingFlights);

		int pastInProgCount = pastInProgFlights.size();
		// The window starts at the first in-air or upcoming flight.
		int firstDisplayFlight = pastInProgCount;
		
		// walk back over past flights that arrived less than one hour ago
		while (firstDisplayFlight > 0) {
			try {
				Date arriveUtc = Flight.UTCDATECOMPAREFORMAT.parse(allFlights.get(firstDisplayFlight-1).mArriveCompareUtc);
				Date nowDate = new Date();
				
				if ((arriveUtc.getTime() + DateUtils.HOUR_IN_MILLIS) > nowDate.getTime()) {
					if (firstDisplayFlight+widgetFlightCount > pastInProgFlights.size()) {
						firstDisplayFlight--;
						continue;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		
		if (firstDisplayFlight + widgetFlightCount <= allFlights.size()) {
			// we have enough to show the requested number
		} else {
			// there are not enough flights after the selected first flight to fill the widget so back up the start
			// point 
			int tmpDiff = firstDisplayFlight + widgetFlightCount - allFlights.size();
			firstDisplayFlight -= tmpDiff;
		}
		
		for (int i=0; i<widgetFlightCount; i++) {
			// Indexes that are negative or past the end are skipped, so only existing flights are
			// added, still in order.
			if ((i+firstDisplayFlight) >= 0 && (i+firstDisplayFlight) < allFlights.size()) {
				updateWidget(context, widgetRemoteViews, i, allFlights.get(i+firstDisplayFlight));
			}
		}

		if (allFlights.size() < 1) {
			widgetRemoteViews.setViewVisibility(R.id.noflights, View.VISIBLE);
		} else {
			widgetRemoteViews.setViewVisibility(R.id.noflights, View.INVISIBLE);
		}

		// Pushes the views only to widgetID.
		appWidgetManager.updateAppWidget(widgetID, widgetRemoteViews);
	}

	/**
	 * Updates a flight row inside the widget
	 * @param context
	 * @param remoteViews
	 * @param rowIndex
	 * @param flight
	 */
	public static void updateWidget(Context context, RemoteViews remoteViews,
			int rowIndex, UtilFlight flight) {
		RemoteViews rowRemoteViews;
		rowRemoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_row);
				
		Log.d("Widget", "widgetFlightNumber = " + rowIndex);
		Date nowDate = new Date();
		boolean pm = false;
		int nowHour = nowDate.getHours();
		int nowMinute = nowDate.getMinutes();
		// Uses a 12-hour clock: hour 0 shows 12 AM, 12 shows 12 PM, and 13 shows 1 PM.
		if (nowHour == 0) {
			nowHour = 12;
		} else if (nowHour >= 12) {
			if (nowHour > 12) {
				nowHour -= 12;
			}
			pm = true;
		}
		
		StringBuilder updateString = new StringBuilder();
		updateString.append(nowHour).append(":");
		if (nowMinute < 10) {
			updateString.append("0");
		}
		if (pm) {
			updateString.append(nowMinute).append(" PM");
		} else {
			updateString.append(nowMinute).append(" AM");
		}
		updateString.append(", ").append(Util.getMonthAbbrev(nowDate.getMonth())).append(" ").append(nowDate.getDate()).append(" ");

		// Every row call rewrites the shared "updated" text with the current time, so the last
		// row's time is what remains.
		remoteViews.setTextViewText(R.id.updated, updateString.toString());
		
		AirportDbHelper airportDb = new AirportDbHelper(context);
		airportDb.open();
		String airport = airportDb.fetchAirportCity(flight.mDepartAirport);
		rowRemoteViews.setTextViewText(R.id.departairport, airport);
		airport = airportDb.fetchAirportCity(flight.mArriveAirport);
		rowRemoteViews.setTextViewText(R.id.arriveairport, airport);

		String statusLabel = null;
		String fstatus = flight.mFlightStatus;
		rowRemoteViews.setTextViewText(R.id.status, fstatus);
		airportDb.close();

        if (fstatus.equals("Scheduled") || fstatus.startsWith("Delayed")
        		|| fstatus.equals("Cancelled") || fstatus.equals("Expected")) {
        	// this is a takeoff or cancelled situation so departure info is that we know
        	// falling back on the arrival info if necessary
        	if (flight.mDepartTermGate != null && !flight.mDepartTermGate.equals("")) {
        		statusLabel = "Dep from:";
        		rowRemoteViews.setTextViewText(R.id.termgatelabel, statusLabel);
        		rowRemoteViews.setTextViewText(R.id.termgate, flight.mDepartTermGate);
        	} else if (flight.mArriveTermGate != null && !flight.mArriveTermGate.equals("")) {
        		statusLabel = "Arr at:";
        		rowRemoteViews.setTextViewText(R.id.termgatelabel, statusLabel);
        		rowRemoteViews.setTextViewText(R.id.termgate, flight.mArriveTermGate);
        	} else {
        		rowRemoteViews.setTextViewText(R.id.termgatelabel, "");
        		rowRemoteViews.setTextViewText(R.id.termgate, "");
        	}
        } else {
        	// arrived, in air, diverted, incomplete so show arrival info first
        	// falling back on the departure info if necessary
        	if (flight.mArriveTermGate != null && !flight.mArriveTermGate.equals("")) {
        		statusLabel = "Arr at:";
        		rowRemoteViews.setTextViewText(R.id.termgatelabel, statusLabel);
        		rowRemoteViews.setTextViewText(R.id.termgate, flight.mArriveTermGate);
        	} else if (flight.mDepartTermGate != null && !flight.mDepartTermGate.equals("")) {
        		statusLabel = "Dep from:";
        		rowRemoteViews.setTextViewText(R.id.termgatelabel, statusLabel);
        		rowRemoteViews.setTextViewText(R.id.termgate, flight.mDepartTermGate);
        	} else {
        		rowRemoteViews.setTextViewText(R.id.termgatelabel, "");
        		rowRemoteViews.setTextViewText(R.id.termgate, "");
        	}
        }

        int statusColor = Util.getColorFromStatus(fstatus);
        // Only codes 0, 1 and 2 are handled. Any other value leaves the status color and icon as
        // the layout defines them.
        switch (statusColor) {
        case 0:
    		rowRemoteViews.setTextColor(R.id.status, context.getResources().getColor(R.color.green));
    		rowRemoteViews.setImageViewResource(R.id.icon, R.drawable.icon_green);
        	break;
        case 1:
    		rowRemoteViews.setTextColor(R.id.status, context.getResources().getColor(R.color.red));
    		rowRemoteViews.setImageViewResource(R.id.icon, R.drawable.icon_red);
        	break;
        case 2:
    		rowRemoteViews.setTextColor(R.id.status, context.getResources().getColor(R.color.gray));
    		rowRemoteViews.setImageViewResource(R.id.icon, R.drawable.icon_gray);
        	break;
        }
        
		rowRemoteViews.setTextViewText(R.id.airline, flight.mAirline);
		rowRemoteViews
				.setTextViewText(R.id.flightnumber, flight.mFlightNumber);

		// fall back to the scheduled departure when there is no departure data
		String ttime = flight.mDepartData;
		if (ttime == null) {
			ttime = flight.mSchedDepart;
		}
		// Time text is set only when it contains ", ". Otherwise the row keeps the layout's
		// default text.
		if (ttime.indexOf(", ") != -1) {
			rowRemoteViews.setTextViewText(R.id.departure, ttime);
		}
		
		ttime = flight.mArriveData;
		if (ttime.indexOf(", ") != -1) {
			rowRemoteViews.setTextViewText(R.id.arrival, ttime);
		}

		Intent flightIntent = new Intent(context, FlightViewPhoneActivity.class);
		flightIntent.putExtra("calling_page", 0);
		
		flightIntent = flight.populateIntent(flightIntent);
		flightIntent.putExtra("widgetClick", true);
		// Data that is unique per flight keeps each row's PendingIntent distinct despite the
		// shared request code 0. Intents that differ only in extras would map to the same
		// PendingIntent.
		flightIntent.setData(Uri.parse(flight.mAirline + flight.mFlightNumber
				+ flight.mDepartCompare));
		// NO_HISTORY keeps the opened flight screen out of the back stack once the user leaves it.
		flightIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		flightIntent.setAction(FVConstants.ACTION_SHOW_FLIGHT);

		PendingIntent flightPendingIntent = PendingIntent.getActivity(context, 0, flightIntent, PendingIntent.FLAG_IMMUTABLE);
		rowRemoteViews.setOnClickPendingIntent(R.id.flight, flightPendingIntent);

		remoteViews.addView(R.id.list, rowRemoteViews);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		// Redraws every known widget, not just appWidgetId, and each one reads its own current
		// options.
		FlightViewDbHelper fvdb = new FlightViewDbHelper(context);
		fvdb.open();
		updateWidgetsAllFlights(context, fvdb);
		fvdb.close();
		
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
	}

}
