package com.belnovia.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnovia.analytics.HitInfo;
import com.belnovia.common.BarParameters;
import com.belnovia.common.BaseAppCompatFragment;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.delayxml.AirportDelayResults;
import com.belnovia.delayxml.ApdAirport;
import com.belnovia.delayxml.FaaDelayStatus;
import com.belnovia.delayxml.FaaDsAirport;
import com.belnovia.flightview.DelayQuery;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Shows FAA and APD delay status for one airport. Fields are restored from intent extras or saved
 * state, refreshed by a two-step query chain (FAA first, then APD), and re-queried on a 10-minute
 * timer while resumed.
 */
public class Delays extends BaseAppCompatFragment
{
	/** Tag for logging **/
	private static String TAG = Delays.class.getSimpleName();
	
	/** Database helper used to fetch data from database **/
	private FlightViewDbHelper mDbHelper = null;
	
	/** ProgressDialog used to show on refresh **/
	private ProgressDialog mProgress = null;
	
	/** FAA delay query used to fetch FAA delay data **/
	private DelayQuery mFaaDelayQuery = null;
	
	/** APD delay query used to fetch APD delay data **/
	private DelayQuery mApdXmlQuery = null;
	
	/** FAA delay status used to keep a reference to FAA delay data **/
	private FaaDelayStatus mFaaDelayStatus = null;
	
	/** FAA airport result used to keep a reference to result for current airport **/
	private FaaDsAirport mFaaDsAirport = null;
	
	/** FAA delay status last updated time **/
	private String mFaaDsUpdated = null;
	
	/** APD delay results used to keep a reference to APD delay data **/
	private AirportDelayResults mAirportDelayResults = null;
	
	/** APD delay result for the current airport **/
	private ApdAirport mApdAirport = null;
	
	/** APD delay results last updated time **/
	private String mApdUpdated = null;
	
	/** TextView to show when delay results are updating **/
	private TextView mUpdatingText = null;
	
	/** TextView to show last updated label **/
	private TextView mUpdatedLabelText = null;
	
	/** TextView to show last updated value **/
	private TextView mUpdatedText = null;
	
	/** Global reference to Context application is running in **/
	private AppCompatActivity mCtx = null;
	
	/** Keeps flag as to whether last query returned offline **/
	private Boolean mOffline = null;
	
	/** Keeps flag for temporary querying for APD data **/
	private boolean mRunning = true;
	
	/** Airport code for delay info **/
	private String mAirportCode = null;
	
	/** TextView to hold FAA Status **/
	private TextView mFaaStatusText = null;
	
	/** TextView to hold FAA Departures **/
	private TextView mFaaDeparturesText = null;
	
	/** TextView to hold FAA Arrivals **/
	private TextView mFaaArrivalsText = null;
	
	/** Timer used to auto-refresh data **/
	private Timer mTimer = null;
	
	/** Date last updated for delay calls **/
	private Date mUpdated = null;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreateView() called");
		mCtx = (AppCompatActivity)getActivity();
		
		// Fields survive configuration changes, so on a recreated view they may already be set
		// before the extras and saved state are read below.
		setRetainInstance(true);
		
		View v = inflater.inflate(R.layout.delays, container, false);
		setHasOptionsMenu(true);
		
		Bundle extras = null;

		if (mCtx.getIntent() != null)
		{
			extras = mCtx.getIntent().getExtras();
		}

		// Resolved only once per retained instance. Saved state wins over extras, and getBoolean
		// yields false when the key is absent.
		if (mOffline == null)
		{
			if (extras != null)
			{
				mOffline = extras.getBoolean("offline");
			}
			if ((savedInstanceState != null))
			{
				mOffline = savedInstanceState.getBoolean("offline");
			}
			if (mOffline == null)
			{
				mOffline = false;
			}
		}

		if (extras != null)
		{
			mAirportCode = extras.getString("code");
			
			if (extras.containsKey("updated"))
			{
				mUpdated = new Date();
				mUpdated.setTime(extras.getLong("updated"));
			}
			
			if (extras.containsKey("faadsupdated"))
			{
				mFaaDsUpdated = extras.getString("faadsupdated");
			}
			if (extras.containsKey("apdupdated"))
			{
				mApdUpdated = extras.getString("apdupdated");
			}
			if (extras.containsKey("faadsairport"))
			{
				mFaaDsAirport = (FaaDsAirport)extras.getParcelable("faadsairport");
			}
			if (extras.containsKey("apdairport"))
			{
				mApdAirport = (ApdAirport)extras.getParcelable("apdairport");
			}
		}
		
