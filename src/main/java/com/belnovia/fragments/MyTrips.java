/*
 * Shows the saved trips as an expandable list, with one group per trip and its flights as
 * children, and lets the user refresh, sort, delete and merge them. populateData reads trips and
 * flights from the local database in an AsyncTask, turns each row into string maps for the list
 * adapter, sorts them by the saved preference and binds them on the UI thread. Flight refreshes
 * run on a worker thread that reports back through Handlers, which reload the list, and a second
 * timer drives server syncs. Timers are created from loadView while the screen is resumed and torn
 * down in onPause. The two action modes change how populateData builds the rows.
 */
package com.belnovia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.dialog.MergeConfirmationDialogFragment;
import com.belnovia.dialog.MergeInvalidSelectionDialogFragment;
import com.belnovia.dialog.MergedTripNameDialogFragment;
import com.belnovia.dialog.TripsSortDialogFragment;
import com.belnovia.fcm.FnasRegistrar;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.FlightQueryInfo;
import com.belnovia.flightview.ModalDialog;
import com.belnovia.flightview.MyTripsExpandableListAdapter;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleFlight;
import com.belnovia.flightview.SingleTrip;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.fragments.listeners.TripFlightOnCheckedListener;
import com.belnovia.fvxml.Flight;
import com.belnovia.userdb.SyncManager;
import com.belnovia.userdb.UserDbApi;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the merge and sort dialog listener interfaces so those dialogs can call back into
 * this fragment, and RecordableScreen to supply the analytics screen name.
 */
