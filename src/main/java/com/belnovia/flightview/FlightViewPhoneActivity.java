/*
 * Main phone screen: a five-tab ViewPager of Home, Trips, Track, Airports and Options fragments,
 * opening on Track. Each fragment is cached in a field, and its tag is saved so the cache can be
 * reattached after recreation. loadAds reads ad targeting from the selected tab's fragment.
 * Results from the system search dialog arrive through onNewIntent, onDismiss or onCancel, and
 * applySearchResult routes them by SearchType.getId() to the Airports or TrackFlight fragment.
 * onResume also handles launch intents that ask to show a flight, the login screen or the signup
 * screen.
 */
package com.belnovia.flightview;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.SearchEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.common.FVConstants;
import com.belnovia.fragments.Airports;
import com.belnovia.fragments.Home;
import com.belnovia.fragments.MyTrips;
import com.belnovia.fragments.Options;
import com.belnovia.fragments.TrackFlight;
import com.belnovia.fragments.listeners.HomeAddTripListener;
import com.belnovia.receivers.FlightStatusIntentService;
import com.belnovia.search.SearchType;
import com.google.android.material.tabs.TabLayout;
import com.millennialmedia.MMSDK;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

public class FlightViewPhoneActivity extends BaseAppCompatActivity implements HomeAddTripListener,
	android.app.SearchManager.OnDismissListener,
	android.app.SearchManager.OnCancelListener 
{
	public static final int PAGE_HOME = 0;
	public static final int PAGE_MYTRIPS = 1;
	public static final int PAGE_TRACKFLIGHT = 2;
	public static final int PAGE_AIRPORTS = 3;
	public static final int PAGE_OPTIONS = 4;

    public static final String SELECTED_TAB = "selected_tab";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static String TAG = "FlightViewPhoneActivity";
	private Fragment mHomeFragment = null;
	private Fragment mTripsFragment = null;
	private Fragment mTrackFlightFragment = null;
	private Fragment mAirportsFragment = null;
	private Fragment mOptionsFragment = null;
	private final String HOME_TAG = "home_tag";
	private final String TRIPS_TAG = "trips_tag";
	private final String TRACKFLIGHT_TAG = "trackflight_tag";
	private final String AIRPORTS_TAG = "airports_tag";
	private final String OPTIONS_TAG = "options_tag";
	private String mHomeTag = null;
	private String mTripsTag = null;
	private String mTrackFlightTag = null;
	private String mAirportsTag = null;
	private String mOptionsTag = null;
	/**
	 * Static, so it outlives the activity instance. It is set when saved state is restored and
	 * consumed by onCancel to ignore the first cancel after a recreation.
	 */
	private static boolean mConfigChanged = false;
	//Broadcast receiver for push notifications
	private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * The {@link FragmentPagerAdapter} that will provide
     * fragments for each of the sections and keep every
     * loaded fragment in memory.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
		
    	Fabric.with(this, new Crashlytics());
        try {
            MMSDK.initialize(getApplication());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        setContentView(R.layout.phone_main_activity);

        // Saved state means the activity is being recreated. The stored tags let the adapter find
        // the fragments the FragmentManager restored, instead of caching new instances that would
        // not be shown.
        if (savedInstanceState != null)
        {
        	mConfigChanged = true;

        	if (savedInstanceState.containsKey(HOME_TAG))
        		mHomeTag = savedInstanceState.getString(HOME_TAG);
        	
        	if (savedInstanceState.containsKey(TRIPS_TAG))
        		mTripsTag = savedInstanceState.getString(TRIPS_TAG);
        	
        	if (savedInstanceState.containsKey(TRACKFLIGHT_TAG))
        		mTrackFlightTag = savedInstanceState.getString(TRACKFLIGHT_TAG);
        	
        	if (savedInstanceState.containsKey(AIRPORTS_TAG))
        		mAirportsTag = savedInstanceState.getString(AIRPORTS_TAG);
        	
        	if (savedInstanceState.containsKey(OPTIONS_TAG))
        		mOptionsTag = savedInstanceState.getString(OPTIONS_TAG);
        }

		// On FCM-capable devices the receiver only logs the registration broadcast. It must be
		// unregistered in onDestroy.
		if (Util.isFcmCapable(this))
		{
		    mRegistrationBroadcastReceiver = new BroadcastReceiver()
            {
                public void onReceive(Context context, Intent intent)
                {
                    Log.d("Startup", "onReceive()");
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
		}
		else
		{
		    // Without FCM support, fall back to alarms for flight status updates
		    Log.d(TAG,"Device is NOT FCM capable, setting alarm for flight status update");
		    
            FlightStatusIntentService.setAlarmForNextUpdate(this);
		}

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Gives each ImageView in the toolbar 24 pixels of right padding, since setPadding takes
        // pixels and not dp.
        for (int i = 0; i < toolbar.getChildCount();i++)
        {
        	View view = toolbar.getChildAt(i);
        	if (view instanceof ImageView){
        		view.setPadding(0, 0, 24, 0);
        	}
        }
	
		
        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Hides the soft keyboard on each page change, so a search field on the page just left
        // does not keep it open.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{
			
			@Override
			public void onPageSelected(int position) 
			{
				View view = FlightViewPhoneActivity.this.getCurrentFocus();
				if (view != null) 
				{  
				    InputMethodManager inputManager = (InputMethodManager) FlightViewPhoneActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
			{
			}
			
			@Override
			public void onPageScrollStateChanged(int state) 
			{
			}
		});

        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab titles come from getPageTitle. Icons are set by index, so the PAGE_ constants must
        // match the adapter's page order.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.getTabAt(PAGE_HOME).setIcon(R.drawable.home);
        mTabLayout.getTabAt(PAGE_MYTRIPS).setIcon(R.drawable.mytrips);
        mTabLayout.getTabAt(PAGE_TRACKFLIGHT).setIcon(R.drawable.trackflight);
        mTabLayout.getTabAt(PAGE_AIRPORTS).setIcon(R.drawable.airports);
        mTabLayout.getTabAt(PAGE_OPTIONS).setIcon(R.drawable.options);

        TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                loadAds(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        // The listener is added before Track is selected, so this first selection also calls
        // loadAds. In the reverse order, no ads would load until the user changed tab.
        mTabLayout.addOnTabSelectedListener(listener);
        mTabLayout.getTabAt(PAGE_TRACKFLIGHT).select();

		View view = this.getCurrentFocus();
		if (view != null) 
		{  
	  	    InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
	  	    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}   
    }
	
	@Override
	protected void onResume() 
	{
        Log.d(TAG,"onResume");

        super.onResume();
        
        // Each request from the launch intent is removed from the activity's own intent before
        // acting on it, so a later onResume does not open the same screen again.
        if (getIntent() != null && getIntent().getExtras() != null)
        {
            Bundle extras = getIntent().getExtras();
            int tab = extras.getInt(SELECTED_TAB,-1);
        
            if (getIntent().getAction() != null && getIntent().getAction().equals(FVConstants.ACTION_SHOW_FLIGHT))
			{
				Intent act = getIntent();

				// Clearing the action and storing the intent keeps SingleFlight from reopening
				// every time this activity resumes; UtilFlight builds the flight from the launch
				// extras.
				act = act.setAction(null);
				
				setIntent(act);

            	UtilFlight uf = new UtilFlight(extras);

            	Intent intent = new Intent(FlightViewPhoneActivity.this, SingleFlight.class);

				startActivity(uf.populateIntent(intent));
			}

        	if (extras.getBoolean("login", false))
        	{
        		extras.remove("login");
        		
        		Intent intent = this.getIntent();
        		
        		intent.removeExtra("login");
        		
        		setIntent(intent);
                      		
        		startActivity(new Intent(FlightViewPhoneActivity.this,Login.class));
        	}
        	
        	if (extras.getBoolean("signup", false))
        	{
        		extras.remove("signup");
        		
        		Intent intent = this.getIntent();
        		
        		intent.removeExtra("signup");
        		
        		setIntent(intent);
        	    		
        		startActivity(new Intent(FlightViewPhoneActivity.this,Signup.class));
        	}
        }

	}

    @Override
    protected void onDestroy()
    {
        if (mRegistrationBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onDestroy();
    }

    protected void loadAds(int position)
    {
        // Skips ads entirely unless Util.isFree reports true.
        if (!Util.isFree(this))
            return;

        Map<String,String> dfpTargetParameters = new HashMap<>();

        // Default targeting, used when the selected tab's fragment has not been created yet.
        // Otherwise the fragment's own map replaces it: for example, Options before its fragment
        // exists yields pageid OTH.
        dfpTargetParameters.put("pageid","OTH");

        if (position == PAGE_HOME)
        {
            if (mHomeFragment != null)
                dfpTargetParameters = ((Home)mHomeFragment).getDfpTargetingParameters();
        }
        else if (position == PAGE_MYTRIPS)
        {
            if (mTripsFragment != null)
                dfpTargetParameters = ((MyTrips)mTripsFragment).getDfpTargetingParameters();
        }
        else if (position == PAGE_TRACKFLIGHT)
        {
            if (mTrackFlightFragment != null)
                dfpTargetParameters = ((TrackFlight)mTrackFlightFragment).getDfpTargetingParameters();
        }
        else if (position == PAGE_AIRPORTS)
        {
            if (mAirportsFragment != null)
                dfpTargetParameters = ((Airports)mAirportsFragment).getDfpTargetingParameters();
        }
        else if (position == PAGE_OPTIONS)
        {
            if (mOptionsFragment != null)
                dfpTargetParameters = ((Options)mOptionsFragment).getDfpTargetingParameters();
        }

        loadAdLayout(dfpTargetParameters,true);
    }

    @Override
    public boolean onSearchRequested()
    {
        // Registering this activity for dismiss and cancel makes closing the search dialog still
        // reach applySearchResult. Search then opens with an empty query and no app data.
        SearchManager sm = (SearchManager) getSystemService(SEARCH_SERVICE);

        sm.setOnCancelListener(this);
        sm.setOnDismissListener(this);

        startSearch("", false, null, false);

        return true;
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) 
	{
		return super.onSearchRequested(searchEvent);
    }
    
    /**
     * Hides the keyboard, then passes the result to the fragment that owns the field that started
     * the search. Airport-search ids go to Airports, and route and airline ids go to TrackFlight.
     * Any other id is ignored.
     */
    private void applySearchResult(int searchId, String result)
    {
		View view = FlightViewPhoneActivity.this.getCurrentFocus();
		if (view != null) 
		{  
            InputMethodManager inputManager = (InputMethodManager) FlightViewPhoneActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

        switch (searchId) {
            case R.id.findairport:
            case R.id.findairportcaret:
            	((Airports)mAirportsFragment).setSearchView(searchId,result);
                break;
            case R.id.from:
            case R.id.to:
            case R.id.airline:
            case R.id.fromLookup:
            case R.id.toLookup:
            case R.id.airlineLookup:
            case R.id.airlineByRoute:
            case R.id.airlineByRouteLookup:
            	((TrackFlight)mTrackFlightFragment).setSearchView(searchId,result);
                break;
        }        
    }
    
    @Override
    protected void onNewIntent(Intent intent) 
    {    	
    	// The query comes from the intent's data string first, then from the user_query extra. The
    	// query extra is read only when user_query is present but null.
    	String userQuery = intent.getDataString();
    	
    	if (userQuery == null && intent.hasExtra("user_query")) 
	    {
    		userQuery = intent.getStringExtra("user_query");
  	    
    		if (userQuery == null && intent.hasExtra("query")) 
    			userQuery = intent.getStringExtra("query");    		
	    }     	
    	
		// Only the app's search-selected action and the standard search action deliver a result;
		// other intents go straight to super.
		if (intent.getAction() != null && 
        		(intent.getAction().compareTo(FVConstants.ACTION_SEARCH_SELECTED) == 0 || 
        			intent.getAction().compareTo(Intent.ACTION_SEARCH) == 0))
        {
            applySearchResult(SearchType.getId(),userQuery);    
        }
 
        super.onNewIntent(intent);
    }

    @Override
    public void onHomeAddTripSelected() 
    {
        // Selecting through the TabLayout also moves the pager and triggers loadAds for My Trips.
        mTabLayout.getTabAt(PAGE_MYTRIPS).select();
    }
    
    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter 
    {

        /**
         * Built in onCreate after the saved tags have been read, so the fields can point at
         * restored fragments. With no saved state, each field stays null until getItem creates it.
         */
        public SectionsPagerAdapter(FragmentManager fm) 
        {
            super(fm);
            if (mHomeTag != null)
            {
            	mHomeFragment = fm.findFragmentByTag(mHomeTag);
            }
            
            if (mTripsTag != null)
            {
            	mTripsFragment = fm.findFragmentByTag(mTripsTag);
            }

            if (mTrackFlightTag != null)
            {
            	mTrackFlightFragment = fm.findFragmentByTag(mTrackFlightTag);
            }

            if (mAirportsTag != null)
            {
            	mAirportsFragment = fm.findFragmentByTag(mAirportsTag);
            }

            if (mOptionsTag != null)
            {
            	mOptionsFragment = fm.findFragmentByTag(mOptionsTag);
            }
        }

        /**
         * Creates each page's fragment once and keeps it in its field. loadAds, applySearchResult
         * and onSaveInstanceState all read those fields.
         */
        @Override
        public Fragment getItem(int position) 
        {
            // getItem is called to instantiate the fragment for the given page.
        	switch (position)
        	{
        		case PAGE_HOME:
        		{
                	if (mHomeFragment == null)
                	{
                		mHomeFragment = new Home();
                	}
                	return mHomeFragment; 
        		}
        		case PAGE_MYTRIPS:
        		{
                	if (mTripsFragment == null)
                		mTripsFragment = new MyTrips();
                	return mTripsFragment; 
        		}
        		case PAGE_TRACKFLIGHT:
        		{
                	if (mTrackFlightFragment == null)
                		mTrackFlightFragment = new TrackFlight();
                	return mTrackFlightFragment; 
        		}
        		case PAGE_AIRPORTS:
        		{
                	if (mAirportsFragment == null)
                		mAirportsFragment = new Airports();
                	return mAirportsFragment; 
        		}
        		case PAGE_OPTIONS:
        		{
                	if (mOptionsFragment == null)
                		mOptionsFragment = new Options();
                	return mOptionsFragment;
        		}
        		default:
        			return null;
        	}
        }

        /**
         * Must equal the number of PAGE_ constants, 0 through 4, because onCreate sets an icon on
         * each of those tab indexes.
         */
        @Override
        public int getCount() 
        {
            // Show 5 total pages.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) 
        {
            switch (position) 
            {
                case PAGE_HOME:
                    return "Home";
                case PAGE_MYTRIPS:
                    return "Trips";
                case PAGE_TRACKFLIGHT:
                    return "Track";
                case PAGE_AIRPORTS:
                    return "Airports";
                case PAGE_OPTIONS:
                    return "Options";
            }
            return null;
        }
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	// Saves the tag of each fragment created so far. Fragments that were never created have no
    	// entry, and getItem creates them after recreation.
    	if (mHomeFragment != null)
    	{
    		outState.putString(HOME_TAG,mHomeFragment.getTag());
    	}
    	if (mTripsFragment != null)
    	{
    		outState.putString(TRIPS_TAG,mTripsFragment.getTag());
    	}
    	if (mTrackFlightFragment != null)
    	{
    		outState.putString(TRACKFLIGHT_TAG,mTrackFlightFragment.getTag());
    	}
    	if (mAirportsFragment != null)
    	{
    		outState.putString(AIRPORTS_TAG,mAirportsFragment.getTag());
    	}
    	if (mOptionsFragment != null)
    	{
    		outState.putString(OPTIONS_TAG,mOptionsFragment.getTag());
    	}
    	
    	super.onSaveInstanceState(outState);
    }

	@Override
	public void onDismiss()
	{
		// Dismissing search applies an empty result to the field that started it.
		applySearchResult(SearchType.getId(),"");
	}

	@Override
	public void onCancel()
	{
		// After a recreation, the first cancel only clears the flag. Later cancels apply an empty
		// result, the same as onDismiss.
		if (mConfigChanged)
    		mConfigChanged = false;
    	else
    		applySearchResult(SearchType.getId(),"");
	}
}