		// Read after the extras, so saved values override any the intent supplied for the same
		// keys.
		if (savedInstanceState != null)
		{
			mAirportCode = savedInstanceState.getString("code");
			mFaaDsUpdated = savedInstanceState.getString("faadsupdated");
			mApdUpdated = savedInstanceState.getString("apdupdated");
			
			if (savedInstanceState.containsKey("updated"))
			{
				mUpdated = new Date();
				mUpdated.setTime(savedInstanceState.getLong("updated"));
			}
			
			if (savedInstanceState != null)
			{
				if (savedInstanceState.containsKey("faadsairport"))
				{
					mFaaDsAirport = (FaaDsAirport)savedInstanceState.getParcelable("faadsairport");
				}
				
				if (savedInstanceState.containsKey("apdairport"))
				{
					mApdAirport = (ApdAirport)savedInstanceState.getParcelable("apdairport");
				}
			}
		}

		if (mDbHelper == null)
		{
			mDbHelper = new FlightViewDbHelper(mCtx);
			mDbHelper.open();
		}

		loadView(v);
		
		// if delays were not passed in from the previous activity, then go ahead and refresh them
		if (mFaaDsAirport == null || mApdAirport == null)
		{
			// false: the user-visible refresh path, which shows the "updating" text and a progress
			// dialog.
			refreshDelays(false);
		}
		
		return v;
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	if (mDbHelper != null)
    	{
			mDbHelper.close();
			mDbHelper = null;
    	}
		