public class MyTrips extends Fragment implements TripFlightOnCheckedListener,
                                                 MergeConfirmationDialogFragment.MergeConfirmationDialogListener,
                                                 MergedTripNameDialogFragment.MergedTripNameDialogListener,
                                                 TripsSortDialogFragment.TripsSortDialogListener,
                                                 RecordableScreen
{
  /**
   * Set by the long-click listener and consumed by the next group or child click, which then shows
   * the context menu instead of opening the item. loadView and onContextItemSelected also clear
   * it.
   */
  private boolean         mLongPress = false;
  /**
   * Group and child position of the row whose context menu was last built. A group of -1 means no
   * row, and a child of -1 with a valid group means the whole trip.
   */
  private int             mGroupToDelete = -1;
  private int             mChildToDelete = -1;
  /**
   * Item ids of the two context menu entries, matched in onContextItemSelected.
   */
  private static final int DELETE_ID = 7;
  private static final int CANCEL_ID = 8;

  /**
   * Bundle key under which mLastRefresh is saved, as epoch milliseconds written into a string.
   */
  protected static final String LAST_REFRESH_TIME = "lastRefreshTime";

  private SwipeRefreshLayout  mSwipeRefreshLayout = null;
  /**
   * The trips currently on screen, replaced as a whole in onPostExecute. The list listeners read
   * it, and so does onCreateOptionsMenu, which offers the edit item only when it holds at least
   * one trip.
   */
  private TripsData           mTrips = null;
  private MyTripsExpandableListAdapter
                              mAdapter = null;
  private ExpandableListView  mTripsList = null;
  /**
   * The hosting activity, cast to AppCompatActivity in onCreateView; it is the context for every
   * database helper and starts the support action modes.
   */
  private AppCompatActivity mCtx = null;
  
  /**
   * Both timers are null while the screen is paused. createTimer builds a timer only into an empty
   * field, and every replacement cancels the old one first, so at most one of each exists.
   */
  private Timer mTimer = null;
  private Timer mSyncTimer = null;

  private ProgressDialog mProgress = null;
  
  /**
   * Null until onCreateView settles it, and after that changed only by onActivityResult. Because
   * the instance is retained, a rebuilt view keeps the value and skips the intent lookup.
   */
  private Boolean         mOffline = null;
  
  /**
   * Status views looked up in onPostExecute and toggled by handleRefresh. They stay null until a
   * list containing trips has been shown once.
   */
  TextView  mUpdatingText = null;
  TextView  mUpdatedLabelText = null;
  TextView  mUpdatedText = null;
  
  /**
   * Oldest 'updated' time across all flights, written by populateData's background task.
   * createTimer falls back to it when no refresh has finished yet.
   */
  private Date mEarliestLastUpdate = null;
  
  // The time when a refresh was last completed. This gets saved and restored with the instance state.
  protected Date mLastRefresh = null;
  
  private static String TAG = MyTrips.class.getSimpleName();

  /**
   * Each handler here uses the no-argument constructor, so it is bound to the looper of the thread
   * that creates the fragment. Timer threads and worker threads send messages to these handlers
   * instead of touching views directly.
   */
  private Handler  mSyncTimerHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      // The next sync is scheduled from this completion message rather than at a fixed rate. The
      // old timer is cancelled first so that two sync timers never exist at once. A sync that ends
      // after onPause starts none: onResume creates the timer again.
      Log.d(TAG, "SYNC: sync complete, resetting timer properly");
      if (!isResumed())
      {
        return;
      }
      
      // Reset the sync timer before starting over.
      if (mSyncTimer != null)
      {
        mSyncTimer.cancel();
        mSyncTimer.purge();
        mSyncTimer = null;
      }
      
      // Start timer again for the next sync
      mSyncTimer = Util.createSyncTimer(getContext(), new SyncTimerTask(), TAG);
    }
  };
  
  /**
   * Receives each refresh timer tick and runs a silent refresh, which shows no spinner and no
   * offline dialog.
   */
  private Handler  mTimerHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      updateFlights(true);
    }
  };
  
  /**
   * One message arrives per deleted flight, with arg1 set to 1 on success. In both cases the list
   * reloads through loadView, which also recreates any missing timer.
   */
  private Handler  mDeleteFlightHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      if (msg.arg1 == 1)
      {
        Log.d(TAG, "Delete flight successful");
      }
      else
      {
        Log.d(TAG, "Delete flight failed");
      }

      loadView();
    }
  };

  /**
   * Gets the server reply to a merge request. It stops the swipe spinner and reloads whatever the
   * local database now holds, whatever the result code.
   */
  private Handler  mMergeTripHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      if (mSwipeRefreshLayout != null)
      {
        mSwipeRefreshLayout.setRefreshing(false);
      }

      if (msg.arg1 == UserDbApi.SUCCESS)
      {
        Log.d(TAG, "Merge trip successful");
      }
      else
      {
        Log.d(TAG, "Merge trip failed");
      }

      loadView();
    }
  };
  
  /**
   * The two refresh handlers share refreshHandlerCommon. Which of them updateFlights hands to
   * RefreshRunnable decides whether an offline message is shown and whether the timers restart.
   */
  private Handler refreshSilentHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      refreshHandlerCommon(msg, true);
    }
  };
  
  private Handler refreshHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      refreshHandlerCommon(msg, false);
    }
  };
  
  /**
   * Follows the same pattern as the flight delete handler, with one message per deleted trip.
   */
  private Handler  mDeleteTripHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      if (msg.arg1 == 1)
      {
        Log.d(TAG, "Delete trip successful");
      }
      else
      {
        Log.d(TAG, "Delete trip failed");
      }

      loadView();
    }
  };

  /**
   * Request codes for startActivityForResult; in onActivityResult only the sort code leads to a
   * reload.
   */
  private static final int ACTIVITY_DEFAULT = 0;
  private static final int ACTIVITY_SORT = 1;

  /**
   * Non-null only while the delete action mode is open. populateData reads it to mark every flight
   * row as being in delete mode.
   */
  ActionMode mActionModeDelete = null;
  private ActionMode.Callback mActionModeDeleteCallback = new ActionMode.Callback()
  {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
      MenuInflater inflater = mode.getMenuInflater();
      inflater.inflate(R.menu.context_menu_delete, menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      // Returning false tells the framework the menu was not changed, since its single item never
      // varies.
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
      switch (item.getItemId())
      {
        case R.id.context_menu_delete:
          // The delete works from the adapter's current checkboxes. Finishing the mode afterwards
          // runs onDestroyActionMode, which reloads the list.
          deleteSelectedFlightsAndTrips();
          // Reset the action mode since were now done deleting.
          mode.finish();
          return true;
      }
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
      // The field is cleared before populateData so the rebuilt rows come out with neither delete
      // buttons nor multi-select.
      mActionModeDelete = null;
      populateData();
    }
  };

  /**
   * Non-null while the merge action mode is open. It makes the adapter multi-select and stops
   * finished refreshes from reloading the rows.
   */
  ActionMode mActionModeMerge = null;
  private ActionMode.Callback mActionModeMergeCallback = new ActionMode.Callback()
  {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
      MenuInflater inflater = mode.getMenuInflater();
      inflater.inflate(R.menu.context_menu_merge, menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
      switch (item.getItemId())
      {
        case R.id.context_menu_merge:
          MyTripsExpandableListAdapter adapter = (MyTripsExpandableListAdapter) mTripsList.getExpandableListAdapter();
          // A merge needs exactly two checked trips because mergeSelectedTrips reads the first two
          // entries. For example, one checked trip or three checked trips get the
          // invalid-selection dialog instead.
          if (adapter == null || adapter.getSelectedTrips().size() != 2)
          {
            // Notify the user they must select two trips.
            showInvalidSelectionDialog();
          }
          else
          {
            showMergeConfirmationDialog();
          }
          return true;
      }
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
      // Cleared first so the reload rebuilds the rows without the merge checkboxes.
      mActionModeMerge = null;
      populateData();
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.mytrips, container, false);
    mCtx = (AppCompatActivity) getActivity();
    // setRetainInstance(true) keeps this object across configuration changes, so fields such as
    // mOffline and mLastRefresh survive while the view is rebuilt.
    setHasOptionsMenu(true);
    setRetainInstance(true);

    if (mCtx.getIntent() != null)
    {
      // Check to see if the activity was passed "offline" by the calling page.
      Bundle extrasIntent = mCtx.getIntent().getExtras();
      // The intent extra is read after the saved state, so the intent wins when both exist.
      // getBoolean returns false for an absent key, so a bundle without 'offline' still sets
      // false.
      if (mOffline == null)
      {
        if (savedInstanceState != null)
        {
          mOffline = savedInstanceState.getBoolean("offline");
        }
        
        if (extrasIntent != null)
        {
          mOffline = extrasIntent.getBoolean("offline");
        }
      }
    }

    // Defaults to online when neither source gave a value, so later code can unbox the field
    // without a null check.
    if (mOffline == null)
    {
      mOffline = Boolean.valueOf(false);
    }

    if (savedInstanceState != null)
    {
      String lastRefreshStr = savedInstanceState.getString(LAST_REFRESH_TIME);
      // The saved value is the millisecond string that onSaveInstanceState wrote; for example,
      // '5000' becomes new Date(5000). An empty or absent string leaves mLastRefresh unchanged.
      if (lastRefreshStr != null && !lastRefreshStr.equals(""))
      {
        long ms = Long.valueOf(lastRefreshStr).longValue();
        mLastRefresh = new Date(ms);
        Log.d(TAG, "onCreateView() - saved last refresh time: " + mLastRefresh);
      }
    }
    
    return view;
  }

  /**
   * The common reload path for onResume and the delete handlers. It clears any pending long press,
   * shows control messages, rebuilds the list asynchronously and makes sure both timers exist. It
   * does nothing once the view is gone, which covers handler messages that arrive late.
   */
  private void loadView()
  {
    Log.d(TAG, "loadView() called");
    mLongPress = false;

    if (getView() == null)
    {
      return;
    }

    Util.displayControlMessages(mCtx);
    populateData();
    
    createTimer();
  }

  //********************************************************************************************
  // createTimer()
  // Sets up the timers for automatically refreshing the flights and syncing with the server.
  // None is set up while the screen is paused: a refresh or delete that ends then waits for
  // onResume.
  //********************************************************************************************
  private void createTimer()
  {
    Log.i("MyTrips", "create timer - begin");
    // Only empty timer fields are filled, so repeated loadView calls never stack a second timer.
    // refreshHandlerCommon calls destroyTimer first when it needs a fresh schedule.
    if (!isResumed())
    {
      return;
    }
    
    if (mTimer == null)
    {
      // The refresh schedule is anchored on the last completed refresh when there is one, and
      // otherwise on the oldest flight update. Both can be null, and that null is passed to
      // Util.createRefreshTimer unchanged.
      Date timeToUse = mEarliestLastUpdate;
      if (mLastRefresh != null)
      {
        Log.d(TAG, "Creating timer using last refresh time: " + mLastRefresh);
        timeToUse = mLastRefresh;
      }
      else
      {
        Log.d(TAG, "Creating timer using earliest last update time: " + mEarliestLastUpdate);
      }
      mTimer = Util.createRefreshTimer(new TripTimerTask(), timeToUse);
    }
    
    if (mSyncTimer == null)
    {
      mSyncTimer = Util.createSyncTimer(getContext(), new MyTrips.SyncTimerTask(), TAG);
    }

    Log.i("MyTrips", "create timer- end");
  }
  
  //********************************************************************************************
  // destroyTimer()
  // Cancels timer for automatically refreshing flights.
  //********************************************************************************************
  private void destroyTimer()
  {
    // cancel stops future runs and purge removes the cancelled tasks from the queue. Nulling the
    // field lets createTimer build a new timer later.
    if (mTimer != null)
    {
      Log.i("MyTrips", "stopping timer");
      
      mTimer.cancel();
      mTimer.purge();
      mTimer = null;
    }

    if (mSyncTimer != null)
    {
      Log.i("MyTrips", "stopping sync timer");
      
      mSyncTimer.cancel();
      mSyncTimer.purge();
      mSyncTimer = null;
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Each return to the screen rebuilds the list and recreates the timers that onPause destroyed.
    loadView();
  }

  /**
   * Rebuilds the list from the local database: the queries run in doInBackground, and
   * onPostExecute swaps the resulting TripsData into mTrips and builds a new adapter. Every call
   * starts a new task, so calls in quick succession can finish out of order, and the last one to
   * finish sets the screen.
   */
  private void populateData()
  {
    Log.d(TAG, "populateData()");
    final TripsData newTrips = new TripsData();
    
    if (getView() == null)
    {
      return;
    }

    // The view is looked up and wired on every call, so a re-inflated layout still gets its
    // pull-to-refresh hook.
    this.mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe);
    if (this.mSwipeRefreshLayout != null)
    {
      this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
      {
        @Override
        public void onRefresh()
        {
          handleRefresh();
        }
      });
    }

    mTripsList = (ExpandableListView) getView().findViewById(R.id.trips);

    new AsyncTask<Void, Void, Date>()
    {
      @Override
      protected Date doInBackground(Void... voids)
      {
        Date latestUpdate = null;
        Date earliestUpdate = null;

        // The map from airport codes to city names is loaded once per reload and used below to
        // build each flight's route text.
        AirportDbHelper airportDbHelper = new AirportDbHelper(mCtx);
        airportDbHelper.open();
        Map<String, String> map = airportDbHelper.fetchAllAirportCities();
        airportDbHelper.close();

        FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
        dbHelper.open();
        Cursor trips = dbHelper.fetchAllTrips(null);

        if (trips != null)
        {
          // Read through all of the trips and the flights that make up each trip
          trips.moveToFirst();
          while (!trips.isAfterLast())
          {
            // Each trip row becomes one group map. It holds the name, a localized date without the
            // year, the raw startdate for sorting, and the row id and server id as strings.
            HashMap<String, String>  groupData = new HashMap<String, String> ();
            groupData.put("name", trips.getString(trips.getColumnIndexOrThrow("name")));
            groupData.put("date", Util.dateStringLocaleNoYear(trips.getString(trips.getColumnIndexOrThrow("date")), mCtx));
            groupData.put("startdate", trips.getString(trips.getColumnIndexOrThrow("startdate")));
            long rowId = trips.getLong(trips.getColumnIndexOrThrow("_id"));
            groupData.put("_id", Long.toString(rowId));
            groupData.put("apiid", trips.getString(trips.getColumnIndexOrThrow("apiid")));

            ArrayList<HashMap<String, String>> tripData = new ArrayList<HashMap<String, String>> ();

            // Find all of the flights that make up the current trip
            List<Map<String, String>> flights = dbHelper.fetchFlightsInTrip(rowId);

            if (flights != null)
            {
              // Place all of the flights into the data structure
              for (int index = 0; index < flights.size(); ++index)
              {
                Map<String, String> row = flights.get(index);
                // The three flag columns below become icon values for the adapter: a drawable
                // resource id written as text when the flag is on, or '0' when it is off. For
                // example, an alert value of '1' becomes the id of icon_alerts, and any other
                // value, null included, becomes '0'.
                String temp = row.get("notes");
                if (temp != null && !temp.equals(""))
                {
                  row.put("notes", Integer.toString(R.drawable.icon_notes));
                }
                else
                {
                  row.put("notes", "0");
                }
                temp = row.get("alert");
                if (temp != null && temp.equals("1"))
                {
                  row.put("alert", Integer.toString(R.drawable.icon_alerts));
                }
                else
                {
                  row.put("alert", "0");
                }
                temp = row.get("calendar");
                if (temp != null && temp.equals("1"))
                {
                  row.put("calendar", Integer.toString(R.drawable.icon_calendar));
                }
                else
                {
                  row.put("calendar", "0");
                }

                temp = row.get("departcompare");
                try
                {
                  // The display date comes from departcompare, shown as an abbreviated month and
                  // day. If parsing fails, the row keeps whatever 'date' value the database
                  // supplied.
                  Date date = Flight.DATECOMPAREFORMAT.parse(temp);
                  row.put("date", DateUtils.formatDateTime(mCtx, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
                } catch(ParseException e)
                {
                  e.printStackTrace();
                }

                // The status text maps to a color code. Codes 0, 1 and 2 pick the green, red and
                // gray icons, and any other code leaves the row without an 'icon' key.
                int color = Util.getColorFromStatus(row.get("status"));
                switch (color)
                {
                  case 0:
                    row.put("icon", Integer.toString(R.drawable.icon_green));
                  break;
                  case 1:
                    row.put("icon", Integer.toString(R.drawable.icon_red));
                  break;
                  case 2:
                    row.put("icon", Integer.toString(R.drawable.icon_gray));
                  break;
                }

                // Every row records whether delete mode is open, because the adapter binds this
                // value to the delete button column.
                if (mActionModeDelete != null)
                {
                  row.put("deletemode", "true");
                }
                else
                {
                  row.put("deletemode", "false");
                }

                // The departure and arrival codes are replaced by city names from the airport map
                // and joined into the 'route' text that the list and the delete menu show.
                temp = row.get("depart");
                if (temp != null && !temp.equals(""))
                {
                  temp = map.get(temp);
                }
                String tempdest = row.get("arrive");
                if (tempdest != null && !tempdest.equals(""))
                {
                  tempdest = map.get(tempdest);
                }
                temp += " to " + tempdest;
                row.put("route", temp);

                try
                {
                  // 'updated' is overwritten with display text, so the raw string saved in
                  // tempdate is parsed again below rather than the formatted value.
                  String tempdate = row.get("updated");
                  row.put("updated", Util.formatUpdatedTime(Flight.DATECOMPAREFORMAT.parse(tempdate), mCtx));

                  // Track the most recent update time for display and the earliest
                  // one for the refresh timer.
                  Date updatedDate = Flight.DATECOMPAREFORMAT.parse(tempdate);
                  // latestUpdate feeds the updated label, and earliestUpdate becomes
                  // mEarliestLastUpdate for the refresh timer. A row whose time fails to parse
                  // counts toward neither.
                  if (latestUpdate == null || updatedDate.after(latestUpdate))
                  {
                    latestUpdate = updatedDate;
                  }

                  Log.d("MyTrips", "last update time for: " + row.get("airline") + ":" + row.get("flightnumber") + " is " + updatedDate);
                  if (earliestUpdate == null || updatedDate.before(earliestUpdate))
                  {
                    earliestUpdate = updatedDate;
                  }
                } catch(ParseException e)
                {
                  e.printStackTrace();
                }

                try
                {
                  row.put("departcompareutc", row.get("departcompareutc"));
                } catch(Exception e)
                {
                  e.printStackTrace();
                }

                // TripsData and the adapter work with HashMap, so fetchFlightsInTrip must return
                // HashMap rows or this cast throws.
                tripData.add((HashMap<String, String>) row);
              }
            }
            // add also numbers the group and its children, and records the trip's earliest
            // departure for the chronological sort.
            newTrips.add(groupData, tripData);

            trips.moveToNext();
          }
          trips.close();
        }

        Log.d("MyTrips", "setting earliest last update time: " + earliestUpdate);
        // Written on the background thread; createTimer reads it later on the UI thread.
        mEarliestLastUpdate = earliestUpdate;
        dbHelper.close();

        Util.FVPreferences  prefs = Util.readPreferences(mCtx);
        // Sorting happens off the UI thread, before the list is published, using the saved sort
        // flags as decoded in TripsData.sort.
        newTrips.sort(prefs.mSortTrips);

        // Return the last updated time for use by the post execute call.
        return latestUpdate;
      }

      @Override
      protected void onPostExecute(Date latestUpdate)
      {
        // A result that arrives after the view is gone is dropped, and mTrips keeps its previous
        // contents.
        if (getView() == null)
        {
          return;
        }
        mTrips = newTrips;
        View noTripsView = getView().findViewById(R.id.notrips);
        // Invalidating the options menu makes onCreateOptionsMenu run again, so the edit item
        // follows whether the new data has any trips.
        mCtx.invalidateOptionsMenu();
        // Initialize and set the adapter.
        if (mTrips.size() > 0)
        {
          // Each key in a from array is bound to the view id at the same index in the matching to
          // array, so the pairs must stay aligned. For example, child key 'route' at index 5 fills
          // R.id.route at index 5.
          String[] groupfrom = {"groupnum", "childnum", "name", "date"};
          int[] groupto = {R.id.groupnum, R.id.childnum, com.facebook.R.id.text, R.id.date};
          String[] childfrom = {"groupnum", "childnum", "notes", "alert", "calendar", "route", "airline", "flightnumber", "date", "status", "icon", "deletemode"};
          int[] childto = {R.id.groupnum, R.id.childnum, R.id.notesicon, R.id.alerticon, R.id.calendaricon, R.id.route, R.id.airline, R.id.flightnumber, R.id.date, R.id.status, com.facebook.R.id.icon, R.id.deletebutton};

          boolean deletemode = (mActionModeDelete != null);
          // Delete mode alone turns on the delete buttons, while either action mode turns on the
          // multi-select checkboxes.
          boolean multiselect = (mActionModeDelete != null || mActionModeMerge != null);
          mAdapter = new MyTripsExpandableListAdapter(mCtx, mTrips.getGroups(), R.layout.mytrips_header_row, groupfrom, groupto, mTrips.getChildren(), R.layout.mytrips_flight_row, childfrom, childto, MyTrips.this, deletemode, multiselect);
          mTripsList.setAdapter(mAdapter);

          // All groups start expanded, and the collapse listener below keeps them that way.
          for (int index = 0; index < mTrips.size(); ++index)
          {
            try
            {
              mTripsList.expandGroup(index);
            }
            catch(Exception e)
            {
              e.printStackTrace();
            }
          }

          // A tap on a group header makes the list collapse that group. This listener expands it
          // again at once and, outside the action modes, opens the trip in SingleTrip, so a header
          // tap acts as 'open trip'.
          mTripsList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
          {
            @Override
            public void onGroupCollapse(int groupPosition)
            {
              mTripsList.expandGroup(groupPosition);
              if (mActionModeDelete == null && mActionModeMerge == null)
              {
                try
                {
                  Intent singleTrip = new Intent(mCtx, SingleTrip.class);
                  singleTrip.putExtra("offline", mOffline);

                  HashMap<String, String> groupData = mTrips.getGroup(groupPosition);
                  long rowId = Long.parseLong(groupData.get("_id"));
                  singleTrip.putExtra("_id", rowId);

                  startActivityForResult(singleTrip, ACTIVITY_DEFAULT);
                }
                catch(Exception e)
                {
                  e.printStackTrace();
                }
              }
            }
          });
          
          // Returning false lets the list carry on with its default toggle, and that toggle is
          // what fires the collapse listener above. After a long press, the context menu is shown
          // first.
          mTripsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
          {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
              if (mLongPress)
              {
                mLongPress = false;
                v.showContextMenu();
              }
              mLongPress = false;
              return false;
            }
          });
          
          // Always returns true, so the list does no default handling of child taps. In an action
          // mode a tap does nothing here. Otherwise it opens SingleFlight with the flight's row
          // id, or shows the context menu when a long press came just before.
          mTripsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
          {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
              if (mActionModeDelete == null && mActionModeMerge == null)
              {
                if (mLongPress)
                {
                  mLongPress = false;
                  v.showContextMenu();
                }
                else
                {
                  try
                  {
                    Intent singleFlight = new Intent(mCtx, SingleFlight.class);
                    singleFlight.putExtra("offline", mOffline);
                    singleFlight.putExtra("calling_page", SingleFlight.PAGE_TOP);

                    HashMap<String, String> childData = mTrips.getChild(groupPosition).get(childPosition);
                    long rowId = Long.parseLong(childData.get("_id"));
                    singleFlight.putExtra("_id", rowId);

                    startActivityForResult(singleFlight, ACTIVITY_DEFAULT);
                  }
                  catch(Exception e)
                  {
                    e.printStackTrace();
                  }
                }
              }
              mLongPress = false;
              return true;
            }
          });
          
          // Only marks the long press and returns false, leaving the event unconsumed so the
          // list's own long-press handling still runs.
          mTripsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
          {
            @Override
            public boolean onItemLongClick(AdapterView<?> parentView, View selectedView, int position, long id)
            {
              mLongPress = true;
              return false;
            }
          });
          
          mTripsList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
          {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
              // Each menu takes its position from the menu info of the row pressed. A menu that is
              // dismissed without a choice leaves a position behind, which is not reused.
              if (menuInfo != null)
              {
                ExpandableListView.ExpandableListContextMenuInfo expandinfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
                long packedPosition = expandinfo.packedPosition;
                mGroupToDelete = ExpandableListView.getPackedPositionGroup(packedPosition);
                mChildToDelete = ExpandableListView.getPackedPositionChild(packedPosition);
              }

              // A group with no child offers deleting the whole trip, named in the menu text. A
              // child offers deleting that flight, named by its route text. Each menu add is
              // wrapped separately, so a failed lookup still leaves Cancel in the menu.
              if (mGroupToDelete != -1)
              {
                if (mChildToDelete == -1)
                {
                  StringBuilder  menuText = new StringBuilder(getString(R.string.delete_trip));
                  try
                  {
                    menuText.append(" \"").append(mTrips.getGroup(mGroupToDelete).get("name")).append("\"");
                    menu.add(0, DELETE_ID, 0, menuText.toString());
                  }
                  catch(Exception e)
                  {
                    e.printStackTrace();
                  }

                  try
                  {
                    menu.add(0, CANCEL_ID, 1, R.string.cancel);
                  }
                  catch(Exception e)
                  {
                    e.printStackTrace();
                  }
                }
                else
                {
                  StringBuilder  menuText = new StringBuilder(getString(R.string.delete_flight));
                  try
                  {
                    menuText.append(" \"").append(mTrips.getChild(mGroupToDelete).get(mChildToDelete).get("route")).append("\"");
                    menu.add(0, DELETE_ID, 0, menuText.toString());
                  }
                  catch (Exception e)
                  {
                    e.printStackTrace();
                  }
                  try
                  {
                    menu.add(0, CANCEL_ID, 1, R.string.cancel);
                  }
                  catch (Exception e)
                  {
                    e.printStackTrace();
                  }
                }
              }
            }
          });

          // With trips present, the list and the updated-time labels are shown, and the updating
          // indicator that handleRefresh showed is hidden again.
          mTripsList.setVisibility(View.VISIBLE);
          noTripsView.setVisibility(View.GONE);

          mUpdatingText = (TextView) getView().findViewById(R.id.updating);
          mUpdatingText.setVisibility(View.GONE);
          mUpdatedLabelText = (TextView) getView().findViewById(R.id.updatedlabel);
          mUpdatedLabelText.setVisibility(View.VISIBLE);
          mUpdatedText = (TextView) getView().findViewById(R.id.lastupdated);
          mUpdatedText.setVisibility(View.VISIBLE);
          if (latestUpdate != null && !latestUpdate.equals(""))
          {
            // In offline mode the label shows the offline text in red; otherwise it shows the
            // updated text in white.
            if (mOffline)
            {
              mUpdatedLabelText.setText(getString(R.string.offline_colon));
              mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
            }
            else
            {
              mUpdatedLabelText.setText(getString(R.string.updated_colon));
              mUpdatedLabelText.setTextColor(getResources().getColor(android.R.color.white));
            }
            mUpdatedText.setText(Util.formatUpdatedBottomTime(latestUpdate, mCtx));
          }
          else
          {
            mUpdatedLabelText.setText("");
            mUpdatedText.setText("");
          }
        }
        else
        {
          // With no trips, the empty view with its forwarding instructions is shown, its links are
          // made clickable and a fixed range of the text is colored. The span offsets index into
          // the translated string, so that string must reach the end offset or setSpan throws.
          mTripsList.setVisibility(View.GONE);
          noTripsView.setVisibility(View.VISIBLE);
          TextView forwardText = (TextView) noTripsView.findViewById(R.id.forwarditinerary);
          String str = getString(R.string.forwarditinerary);
          Spannable spanText = Spannable.Factory.getInstance().newSpannable(str);
          spanText.setSpan(new ForegroundColorSpan(mCtx.getResources().getColor(R.color.tablet_orange))
          {
          }, 33, 53, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          forwardText.setText(spanText);
          forwardText.setMovementMethod(LinkMovementMethod.getInstance());
          TextView updatedLabelText = (TextView) getView().findViewById(R.id.updatedlabel);
          updatedLabelText.setVisibility(View.GONE);
          TextView updatedText = (TextView) getView().findViewById(R.id.lastupdated);
          updatedText.setVisibility(View.GONE);
        }
        super.onPostExecute(latestUpdate);
      }
    }.execute();
  }

  // This is called when one of the context menu options is clicked.
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Any context item clears the long-press flag, so the next plain tap opens its item normally.
    mLongPress = false;
    switch (item.getItemId())
    {
      case DELETE_ID:
        // Capture the group and child to delete before the member variables are reset.
        int groupToDelete = mGroupToDelete;
        int childToDelete = mChildToDelete;
        
        // Positions are resolved through the adapter now on the list, which is the same data the
        // menu text was built from.
        final ExpandableListAdapter adapter = mTripsList.getExpandableListAdapter();
        HashMap<String, String> group = (HashMap<String, String>) adapter.getGroup(groupToDelete);
        String idString = group.get("_id");
        long rowId = Long.valueOf(idString).longValue();
        if (childToDelete != -1)
        {
          Cursor flightData = null;
          UtilFlight  flight = null;
          
          // Delete flight
          HashMap<String, String> child = (HashMap<String, String>) adapter.getChild(groupToDelete, childToDelete);
          idString = child.get("_id");
          rowId = Long.valueOf(idString).longValue();
          
          FlightViewDbHelper dbHelper = null;
          try
          {
            dbHelper = new FlightViewDbHelper(mCtx);
            dbHelper.open();
            // The flight row is read into a UtilFlight before it is deleted, because the alert
            // shutdown below needs its airline and flight number after the row is gone.
            flightData = dbHelper.fetchFlight(rowId);
            flight = new UtilFlight(flightData);
            flightData.close();
            dbHelper.deleteFlight(rowId, mDeleteFlightHandler);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          // The helper is closed whether or not the fetch or the delete threw.
          if (dbHelper != null)
          {
            dbHelper.close();
          }
          

          // The alert is turned off only on devices where Util.isFcmCapable holds. A flight that
          // could not be read is logged and skipped.
          if (Util.isFcmCapable(mCtx))
          {
            if (flight != null)
            {
              Log.d("MyTrips", "context menu delete flight - disable c2dm alert for acid=" + flight.mAirline + flight.mFlightNumber);
              FnasRegistrar.disableAlert(mCtx, flight); 
            }
            else
            {
              Log.d(TAG, "flight lookup failed, not able to disable C2DM alert");
            }
          }
        }
        else
        {
          // Delete trip (all flights in trip)
          FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
          dbHelper.open();
          dbHelper.deleteTrip(rowId, mDeleteTripHandler);
          dbHelper.close();
        }
        // The list reloads straight away, and the delete handler reloads it again when the delete
        // reports back.
        populateData();
      break;
      case CANCEL_ID:
        // do nothing
      break;
    }

    // Both positions return to -1 after every selection, Cancel included.
    mGroupToDelete = -1;
    mChildToDelete = -1;

    return super.onContextItemSelected(item);
  }
  
  /**
   * Runs on a plain Thread that updateFlights starts. Queries and infos are paired by index, so
   * mInfoList needs at least as many entries as mQueries. When it finishes it sends one message:
   * what 1 with the offline text as obj, or an empty what 0.
   */
  public static class RefreshRunnable implements Runnable
  {
    // The message handler to send update messages to
    private Handler  mHandler = null;
    // The context used for the flight queries
    private Context  mContext = null;
    // The list of query strings to refresh
    private List<String>  mQueries = null;
    // Information needed to pass into the query for that flight
    private List<FlightQueryInfo>  mInfoList = null;
    
    private static final String TAG = MyTrips.TAG + "." + RefreshRunnable.class.getSimpleName();
    
    //********************************************************************************************
    // RefreshRunnable()::Constructor
    //********************************************************************************************
    public RefreshRunnable(Context ctx, List<String> queries, Handler handler, List<FlightQueryInfo> infolist)
    {
      mContext = ctx;
      mQueries = queries;
      mHandler = handler;
      mInfoList = infolist;
    }
    
    //********************************************************************************************
    // run()
    //********************************************************************************************
    @Override
    public void run()
    {
      if (mQueries != null)
      {
        String message = null;
        
        // Loop through all of the flights to query for
        for (int index = 0; index < mQueries.size(); ++index)
        {
          String query = mQueries.get(index);
          FlightQueryInfo info = mInfoList.get(index);
          // Each FlightQuery is built and its outcome read at once, one flight after another, so
          // the thread's run time grows with the number of flights.
          FlightQuery results = new FlightQuery(mContext, query, null, info);
          if (results.getSuccess())
          {
            Log.d(TAG, "run() - successfully refreshed flight: " + results.getIdentifierFromUrl(query));
          }
          else
          {
            Log.d(TAG, "run() - failed to refresh flight: " + results.getIdentifierFromUrl(query));            
          }
          // One offline result sets the message, and a later success never clears it. A single
          // offline query among many therefore still produces the warning.
          if (results.getOffline())
          {
            // Let the user know the flight data may be outdated since they're offline.
            message = "No Internet access. Flight information may be outdated.";
          }
        }

        // If there is a message to send, then do so now.
        if (message != null)
        {
          // Nothing is sent when mQueries is null. updateFlights always passes a list, and an
          // empty list still ends with the what 0 message.
          Message msg = Message.obtain(mHandler, 1, message);
          mHandler.sendMessage(msg);
        }
        else
        {
          // else, send a blank notice to finish the trip refresh.
          mHandler.sendEmptyMessage(0);
        }
      }
    }
  }
  
  //**********************************************************************************************
  // TimerTask::TripTimerTask 
  // Implements the TimerTask, which handles automatically refreshing the flights. 
  //**********************************************************************************************
  private class TripTimerTask extends TimerTask
  {
    //********************************************************************************************
    // run() 
    //********************************************************************************************
    @Override
    public void run()
    {
      // Runs on the Timer's own thread, so it only posts to mTimerHandler, which starts the
      // refresh on the handler's thread.
      Log.i("MyTrips", "refreshing via timer");
      mTimerHandler.sendEmptyMessage(0);
    }
  }

  //**********************************************************************************************
  // TimerTask::SyncTimerTask 
  // Implements the TimerTask, which handles automatically syncing with the server. 
  //**********************************************************************************************
  private class SyncTimerTask extends TimerTask
  {
    //********************************************************************************************
    // run() 
    //********************************************************************************************
    @Override
    public void run()
    {
      Log.d("MyTrips", "SYNC: syncing via timer");
      
      // A new SyncManager is made on every tick and given mSyncTimerHandler, whose completion
      // message schedules the next sync.
      new SyncManager(mCtx, false, mSyncTimerHandler);
    }
  }

  /**
   * silent is true for timer refreshes, which show no spinner and use the silent handler.
   * false is a user refresh, which shows the spinner and uses the handler that reports offline
   * state and restarts the timers.
   */
  private void updateFlights(boolean silent)
  {
    // Reads each flight's stored query into one list, and its server id, row id, arrival time and
    // status into a parallel list. It then hands both lists to a RefreshRunnable on a new thread.
    // All database reads happen on the calling thread before that thread starts.
    Log.d(TAG, "updateFlights() - begin");
    List<String>  queries = new ArrayList<String> ();
    List<FlightQueryInfo>  infoList = new ArrayList<FlightQueryInfo> ();
    FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
    dbHelper.open();

    Cursor flights = dbHelper.fetchAllFlights();
    
    // Loop through all of the current flights
    if (flights != null)
    {
      queries = new ArrayList<String> ();
      flights.moveToFirst();
      while (!flights.isAfterLast())
      {
        // Util.getQuery turns the stored query column into the string that FlightQuery receives.
        // The info object created below carries the row data that goes with that query.
        String query = flights.getString(flights.getColumnIndexOrThrow("query"));
        queries.add(Util.getQuery(mCtx, query));

        // Grab the relevant variables that will be passed into the
        // executing thread and stored in the FlightQuery object.
        String apiid = flights.getString(flights.getColumnIndex("apiid"));
        long rowid = flights.getLong(flights.getColumnIndexOrThrow("_id"));
        String arriveCompareUtc = flights.getString(flights.getColumnIndexOrThrow("arrivecompareutc"));
        String status = flights.getString(flights.getColumnIndexOrThrow("status"));
        
        FlightQueryInfo info = new FlightQueryInfo(apiid, rowid, arriveCompareUtc, status);
        infoList.add(info);
        
        flights.moveToNext();
      }
      flights.close();
    }
    dbHelper.close();
    
    Log.d(TAG, "updateFlights() - there are " + queries.size() + " to refresh");
    
    // The spinner is shown only for user refreshes, and not while the activity is finishing.
    if (!silent && !mCtx.isFinishing())
    {
      if (this.mSwipeRefreshLayout != null)
      {
        this.mSwipeRefreshLayout.setRefreshing(true);
      }
    }
    
    Handler refreshHandlerToUse = refreshSilentHandler;
    if (!silent)
    {
      refreshHandlerToUse = refreshHandler;
    }
    
    RefreshRunnable  refreshRunnable = new MyTrips.RefreshRunnable(mCtx, queries, refreshHandlerToUse, infoList);
    Thread  thread = new Thread(refreshRunnable);
    thread.start();
    Log.d(TAG, "updateFlights() - end");
  }

  //********************************************************************************************
  // refreshHandlerCommon()
  // This is called after the flights have been refreshed.
  // The handler receives a message from the RefreshRunnable.
  //********************************************************************************************
  private void refreshHandlerCommon(Message msg, boolean silent)
  {
    if (mSwipeRefreshLayout != null)
    {
      mSwipeRefreshLayout.setRefreshing(false);
    }

    // If there is a message to display, and manual refresh invoked
    // THEN display a modal dialog.
    if (msg.what == 1 && !silent)
    {
      String message = (String) msg.obj;
      if (message != null && !message.equals(""))
      {
        Intent modalDialog = new Intent(mCtx, ModalDialog.class);
        modalDialog.putExtra("message", message);
        modalDialog.putExtra("button", "OK");
        if (isAdded())
        {
          startActivity(modalDialog);
        }
      }
    }
    
    // Record when this refresh completed.
    mLastRefresh = new Date();
    Log.d(TAG, "refreshHandlerCommon() - setting new last refresh time: " + mLastRefresh);

    if (!silent)
    {
      // Reset the timer since were timing it off the completion of the refresh.
      destroyTimer();
      createTimer();
    }
    
    // The list reloads whether or not the queries succeeded. While trips are being chosen for a
    // delete or merge, a reload would drop the choice, so it waits for onDestroyActionMode.
    if (mActionModeDelete == null && mActionModeMerge == null)
    {
      populateData();
    }
  }
  
  //********************************************************************************************
  // deleteSelectedFlightsAndTrips()
  // Handler to delete flights and trips that have been checked.
  //********************************************************************************************
  protected void deleteSelectedFlightsAndTrips()
  {
    // Individually checked flights are deleted before checked trips. Each delete posts to its
    // handler, which reloads the list for every message. A failure on one flight is logged, and
    // the loop moves on to the next.
    MyTripsExpandableListAdapter adapter = (MyTripsExpandableListAdapter) mTripsList.getExpandableListAdapter();
    FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);

    // Delete flights first
    dbHelper.open();
    List<String> checkedFlights = adapter.getSelectedFlights();
    Log.d(TAG, "attempting deletion of " + checkedFlights.size() + " flights.");
    for (String flightId : checkedFlights)
    {
      UtilFlight flight = null;
      try
      {
        long rowId = Long.valueOf(flightId).longValue();
        // The row is read into a UtilFlight before the delete, so its details are still available
        // afterwards to turn off the flight's alert.
        Cursor flightData = dbHelper.fetchFlight(rowId);
        flight = new UtilFlight(flightData);
        flightData.close();
        dbHelper.deleteFlight(rowId, mDeleteFlightHandler);
        Log.d(TAG, "flight deleted: " + flight.mAirline+flight.mFlightNumber);

        if (Util.isFcmCapable(mCtx))
        {
          Log.d("MyTrips", "delete flight - disable c2dm alert for acid=" + flight.mAirline + flight.mFlightNumber);
          FnasRegistrar.disableAlert(mCtx, flight);
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
        if (flight != null)
        {
          Log.e(TAG, "Error deleting flight: " + flight.mAirline + flight.mFlightNumber, e);
        }
        else
        {
          Log.e(TAG, "Error deleting null flight");
        }
      }
    }

    // Delete flights before trips
    List<Map<String, String>> checkedTrips = adapter.getSelectedTrips();
    Log.d(TAG, "attempting deletion of " + checkedTrips.size() + " trips.");
    for (Map<String, String> trip : checkedTrips)
    {
      String tripId = trip.get("_id");
      try
      {
        // Trip ids come from the group map's '_id' string, and a bad value fails only that trip.
        long rowId = Long.valueOf(tripId).longValue();
        dbHelper.deleteTrip(rowId, mDeleteTripHandler);
      }
      catch(Exception e)
      {
        Log.e(TAG, "Error deleting trip", e);
      }
    }

    dbHelper.close();
  }  
  
  @Override
  public void onPause()
  {
    // The timers stop first, so no tick fires into a paused screen.
    destroyTimer();
    
    if (mSwipeRefreshLayout != null)
    {
      mSwipeRefreshLayout.setRefreshing(false);
    }

    // Finish any active action modes.
    if (mActionModeDelete != null)
    {
      // Finishing an action mode runs its onDestroyActionMode, which clears the field and reloads
      // the list.
      mActionModeDelete.finish();
    }
    if (mActionModeMerge != null)
    {
      mActionModeMerge.finish();
    }

    // cleanup detaches the list listeners; on resume, populateData attaches them again.
    cleanup();
    super.onPause();
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Persist the offline value so that it doesn't keep getting reset via the getIntent() code above.
    if (mOffline != null)
    {
      outState.putBoolean("offline", mOffline.booleanValue());
    }
    
    if (mLastRefresh != null)
    {
      Log.d(TAG, "onSaveInstanceState() - saving last refresh time: " + mLastRefresh);
      // Stored as milliseconds in a string, the form that onCreateView parses back.
      outState.putString(LAST_REFRESH_TIME, String.valueOf(mLastRefresh.getTime()));      
    }
  }

  @Override
  public void onDestroy()
  {
    // Stop anything that shouldn't run in the background anyway
    cleanup();

    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    // Stop anything that shouldn't run in the background anyway
    if (this.mSwipeRefreshLayout != null)
    {
      this.mSwipeRefreshLayout.setRefreshing(false);
    }
    cleanup();

    // Stops the spinner and detaches the listeners, then rebuilds through onResume so the list is
    // bound again for the new configuration.
    onResume();
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onTripOrFlightChecked()
  {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);

    // An offline flag returned by a child screen replaces this screen's value and is passed on as
    // the hosting activity's own result.
    if (intent != null && intent.hasExtra("offline"))
    {
      mOffline = intent.getBooleanExtra("offline", false);
      Intent resultIntent = new Intent();
      resultIntent.putExtra("offline", mOffline);
      this.mCtx.setResult(Activity.RESULT_OK, resultIntent);
    }

    switch (requestCode)
    {
      case ACTIVITY_DEFAULT:
      break;
      // Only a successful sort result reloads the list; other results and request codes do nothing
      // more.
      case ACTIVITY_SORT:
        switch (resultCode)
        {
          case Activity.RESULT_OK:
            populateData();
          break;
          case Activity.RESULT_CANCELED:
          default:
          break;
        }
      break;
    }
  }

  /**
   * Removes the child click, collapse, group click and context menu listeners from the list. It
   * does nothing when the view is already gone.
   */
  private void cleanup()
  {
    if (getView() == null)
    {
      return;
    }
    if (mTripsList != null)
    {
      mTripsList.setOnChildClickListener(null);
      mTripsList.setOnGroupCollapseListener(null);
      mTripsList.setOnGroupClickListener(null);
      mTripsList.setOnCreateContextMenuListener(null);
    }
    super.onDestroy();
  }
  
  /*
   * Retrieve the DFP targeting parameters appropriate for this fragment.
   */
  public Map<String, String> getDfpTargetingParameters()
  {
    // A new map on each call, holding only the page id for this screen.
    Map<String, String> map = new HashMap<String, String>();
    map.put("pageid", "MT");
    
    Log.d(TAG, "DFP = " + map.toString());
    
    return map;
  }

  private Menu mMenu = null;
  private SubMenu mSubMenu = null;

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // Before Honeycomb the items go into a single overflow submenu, shown as an always-visible
    // icon; later versions inflate one menu resource per item. In both cases edit appears only
    // when there is at least one trip, and merge only when the user is logged in.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    {
      this.mMenu = menu;
      this.mSubMenu = menu.addSubMenu("");
      if (mTrips != null && mTrips.size() > 0)
      {
        int groupId = 0;
        inflater.inflate(R.menu.edit_trip, this.mMenu);
        mSubMenu.add(groupId, R.id.menu_edit_trip, 100/*order*/, "Edit Trip");
      }
      mSubMenu.add(0, R.id.menu_add_trip, 101, "Add Trip");
      mSubMenu.add(0, R.id.menu_sort, 102, "Sort");
      mSubMenu.add(0, R.id.menu_refresh, 103, "Refresh").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      if (Util.loggedIn(mCtx))
      {
        mSubMenu.add(0, R.id.menu_merge_trips, 104, "Merge Trips");
      }

      MenuItem item = mSubMenu.getItem();
      item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

      super.onCreateOptionsMenu(menu, inflater);
    }
    else
    {
      if (mTrips != null && mTrips.size() > 0)
      {
        inflater.inflate(R.menu.edit_trip, menu);
      }
      inflater.inflate(R.menu.add_trip, menu);
      inflater.inflate(R.menu.sort, menu);
      inflater.inflate(R.menu.refresh, menu);
      if (Util.loggedIn(mCtx))
      {
        inflater.inflate(R.menu.merge_trips, menu);
      }

      super.onCreateOptionsMenu(menu, inflater);
      ActionBarHelper.showActionBarTitle(this, false);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean consumed = true;

    switch (item.getItemId())
    {
      case R.id.menu_edit_trip:
        // startSupportActionMode() calls back to onCreateActionMode where the actual
        // actions supported get defined.
        Log.d("DebugTrips", "Edit Trips Tap");
        // Starting the mode sets the field before populateData runs, so the reload builds the rows
        // in delete mode.
        mActionModeDelete = mCtx.startSupportActionMode(mActionModeDeleteCallback);
        populateData();
        break;
      case R.id.menu_merge_trips:
        // startSupportActionMode() calls back to onCreateActionMode where the actual
        // actions supported get defined.
        mActionModeMerge = mCtx.startSupportActionMode(mActionModeMergeCallback);
        populateData();
        break;
      case R.id.menu_add_trip:
        handleAddTrip();
        break;
      case R.id.menu_sort:
        showSortDialog();
        break;
      case R.id.menu_refresh:
        // Handle refresh.
        handleRefresh();
        break;
      default:
        consumed = false;
        break;
    }

    // Items not handled above are passed to the superclass.
    if (!consumed)
    {
      consumed = super.onOptionsItemSelected(item);
    }

    return consumed;
  }

  protected void handleAddTrip()
  {
    FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
    dbHelper.open();
    // The database proposes a name for the new trip, and SingleTrip opens with that name and the
    // tab extra set to 1.
    String str = dbHelper.fetchNewTripName();
    dbHelper.close();

    Intent singleTrip = new Intent(mCtx, SingleTrip.class);
    singleTrip.putExtra("offline", mOffline);
    singleTrip.putExtra("name", str);
    singleTrip.putExtra("tab", 1);
    startActivityForResult(singleTrip, ACTIVITY_DEFAULT);
  }

  /**
   * Shows the updating indicator and hides the timestamp labels until the next reload redraws
   * them, then starts a non-silent refresh.
   */
  protected void handleRefresh()
  {
    if (mUpdatingText != null)
    {
      mUpdatingText.setVisibility(View.VISIBLE);
    }
    if (mUpdatedLabelText != null)
    {
      mUpdatedLabelText.setVisibility(View.GONE);
    }
    if (mUpdatedText != null)
    {
      mUpdatedText.setVisibility(View.GONE);
    }
    updateFlights(false);
  }

  /**
   * Sends the server ids of the first two selected trips and the new name to UserDbApi, and the
   * reply goes to mMergeTripHandler, which reloads the list. It expects at least two selected
   * trips, which the merge action checks before any dialog opens. It returns false only when the
   * list has no adapter.
   */
  protected boolean mergeSelectedTrips(String mergeName)
  {
    MyTripsExpandableListAdapter adapter = (MyTripsExpandableListAdapter) mTripsList.getExpandableListAdapter();
    boolean validData = true;

    if (adapter != null)
    {
      Bundle bundle = new Bundle();

      String tripId = adapter.getSelectedTrips().get(0).get("apiid");
      bundle.putString("TripId1", tripId);
      tripId = adapter.getSelectedTrips().get(1).get("apiid");
      bundle.putString("TripId2", tripId);
      bundle.putString("TripName", mergeName);

      new UserDbApi(mCtx, mMergeTripHandler, UserDbApi.USERDB_MERGETRIPS, bundle);
    }
    else
    {
      validData = false;
    }

    return validData;
  }

  protected void showInvalidSelectionDialog()
  {
    MergeInvalidSelectionDialogFragment dialog = new MergeInvalidSelectionDialogFragment();
    dialog.show(getFragmentManager(), "trips_merge_invalid");
  }

  protected void showMergeConfirmationDialog()
  {
    MergeConfirmationDialogFragment dialog = new MergeConfirmationDialogFragment();
    dialog.setArguments(this);
    dialog.show(getFragmentManager(), "trips_merge_confirm");
  }

  @Override
  public void onMergeConfirmationDialogPositiveClick()
  {
    // A confirmed merge moves on to naming the merged trip, and the name dialog's positive click
    // then performs the merge.
    showMergedTitleDialog();
  }

  protected void showMergedTitleDialog()
  {
    MergedTripNameDialogFragment dialog = new MergedTripNameDialogFragment();
    dialog.setArguments(this);
    dialog.show(getFragmentManager(), "trips_merge_name");
  }

  @Override
  public void onMergedTripNameDialogPositiveClick(String mergeName)
  {
    // Note that this reloads the view after the merge is completed
    mergeSelectedTrips(mergeName);

    // Reset the action mode since were now done merging.
    mActionModeMerge.finish();
  }

  @Override
  public void onMergedTripNameDialogNegativeClick()
  {
    // Do nothing when they cancel
  }

  protected void showSortDialog()
  {
    TripsSortDialogFragment dialog = new TripsSortDialogFragment();
    dialog.setArguments(this);
    dialog.show(getFragmentManager(), "trips_sort");
  }

  @Override
  public void onTripsSortDialogPositiveClick(View view)
  {
    // The chosen radio buttons are saved to preferences first, and populateData reads them back to
    // sort.
    setSelectedSort(view);
    populateData();
  }

  protected void setSelectedSort(View view)
  {
    Util.FVPreferences prefs = Util.readPreferences(mCtx);
    Integer sortFlags = prefs.mSortTrips;

    // Sort field: chronological (1) or alphabetical (0), keeping the current direction bit
    RadioButton rbChrono = (RadioButton) view.findViewById(R.id.radio_sortchrono);
    int sortField = rbChrono.isChecked() ? 1 : 0;
    sortFlags = (sortFlags & 0x80000000) | sortField;

    // Sort direction: descending sets the high bit, keeping the field bits
    RadioButton rbDescend = (RadioButton) view.findViewById(R.id.radio_sortdesc);
    int sortDirection = rbDescend.isChecked() ? Integer.MIN_VALUE : 0;
    // For example, saved flags of 0 (name, ascending) with date and descending checked become 1
    // after the field step and 0x80000001 after the direction step.
    sortFlags = (sortFlags & 0x7fffffff) | sortDirection;

    prefs.mSortTrips =  sortFlags;

    Util.writePreferences(mCtx, prefs);
  }

  @Override
  public String getAnalyticsScreenName()
  {
    return getString(R.string.screen_mytrips_main);
  }
  
  @Override
  public HitInfo getAnalyticsHitInfo()
  {
    return null;
  }
  
  //**********************************************************************************************
  // TripsData
  // Data structure to hold and access the group and child data associated with
  // the different trips.
  //**********************************************************************************************
  private class TripsData
  {
    /**
     * Null until the first add, which is why size() reports 0 and getGroups and getChildren return
     * null for an empty set.
     */
    ArrayList<TripData>    mTripData = null;
    
    //********************************************************************************************
    private class TripData
    {
      public HashMap<String, String>  mGroupData = null;
      public ArrayList<HashMap<String, String>>  mChildData = null;
    }
    
    //********************************************************************************************
    // add()
    // Adds a trip to the list of trips.
    //********************************************************************************************
    public boolean add(HashMap<String, String> groupData, ArrayList<HashMap<String, String>> childData)
    {
      if (mTripData == null)
      {
        mTripData = new ArrayList<TripData> ();
      }
      
      Date earliestDepartDate = null;
      
      // groupnum is the insertion index, and each child gets its own index within the trip. sort()
      // reorders the list later without renumbering, so these numbers follow the database order.
      int groupIndex = mTripData.size();
      groupData.put("groupnum", Integer.toString(groupIndex));
      groupData.put("childnum", "-1");
      
      if (childData != null)
      {
        // Go through all of the trip's flights and calculate the earliest depart date
        for (int childIndex = 0; childIndex < childData.size(); ++childIndex)
        {
          HashMap<String, String> child = childData.get(childIndex);
          if (child != null)
          {
            child.put("groupnum", Integer.toString(groupIndex));
            child.put("childnum", Integer.toString(childIndex));

            // The earliest departure among the trip's flights is stored on the group as
            // departcompareutc, the second key of the chronological sort. Flights with no time or
            // an unparsable time are skipped, and a trip where every flight is skipped gets no
            // key.
            String departDate = child.get("departcompareutc");
            if (departDate != null)
            {
              try
              {
                Date d = Flight.DATECOMPAREFORMAT.parse(departDate);
                if (d != null)
                {
                  if (earliestDepartDate == null || d.before(earliestDepartDate))
                  {
                    earliestDepartDate = d;
                  }
                }
              }
              catch(Exception e)
              {
                e.printStackTrace();
              }
            }
          }
        }
        
        if (earliestDepartDate != null)
        {
          String departCompareStr = Flight.DATECOMPAREFORMAT.format(earliestDepartDate);
          groupData.put("departcompareutc", departCompareStr);
        }
      }
      
      TripData  data = new TripData();
      data.mGroupData = groupData;
      data.mChildData = childData;
      
      return mTripData.add(data);
    }
    
    //********************************************************************************************
    // size()
    // Returns the number of trips stored
    //********************************************************************************************
    public int size()
    {
      if (mTripData != null)
      {
        return mTripData.size();
      }
      else
      {
        return 0;
      }
    }

    //********************************************************************************************
    // getGroup()
    // Returns a single group of data.
    //********************************************************************************************
    public HashMap<String, String> getGroup(int index)
    {
      HashMap<String, String>  group = null;
      
      if (mTripData != null)
      {
        TripData data = mTripData.get(index);
        if (data != null)
        {
          group = data.mGroupData;
        }
      }
      
      return group;
    }
    
    //********************************************************************************************
    // getGroups()
    // Returns all of the groups stored.
    //********************************************************************************************
    public ArrayList<HashMap<String, String>> getGroups()
    {
      ArrayList<HashMap<String, String>> groups = null;
      
      if (mTripData != null)
      {
        groups = new ArrayList<HashMap<String, String>> ();
        for (int index = 0; index < mTripData.size(); ++index)
        {
          TripData data = mTripData.get(index);
          if (data != null)
          {
            groups.add(data.mGroupData);
          }
        }
      }

      return groups;
    }

    //********************************************************************************************
    // getChild()
    // Returns a specific child list's values in a certain order
    //********************************************************************************************
    public ArrayList<HashMap<String, String>> getChild(int index)
    {
      ArrayList<HashMap<String, String>> child = null;
      
      if (mTripData != null)
      {
        TripData data = mTripData.get(index);
        if (data != null)
        {
          child = data.mChildData;
        }
      }
      
      return child;
    }
    
    //********************************************************************************************
    // getChildren()
    // Returns all of the children lists in the order they were added.
    //********************************************************************************************
    public ArrayList<ArrayList<HashMap<String, String>>> getChildren()
    {
      ArrayList<ArrayList<HashMap<String, String>>> children = null;
      
      if (mTripData != null)
      {
        children = new ArrayList<ArrayList<HashMap<String, String>>> ();
        for (int index = 0; index < mTripData.size(); ++index)
        {
          TripData data = mTripData.get(index);
          if (data != null)
          {
            children.add(mTripData.get(index).mChildData);
          }
        }
      }
      
      return children;
    }

    //********************************************************************************************
    // compareAlpha()
    // Handles comparison logic for alphabetical ordering.
    //********************************************************************************************
    public int compareAlpha(TripData o1, TripData o2, boolean reverse)
    {
      // Compare the groups
      String o1Name = null;
      if (o1 != null && o1.mGroupData != null)
      {
        o1Name = o1.mGroupData.get("name");
      }
      String o2Name = null;
      if (o2 != null && o2.mGroupData != null)
      {
        o2Name = o2.mGroupData.get("name");
      }

      // Missing names sort after every named trip in both directions, because the reverse flag
      // flips only the name comparison. For example, the names null, 'b' and 'A' sort ascending as
      // A, b, null and descending as b, A, null.
      int result;
      if (o1Name == null)
      {
        if (o2Name == null)
        {
          result = 0;
        }
        else
        {
          result = 1;
        }
      }
      else
      {
        if (o2Name == null)
        {
          result = -1;
        }
        else
        {
          result = o1Name.compareToIgnoreCase(o2Name);
          if (reverse)
          {
            result *= -1;
          }
        }
      }

      return result;
    }
    
    //********************************************************************************************
    // compareChrono()
    // Handles comparison logic for chronological ordering.
    //********************************************************************************************
    public int compareChrono(TripData o1, TripData o2, boolean reverse)
    {
      // Compares three keys in order: the trip's startdate, then its earliest flight departure,
      // then its name. A missing or unparsable date sorts last in either direction, and the name
      // tiebreak is always ascending.
      Date o1StartDate = null;
      Date o2StartDate = null;

      // First compare the trip's start date
      try
      {
        if (o1 != null && o1.mGroupData != null)
        {
          String tripStartDateStr = o1.mGroupData.get("startdate");
          if (tripStartDateStr != null)
          {
            o1StartDate = Flight.DATECOMPAREFORMAT.parse(tripStartDateStr);
          }
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }

      try
      {
        if (o2 != null && o2.mGroupData != null)
        {
          String tripStartDateStr = o2.mGroupData.get("startdate");
          if (tripStartDateStr != null)
          {
            o2StartDate = Flight.DATECOMPAREFORMAT.parse(tripStartDateStr);
          }
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      
      int result;
      if (o1StartDate == null)
      {
        if (o2StartDate == null)
        {
          result = 0;
        }
        else
        {
          result = 1;
        }
      }
      else
      {
        if (o2StartDate == null)
        {
          result = -1;
        }
        else
        {
          result = o1StartDate.compareTo(o2StartDate);
          if (reverse)
          {
            result *= -1;
          }
        }
      }

      // If the result was that they were equal, compare the group's first departure date
      if (result == 0)
      {
        Date o1GroupFirstLeg = null;
        try
        {
          if (o1 != null && o1.mGroupData != null)
          {
            String firstLeg = o1.mGroupData.get("departcompareutc");
            if (firstLeg != null)
            {
              o1GroupFirstLeg = Flight.DATECOMPAREFORMAT.parse(firstLeg);
            }
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        Date o2GroupFirstLeg = null;
        try
        {
          if (o2 != null && o2.mGroupData != null)
          {
            String firstLeg = o2.mGroupData.get("departcompareutc");
            if (firstLeg != null)
            {
              o2GroupFirstLeg = Flight.DATECOMPAREFORMAT.parse(firstLeg);
            }
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        
        if (o1GroupFirstLeg == null)
        {
          if (o2GroupFirstLeg == null)
          {
            result = 0;
          }
          else
          {
            result = 1;
          }
        }
        else
        {
          if (o2GroupFirstLeg == null)
          {
            result = -1;
          }
          else
          {
            result = o1GroupFirstLeg.compareTo(o2GroupFirstLeg);
            if (reverse)
            {
              result *= -1;
            }
          }
        }
      }

      // Finally fall back to the trip name, always in ascending order
      if (result == 0)
      {
        String o1Name = null;
        if (o1 != null && o1.mGroupData != null)
        {
          o1Name = o1.mGroupData.get("name");
        }
        String o2Name = null;
        if (o2 != null && o2.mGroupData != null)
        {
          o2Name = o2.mGroupData.get("name");
        }

        if (o1Name == null)
        {
          if (o2Name == null)
          {
            result = 0;
          }
          else
          {
            result = 1;
          }
        }
        else
        {
          if (o2Name == null)
          {
            result = -1;
          }
          else
          {
            result = o1Name.compareToIgnoreCase(o2Name);
          }
        }
      }

      return result;
    }
    
    //********************************************************************************************
    // sort()
    // Sorts the trips based on the specified sort option passed into this method.
    // The high bit selects descending order; a field value of 1 sorts by date, anything else by name.
    //********************************************************************************************
    public void sort(int sortOption)
    {
      // For example, 0x80000001 gives field 1 and descending, so ReverseChronoComparator is used.
      // 0x00000002 has field bits equal to 2, not 1, so it sorts by name ascending.
      int field = ((sortOption & 0x7fffffff) == 1) ? 1 : 0;
      boolean descending = (sortOption & 0x80000000) == Integer.MIN_VALUE;
      
      if (mTripData != null)
      {
        Comparator<TripData> comparator = null;

        if (field == 0)
        {
          if (!descending)
          {
            comparator = new AlphaComparator();
          }
          else
          {
            comparator = new ReverseAlphaComparator();
          }
        }
        else
        {
          if (!descending)
          {
            comparator = new ChronoComparator();
          }
          else
          {
            comparator = new ReverseChronoComparator();
          }
        }

        if (comparator != null)
        {
          // Collections.sort is stable, so trips the comparator treats as equal keep their
          // database order.
          Collections.sort(mTripData, comparator);
        }
      }
    }
    
    //********************************************************************************************
    // ChronoComparator
    // A comparator implementation to handle sorting of the trip data elements by date.
    //********************************************************************************************
    private class ChronoComparator implements Comparator<TripData>
    {
      @Override
      public int compare(TripData o1, TripData o2)
      {
        return compareChrono(o1, o2, false);
      }
    }

    //********************************************************************************************
    // ReverseChronoComparator
    // A comparator implementation to handle sorting of the trip data elements by reverse date.
    //********************************************************************************************
    private class ReverseChronoComparator implements Comparator<TripData>
    {
      @Override
      public int compare(TripData o1, TripData o2)
      {
        // The reverse comparators flip only the date and name comparisons; where missing values
        // go, and the final name tiebreak, stay as in the forward order.
        return compareChrono(o1, o2, true);
      }
    }

    //********************************************************************************************
    // AlphaComparator
    // A comparator implementation to handle sorting of the trip data elements by alpha.
    //********************************************************************************************
    private class AlphaComparator implements Comparator<TripData>
    {
      @Override
      public int compare(TripData o1, TripData o2)
      {
        return compareAlpha(o1, o2, false);
      }
    }

    //********************************************************************************************
    // ReverseAlphaComparator
    // A comparator implementation to handle sorting of the trip data elements by reverse alpha.
    //********************************************************************************************
    private class ReverseAlphaComparator implements Comparator<TripData>
    {
      @Override
      public int compare(TripData o1, TripData o2)
      {
        return compareAlpha(o1, o2, true);
      }
    }
  }
}