		cleanup();
    }
    
    /**
     * Loads layout view with delay data
     * 
     * @param v View to load layout for, or null to fetch from current window;
     */
    private void loadView(View v)
    {
    	// Called with null from the query handlers, which reuse the fragment's current view.
    	// Returns early if the view has gone.
    	Util.displayControlMessages(mCtx);
    	
    	if (v == null)
    	{
            v = getView();
            
            if (v == null)
            {
            	return;
            }
    	}
    		
		TextView airportName = null;
		String name = null;
		
		airportName = (TextView)v.findViewById(R.id.airportname);
		AirportDbHelper a = new AirportDbHelper(mCtx);
		a.open();
		name = a.fetchAirportName(mAirportCode);
		a.close();
		
		if (name == null || name.equals(""))
		{
			airportName.setText(mAirportCode);
		}
		else
		{
			airportName.setText(name);
		}

		// Check whether any delay query is still running so the bars can show a pending state
		DelayQuery q = null;
		
		boolean dsRunning = false;
		boolean apdRunning = false;
		
		q = mFaaDelayQuery;
		if (q != null)
		{
			dsRunning = q.isRunning();
		}
		
		q = mApdXmlQuery;
		if (q != null)
		{
			apdRunning = q.isRunning();
		}
		
		// mRunning starts true and is cleared only by the APD callback, so the bars show a pending
		// state until the first full FAA-then-APD chain completes.
		boolean running = (dsRunning || apdRunning) || mRunning;

		View delayGraphs = v.findViewById(R.id.delaygraphs);
		if (delayGraphs != null)
		{
			BarParameters.setupDelaysBars(delayGraphs, mApdAirport, mApdUpdated, running);
		}
		
		TextView faaAsOfText = (TextView)v.findViewById(R.id.faadelays_asof);
		View faaDepartureView = v.findViewById(R.id.faadelays);
		View faaAllView = v.findViewById(R.id.faadelays_group);
		mFaaStatusText = (TextView)v.findViewById(R.id.faastatus);
		mFaaDeparturesText = (TextView)v.findViewById(R.id.faadepartures);
		mFaaArrivalsText = (TextView)v.findViewById(R.id.faaarrivals);
		
		if (mFaaDsAirport == null)
		{
			faaDepartureView.setVisibility(View.GONE);
			faaAllView.setVisibility(View.GONE);
			faaAsOfText.setVisibility(View.GONE);
			faaAsOfText.setText(getString(R.string.unavailable));
		}
		else
		{
			faaDepartureView.setVisibility(View.VISIBLE);
			faaAllView.setVisibility(View.VISIBLE);
			
			String status = mFaaDsAirport.getStatus();
			
			// Matching ignores case. An unrecognised status keeps whatever colour the TextView
			// already had.
			if (status.equalsIgnoreCase("CLOSED"))
			{
				mFaaStatusText.setTextColor(getResources().getColor(R.color.faa_closed));
			}
			else if (status.equalsIgnoreCase("ADVISORY"))
			{
				mFaaStatusText.setTextColor(getResources().getColor(R.color.faa_advisory));
			}
			else if (status.equalsIgnoreCase("NORMAL"))
			{
				mFaaStatusText.setTextColor(getResources().getColor(R.color.faa_normal));
			}
			else if (status.equalsIgnoreCase("MINOR") || status.equalsIgnoreCase("MINOR DELAY") || status.equalsIgnoreCase("MINOR DELAYS"))
			{
				mFaaStatusText.setTextColor(getResources().getColor(R.color.faa_minordelays));
			}
			else if (status.equalsIgnoreCase("MAJOR") || status.equalsIgnoreCase("MAJOR DELAY") || status.equalsIgnoreCase("MAJOR DELAYS"))
			{
				mFaaStatusText.setTextColor(getResources().getColor(R.color.faa_majordelays));
			}
			
			mFaaStatusText.setText(status);
			
			TextView advisoryText = (TextView)v.findViewById(R.id.advisory);
			if ((mFaaDsAirport.getAdvisory() != null) && (!mFaaDsAirport.getAdvisory().equals("")))
			{
				advisoryText.setVisibility(View.VISIBLE);
				advisoryText.setText(mFaaDsAirport.getAdvisory());
			}
			else
			{
				advisoryText.setVisibility(View.GONE);
			}
			mFaaDeparturesText.setText(mFaaDsAirport.getDepartureDelay());
			mFaaArrivalsText.setText(mFaaDsAirport.getArrivalDelay());

			faaAsOfText.setVisibility(View.VISIBLE);
			faaAsOfText.setText("As of: " + mFaaDsUpdated);
		}
		
		// set up updating bar
		mUpdatingText = (TextView)v.findViewById(R.id.updating);
		mUpdatingText.setVisibility(View.GONE);

		mUpdatedLabelText = (TextView)v.findViewById(R.id.updatedlabel);

		mUpdatedText = (TextView)v.findViewById(R.id.updated);

		if (mUpdated != null)
		{
			mUpdatedLabelText.setVisibility(View.VISIBLE);
			mUpdatedText.setVisibility(View.VISIBLE);

			mUpdatedText.setText(Util.formatUpdatedBottomTime(mUpdated, mCtx));
		}
		else
		{
			mUpdatedLabelText.setVisibility(View.GONE);
			mUpdatedText.setVisibility(View.GONE);
		}

		// Offline replaces the "Updated:" label with a red offline label and blanks the time.
		if (mOffline)
		{
			mUpdatedLabelText.setText(R.string.offline);
			mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
			mUpdatedText.setText("");
		}
		else
		{
			mUpdatedLabelText.setText(R.string.updated_colon);
			mUpdatedLabelText.setTextColor(getResources().getColor(android.R.color.white));
		}

		mAdHelper.loadAdLayout(getDfpTargetingParameters());
    }
    
    private void createTimer()
    {
    	Log.i(TAG, "create timer - begin");
		// Guarded so repeated onResume calls never stack timers; onPause nulls it so the next
		// resume creates a fresh one.
		if (mTimer == null)
		{
			// Period of 600000 ms, which is 10 minutes.
			mTimer = Util.createRefreshTimer(new DelaysTimerTask(), mUpdated, 600000);
		}

		Log.i(TAG, "create timer - end");
    }
    
    private void destroyTimer()
    {
		if (mTimer != null)
		{
			Log.i(TAG, "stopping timer");
			mTimer.cancel();
			// purge drops cancelled tasks from the timer's queue after cancel.
			mTimer.purge();
			mTimer = null;
		}
    }
    
    private class DelaysTimerTask extends TimerTask
    {
		@Override
		public void run()
		{
			refreshDelays(true);
		}
    }
    
    /**
     * silent is true only for timer refreshes. Those run on the Timer thread and leave the views
     * and progress dialog untouched.
     */
    private void refreshDelays(boolean silent)
    {
    	if (!silent)
    	{
	    	mUpdatingText.setVisibility(View.VISIBLE);
			mUpdatedLabelText.setVisibility(View.GONE);
			mUpdatedText.setVisibility(View.GONE);
    	}

		if (!mCtx.isFinishing())
		{
			if (!silent)
			{
		    	// Cancelling the dialog restores the updated labels but does not stop the running
		    	// query, whose handlers still fire.
		    	mProgress = ProgressDialog.show(mCtx, "", "Downloading delays...", true, true, new DialogInterface.OnCancelListener()
		    		{
		    			@Override
		    			public void onCancel(DialogInterface arg0)
		    			{
		    				if (mProgress != null && mProgress.isShowing())
							{
		    					try
		    					{
		    						mProgress.dismiss();
		    					}
		    					catch (Exception e)
		    					{
		    						e.printStackTrace();
		    					}
	    						mProgress = null;
							}
		    				
		    				mUpdatingText.setVisibility(View.GONE);
		    				mUpdatedLabelText.setVisibility(View.VISIBLE);
		    				mUpdatedText.setVisibility(View.VISIBLE);
		    			}
		    		});
			}

			mRunning = true;
			// Starts the chain: mFaaHandler receives this result and then launches the APD query.
			mFaaDelayQuery = new DelayQuery(mCtx, DelayQuery.TYPE_FAA, mFaaHandler);
		}
    }
	
	/**
	 * Callback function when APD call finishes - loads response into global APD delay results variable and 
	 * refreshes the view
	 */
	public Handler mApdHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Ends the pending state begun in refreshDelays, even when the query produced no
			// results.
			mRunning = false;

			if (mProgress != null && mProgress.isShowing())
			{
				try
				{
					mProgress.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				mProgress = null;
			}

			if (mApdXmlQuery != null)
			{
				// Check to see if we have an offline condition - if we do, then pass it on.
				mOffline = mApdXmlQuery.isOffline();

				// When the result is null or lists no airports, the previous APD data is kept, but
				// the updated time below is still set to now.
				AirportDelayResults r = mApdXmlQuery.getAirportDelayResults();

				if (r != null && r.getAirports() != null)
				{
					mAirportDelayResults = r;

					Iterator<ApdAirport> itrs = mAirportDelayResults.getAirports().iterator();

					String airports = "";

					while (itrs.hasNext())
					{
						ApdAirport a = itrs.next();

						// Builds a leading-bar list, e.g. BOS then JFK gives "|BOS|JFK".
						airports = airports + "|" + a.getAirportCode();
					}

					Util.setAirportDelaySummary(mCtx, airports);
					Util.setAirportDelayDate(mCtx, new Date());

					mApdUpdated = Util.formatUpdatedBottomTime(mAirportDelayResults.getUpdated(), mCtx);

					Vector<ApdAirport> apdAirports = mAirportDelayResults.getAirports();

					for (int i = 0; i < apdAirports.size(); i++)
					{
						ApdAirport a = apdAirports.get(i);

						// Case-insensitive match. If no airport matches, mApdAirport keeps its
						// earlier value.
						if (a.getAirportCode().compareToIgnoreCase(mAirportCode) == 0)
						{
							mApdAirport = a;
							// Forces the loop to end after the first match.
							i = apdAirports.size();
						}
					}
				}
			}

			mUpdatingText.setVisibility(View.GONE);
			mUpdatedLabelText.setVisibility(View.VISIBLE);
			mUpdatedText.setVisibility(View.VISIBLE);

			mUpdated = new Date();
			mUpdatedText.setText(Util.formatUpdatedBottomTime(mUpdated, mCtx));

			// This is the redraw that shows both the FAA airport picked in mFaaHandler and the APD
			// airport picked here.
			loadView(null);
		}
	};
	
	/**
	 * Callback function when FAA delay status is received - loads response into global FAA delay status variable
	 * and then kicks off APD call
	 */
	public Handler mFaaHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (mFaaDelayQuery != null)
			{
				// Check to see if we have an offline condition - if we do, then pass it on.
				mOffline = mFaaDelayQuery.isOffline();
				
				FaaDelayStatus s = mFaaDelayQuery.getFaaDelayStatus();
				
				if (s != null)
				{
					mFaaDelayStatus = s;
					
					Log.d(TAG, "Successfully parsed FAA Delay Status");
					
					// Runs before mFaaDsUpdated and mFaaDsAirport are set below, so those new
					// values first appear on the loadView at the end of the APD callback.
					loadView(null);
					
					mFaaDsUpdated = Util.formatUpdatedBottomTime(mFaaDelayStatus.getNationalStatus().getUpdated(), mCtx);
					
					// Shows "updating" again because the APD step of the chain is still to come.
					mUpdatingText.setVisibility(View.VISIBLE);
					mUpdatedLabelText.setVisibility(View.GONE);
					mUpdatedText.setVisibility(View.GONE);
					
					Vector<FaaDsAirport> airports = mFaaDelayStatus.getAirports();
					
					for (int i=0; i < airports.size(); i++)
					{
						FaaDsAirport a = airports.get(i);
						if (a.getCode().compareToIgnoreCase(mAirportCode) == 0)
						{
							mFaaDsAirport = a;
							i = airports.size();
						}
					}
				}
				
				// The APD query is started even when the FAA result is null, so one failed step
				// does not stop the other.
				mRunning = true;
				mApdXmlQuery = new DelayQuery(mCtx, DelayQuery.TYPE_APDXML, mApdHandler);
			}
			else
			{
				// No FAA query exists, so no APD step follows; only the dialog is closed.
				if (mProgress != null && mProgress.isShowing())
				{
					try
					{
						mProgress.dismiss();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					mProgress = null;
				}
			}
		}
	};
	
	@Override
	public void onPause()
	{
    	if (mProgress != null && mProgress.isShowing())
		{
    		try
    		{
    			mProgress.dismiss();
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
			mProgress = null;
		}
    	
    	// Stops auto-refresh while paused; onResume recreates it.
    	destroyTimer();

		super.onPause();
	}
	
	@Override
	public void onResume()
	{
        if ((mAirportCode != null) && (!mAirportCode.equals("")))
        {
            mAdHelper.setAirportCode(mAirportCode);
        }

		createTimer();

		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Keys mirror those read in onCreateView. Null fields are skipped, so they read back as
		// absent or null.
		if (mOffline != null)
		{
			savedInstanceState.putBoolean("offline", mOffline);
		}
		if (mAirportCode != null)
		{
			savedInstanceState.putString("code", mAirportCode);
		}
		if (mFaaDsUpdated != null)
		{
			savedInstanceState.putString("faadsupdated", mFaaDsUpdated);
		}
		if (mApdUpdated != null)
		{
			savedInstanceState.putString("apdupdated", mApdUpdated);
		}
		if (mFaaDsAirport != null)
		{
			savedInstanceState.putParcelable("faadsairport", mFaaDsAirport);
		}
		if (mApdAirport != null)
		{
			savedInstanceState.putParcelable("apdairport", mApdAirport);
		}
		if (mUpdated != null)
		{
			savedInstanceState.putLong("updated", mUpdated.getTime());
		}
	}
	
	protected void cleanup()
	{
		// Only detaches click listeners. It does nothing once the view is gone, which may already
		// be the case by onDestroy.
		View v = getView();
		
		if (v == null)
		{
			return;
		}
			
		View tv = null;
		
		tv = v.findViewById(R.id.menu);
		if (tv != null)
		{
			tv.setOnClickListener(null);
		}
		
		tv = v.findViewById(R.id.refresh);
		if (tv != null)
		{
			tv.setOnClickListener(null);
		}
		
		tv = v.findViewById(R.id.moreinfo);
		if (tv != null)
		{
			tv.setOnClickListener(null);
		}
		
		tv = v.findViewById(R.id.accuweather);
		if (tv != null)
		{
			tv.setOnClickListener(null);
		}
	}

	public Map<String, String> getDfpTargetingParameters()
	{
		Map<String, String> dfpTargetingParameters = new HashMap<String, String>();
		dfpTargetingParameters.put("pageid", "APD");
		// The single airport is sent as both departure and arrival targeting.
		dfpTargetingParameters.put("depapt", mAirportCode);
		dfpTargetingParameters.put("arrapt", mAirportCode);

		return dfpTargetingParameters;
	}
	
	private Menu mMenu = null;
	private SubMenu mSubMenu = null;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
        // Below HONEYCOMB a refresh item is built by hand inside an overflow submenu. Newer
        // versions inflate the refresh menu resource, which must define R.id.menu_refresh for
        // onOptionsItemSelected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
    		mMenu = menu;
    		mSubMenu = mMenu.addSubMenu("");
    		
        	MenuItem item = null;
        	
        	mSubMenu.add(0, R.id.menu_refresh, 100, "Refresh");
        	
        	item = mSubMenu.getItem();
    		item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 

    		super.onCreateOptionsMenu(menu, inflater);
        }
        else
        {
            inflater.inflate(R.menu.refresh, menu);

            super.onCreateOptionsMenu(menu, inflater);
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.menu_refresh:
			// A user refresh, so the progress dialog and updating text are shown.
			refreshDelays(false);
			handled = true;
			
			break;
		}
		
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	public String getAnalyticsScreenName()
	{
		return getString(R.string.screen_airport_delay);
	}
	
	@Override
	public HitInfo getAnalyticsHitInfo()
	{
		HitInfo hitInfo = new HitInfo();
		// Same airport for both fields, matching the ad targeting above.
		hitInfo.setDepartureAirportCode(mAirportCode);
		hitInfo.setArrivalAirportCode(mAirportCode);
		
		return hitInfo;
	}
}
