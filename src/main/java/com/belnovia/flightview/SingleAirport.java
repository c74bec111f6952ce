/*
 * Shows one airport's pages (arrivals, departures, delays, current weather, seven-day forecast,
 * directions) as fragments chosen from an action-bar list spinner. A spinner mode, computed once
 * from the stored delay summary, the elite flag, the local airport database and the server FIDS
 * list, decides which spinner array is shown and how far spinner positions are shifted from the
 * TAB_* ids. onCreate turns the requested TAB id into a spinner position, and
 * onNavigationItemSelected turns the chosen position back into a TAB id before swapping in the
 * cached or new fragment. Search queries from new intents or the search dialog go to the arrivals
 * or departures fragment when one is showing, and the current TAB id is kept in saved state.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SearchEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.fragments.CurrentWeather;
import com.belnovia.fragments.Delays;
import com.belnovia.fragments.DirectionsFragment;
import com.belnovia.fragments.FIDS;
import com.belnovia.fragments.SevenDayForecast;
import com.belnovia.search.SearchType;
import com.google.android.gms.maps.GoogleMap;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own list-navigation listener and its own search-dialog cancel/dismiss
 * listener, so spinner choices and search events both come back into the methods below.
 */
public class SingleAirport extends com.belnovia.common.BaseAppCompatActivity implements
ActionBar.OnNavigationListener, SearchManager.OnCancelListener, SearchManager.OnDismissListener 
{
    protected static final String TAG = SingleAirport.class.getSimpleName();
    
    /**
     * Cache for getSpinnerMode: it stays SPINNERMODE_INIT until the first call computes a mode,
     * and that mode is then kept for the life of this activity instance.
     */
    private int mSpinnerMode = SPINNERMODE_INIT;
    /**
     * The six modes after INIT differ in whether the arrivals/departures (FIDS) pages and the
     * Delays page appear; each mode has its own spinner array in onCreate and its own position
     * offset in onCreate and onNavigationItemSelected.
     */
    public static final int SPINNERMODE_INIT = -1;
    public static final int SPINNERMODE_ELITE = 0;
    public static final int SPINNERMODE_ELITENODELAY = 1;
    public static final int SPINNERMODE_ELITENOFIDS = 2;
    public static final int SPINNERMODE_ELITENOFIDSORDELAY = 3;
    public static final int SPINNERMODE_NOTELITE = 4;
    public static final int SPINNERMODE_NOTELITENODELAY = 5;

    /**
     * Bundle keys; SELECTED_PAGE_ID holds a TAB_* id both in the starting intent's extras and in
     * saved instance state.
     */
    public static final String 
            CALLING_PAGE = "calling_page",
            SELECTED_PAGE_ID = "selectedPageId";

     //pages
    public static final int 
            PAGE_TOP = 0,
            PAGE_FLIGHTDETAILS = 1,
            PAGE_DELAYLIST = 2;
            
    //tabs
    public static final int TAB_ARRIVALS = 0;
    /**
     * With TAB_ARRIVALS these ids number the full page list from 0 to 5; in SPINNERMODE_ELITE a
     * spinner position is used as the TAB id unchanged, while the other modes add an offset.
     */
    public static final int TAB_DEPARTURES = 1;
    public static final int TAB_DELAYS = 2;
    public static final int TAB_WEATHER = 3;
    public static final int TAB_SEVENDAY = 4;
    public static final int TAB_DIRECTIONS = 5;
    
    /**
     * Pairs a TAB id with a display title and the fragment tag used in the replace transaction, so
     * the same fragment can be found again by tag after recreation.
     */
    public class Page {
        int id;
        String title;
        String tag;
        
        public Page(int id, String title, String tag) {
            this.id = id;
            this.title = title;
            this.tag = tag;
        }
    }
    /**
     * The current page is tested by reference (mSelectedPage == ARRIVALS), so these instances
     * identify pages by identity rather than by id.
     */
    protected Page ARRIVALS = new Page(TAB_ARRIVALS,    "Arrivals",     "arrivals");
    protected Page DEPARTURES = new Page(TAB_DEPARTURES,  "Departures",   "departures"); 
    protected Page DELAYS = new Page(TAB_DELAYS,    "Delays",       "delays");
    protected Page WEATHER = new Page(TAB_WEATHER,   "Weather",      "weather");
    protected Page SEVENDAY = new Page(TAB_SEVENDAY,  "7 Day",        "sevenday");
    protected Page DIRECTIONS = new Page(TAB_DIRECTIONS, "Directions",   "directions");
    
    /**
     * Set only in onNavigationItemSelected; while it is null, search results are dropped, no
     * directions menu is built and no page id is saved.
     */
    protected Page mSelectedPage = null;
    protected Activity mCtx = null;
    protected String mAirportCode = null;

    protected GoogleMap mMap = null;
    
    /**
     * Each is filled on first selection of its page, from the fragment manager by tag if present,
     * otherwise newly created, and reused on later selections.
     */
    protected Fragment mArrivalsFragment = null,
                       mDeparturesFragment = null,
                       mDelaysFragment = null,
                       mCurrentWeather = null,
                       mSevenDay = null;
    protected DirectionsFragment mDirections = null;
    
    protected int mParent = -1;

    /**
     * Maps the PAGE_* ids to an activity class each; filled once by the static block below.
     */
    public static Map<Integer,Class<?>> activityMap =
        new HashMap<Integer, Class<?>>();
        
    // Initialize the mapping of parent ids to activities
    static {
        activityMap.put(PAGE_TOP, FlightViewPhoneActivity.class);
        activityMap.put(PAGE_FLIGHTDETAILS, SingleFlight.class);
        activityMap.put(PAGE_DELAYLIST, AirportDelayList.class);
    }

    /**
     * Sets the inherited skipAdActions flag at construction, before any lifecycle method runs.
     */
    public SingleAirport() {
        skipAdActions = true;
    }
    
    /**
     * Cancel and dismiss both send an empty query, so the FIDS page on screen gets a blank search
     * applied.
     */
    @Override
    public void onCancel() {
        //some search box has gone blank
        applySearchResult(SearchType.getId(), "");
    }

    @Override
    public void onDismiss() {
        //some search box has gone blank
        applySearchResult(SearchType.getId(), "");
    }
    
    /**
     * Handle search results embedded in the intent
     */    
    @Override
    protected void onNewIntent(Intent intent) {
        // The keyboard is hidden only when a view has focus; with none, the query is still
        // handled.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Lookup order is the data string, then the "user_query" extra, then the "query" extra;
        // "query" is read only when a "user_query" extra exists but gives null, and a null query
        // is passed on as is.
        String query = intent.getDataString();
        
        // 2nd try to get the user_query
        if (query == null && intent.hasExtra("user_query")){
            query = intent.getStringExtra("user_query");

            //last ditch effort to get query
            if (query == null && intent.hasExtra("query")) {
                query = intent.getStringExtra("query");
            }
        }

        applySearchResult(SearchType.getId(), query);
        
        super.onNewIntent(intent);
    }

    /**
     * Only the arrivals and departures pages take search results; on any other page, or before
     * that page's fragment exists, the query is dropped.
     */
    private void applySearchResult(int searchId, String query) {
        if (mSelectedPage == ARRIVALS) {
            if (mArrivalsFragment != null)
                ((FIDS) mArrivalsFragment).applySearchResult(searchId, query);
        }
        else if (mSelectedPage == DEPARTURES) {
            if (mDeparturesFragment != null)
                ((FIDS) mDeparturesFragment).applySearchResult(searchId, query);
        }
    }
    
    /**
     * Works out the mode from two facts, whether the airport is on the delay list and (for elite
     * users only) whether it has FIDS data, and stores it in mSpinnerMode.
     */
    private int getSpinnerMode() {
        // if set already, return mSpinnerMode immediately
        if (mSpinnerMode != SPINNERMODE_INIT)
            return mSpinnerMode;
        
        // determine if airport is on the Delay list
        boolean onDelayList = false;
        // The summary is a '|'-separated list of codes matched without case; for example "BOS|ORD"
        // with code "ord" sets onDelayList. mAirportCode is dereferenced here, so it must be set
        // whenever a summary exists.
        String delays = Util.getAirportDelaySummary(mCtx);
        if (delays != null) {
            String[] codes = delays.split("\\|");
            for (int i=0; i<codes.length; i++) {
                if (mAirportCode.equalsIgnoreCase(codes[i])) {
                    onDelayList = true;
                    break;
                }
            }
        }

        //not elite --> spinner should have no fids, maybe no delays
        if (!Util.isElite(mCtx)) {
            // Non-elite modes never include the FIDS pages, so only the delay check matters here.
            if (onDelayList)
                mSpinnerMode = SPINNERMODE_NOTELITE;
            else
                mSpinnerMode = SPINNERMODE_NOTELITENODELAY;
        }

        else {              //user is elite
            boolean onFidsList = false;
            // check if airport is local (default) fids airport
            
            AirportDbHelper adb = new AirportDbHelper(mCtx);
            // The local database is checked first; the helper is opened and closed around the
            // single lookup.
            adb.open();
            onFidsList = adb.fetchAirportFIDS(mAirportCode);
            adb.close();

            // if no local fids entry, check server fids list
            if (!onFidsList) {
                // Padding both sides with tabs makes only whole entries match: "BOS\tORD" becomes
                // "\tBOS\tORD\t", which contains "\tORD\t" but not "\tOR\t".
                String fidsAirports = Util.getFidsAirports(mCtx);
                // The code must match a whole entry of the server list string, not part of a
                // longer code.
                onFidsList = ("\t" + fidsAirports + "\t").contains("\t" + mAirportCode + "\t");
            }
    
            // Elite users get FIDS pages only for FIDS airports and a Delays page only for
            // airports on the delay list, giving four modes.
            if (onFidsList) { // FIDS available for airport
                if (onDelayList)
                    mSpinnerMode = SPINNERMODE_ELITE;
                else
                    mSpinnerMode = SPINNERMODE_ELITENODELAY;
            } else {    // FIDS not available for airport
                if (onDelayList)
                    mSpinnerMode = SPINNERMODE_ELITENOFIDS;
                else
                    mSpinnerMode = SPINNERMODE_ELITENOFIDSORDELAY;
            }
        }
        
        return mSpinnerMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before the page fragments are put into R.id.root by
        // onNavigationItemSelected.
        setContentView(R.layout.singleairport);
        
        // The requested page is a TAB_* id, from the extras or from saved state. It defaults to
        // TAB_DELAYS.
        Intent intent;
        
        //set local context
        mCtx = this;
 
        Bundle extras = null;
        
        // Fetch the intent provided by the starting activity
        int selectedPageId = TAB_DELAYS;
        // The intent supplies the airport code under "code" and the requested TAB id; with no
        // extras both fall back, the page to TAB_DELAYS.
        intent = getIntent();
        if (intent != null) {
            extras = intent.getExtras();
            
            // Fetch the airport code from the intent
            mAirportCode = (extras != null ? extras.getString("code") : null);
        
            // Fetch the tab in the intent
            selectedPageId = (extras != null ? extras.getInt(SELECTED_PAGE_ID, TAB_DELAYS) : TAB_DELAYS);
        }
        
        // Now, if there is a saved instance state, fetch the tab from it instead
        if (savedInstanceState != null) {
            // Saved state always overrides the page id, but supplies the airport code only when
            // the intent had none.
            if (mAirportCode == null) {
                mAirportCode = savedInstanceState.getString("code");
            }
            selectedPageId = savedInstanceState.getInt(SELECTED_PAGE_ID, selectedPageId);
        }
        
        // find real selected page id for elite / notelite modes
        switch (getSpinnerMode()) {
            // This is the first getSpinnerMode call, so it must come after mAirportCode is read.
            // Each case subtracts the pages missing from the mode's list; for example TAB_WEATHER
            // 3 becomes 1 in SPINNERMODE_ELITENOFIDS, and 2 in SPINNERMODE_ELITENODELAY.
            case SPINNERMODE_INIT:
            case SPINNERMODE_ELITE:
                break;
            case SPINNERMODE_ELITENODELAY:
                // if selected page is GREATER THAN Delays, decrement it
                if (selectedPageId > TAB_DELAYS)
                    selectedPageId--;
                break;
            case SPINNERMODE_ELITENOFIDS:
                selectedPageId = selectedPageId - 2;
                break;
            case SPINNERMODE_ELITENOFIDSORDELAY:
                selectedPageId = selectedPageId - 3;
                break;
            case SPINNERMODE_NOTELITE:
                selectedPageId = selectedPageId - 2;
                break;
            case SPINNERMODE_NOTELITENODELAY:
                selectedPageId = selectedPageId - 3;
                break;
        }
        // Clamps ids that fall before the first page; for example the default TAB_DELAYS 2 in
        // SPINNERMODE_NOTELITENODELAY gives -1, which becomes 0.
        if (selectedPageId < 0)
            selectedPageId = 0;
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            setupToolbar(actionBar, null, false, true);

            // List navigation turns the action-bar title area into the page spinner that drives
            // onNavigationItemSelected.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            
            // The spinner array follows the mode already cached by the switch above, so the list
            // shown matches the offsets used for positions.
            ArrayAdapter<CharSequence> aa = null;
            switch (getSpinnerMode()) {
                case SPINNERMODE_ELITE:
                    aa = ArrayAdapter.createFromResource(this, R.array.airports_navigation, R.layout.spinner_whitetext);
                    break;
                case SPINNERMODE_ELITENODELAY:
                    aa = ArrayAdapter.createFromResource(this, R.array.airports_navigation_nodelay, R.layout.spinner_whitetext);
                    break;
                case SPINNERMODE_ELITENOFIDS:
                    aa = ArrayAdapter.createFromResource(this, R.array.airports_navigation_nofids, R.layout.spinner_whitetext);
                    break;
                case SPINNERMODE_ELITENOFIDSORDELAY:
                    aa = ArrayAdapter.createFromResource(this, R.array.airports_navigation_nofidsordelay, R.layout.spinner_whitetext);
                    break;
                case SPINNERMODE_NOTELITE:
                    aa = ArrayAdapter.createFromResource(this, R.array.airports_navigation_notelite, R.layout.spinner_whitetext);
                    break;
                case SPINNERMODE_NOTELITENODELAY:
                    aa = ArrayAdapter.createFromResource(this, R.array.airports_navigation_notelitenodelay, R.layout.spinner_whitetext);
                    break;
            }
            actionBar.setListNavigationCallbacks(aa, this);
            
            // The value passed here is a spinner position, already shifted for the mode, not a TAB
            // id.
            actionBar.setSelectedNavigationItem(selectedPageId);
        }
    }

    /*
     * If the the user selects an item from the ActionBar (spinner)
     */
    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        // find real position of selected page for elite / notelite modes
        switch (getSpinnerMode()) {
            // Turns a spinner position back into a TAB id by adding the pages missing before it;
            // for example position 0 in SPINNERMODE_ELITENOFIDSORDELAY becomes 3, TAB_WEATHER, and
            // in SPINNERMODE_ELITENODELAY positions 0 and 1 stay, while 2 becomes 3.
            case SPINNERMODE_INIT:
            case SPINNERMODE_ELITE:
                break;
            case SPINNERMODE_ELITENODELAY:
                // if selected position is past the missing Delays page, increment it
                if (position > 1)
                    position++;
                break;
            case SPINNERMODE_ELITENOFIDS:
                position = position + 2;                                // skips arrivals, departures
                break;
            case SPINNERMODE_ELITENOFIDSORDELAY:
                position = position +3;                                 // skips arrivals, departures, delays
                break;
            case SPINNERMODE_NOTELITE:
                position = position + 2;                                // skips arrivals, departures
                break;
            case SPINNERMODE_NOTELITENODELAY:
                position = position +3;                                 // skips arrivals, departures, delays
                break;
        }
        
        Fragment selectedFragment = null;
        // Each page reuses its cached fragment, else finds one by tag, else creates one; the two
        // FIDS fragments differ only in the "direction" argument, 0 for arrivals and 1 for
        // departures.
        switch (position) {
            case TAB_ARRIVALS:
                if (mArrivalsFragment == null) {
                    mArrivalsFragment =
                            getSupportFragmentManager().findFragmentByTag(ARRIVALS.tag);
                    if (mArrivalsFragment == null) {
                        mArrivalsFragment = new FIDS();
                        Bundle b = new Bundle();
                        b.putInt("direction",0);
                        mArrivalsFragment.setArguments(b);
                    }
                }
                selectedFragment = mArrivalsFragment;
                mSelectedPage = ARRIVALS;
                break;

            case TAB_DEPARTURES:
                if (mDeparturesFragment == null) {
                    mDeparturesFragment =
                            getSupportFragmentManager().findFragmentByTag(DEPARTURES.tag);
                    if (mDeparturesFragment == null) {
                        mDeparturesFragment = new FIDS();
                        Bundle b = new Bundle();
                        b.putInt("direction",1);
                        mDeparturesFragment.setArguments(b);
                    }
                }
                selectedFragment = mDeparturesFragment;
                mSelectedPage = DEPARTURES;
                break;
                
            case TAB_DELAYS:                                             
                if (mDelaysFragment == null) {
                    mDelaysFragment =
                            getSupportFragmentManager().findFragmentByTag(DELAYS.tag);
                    if (mDelaysFragment == null)
                        mDelaysFragment = new Delays();
                }
                selectedFragment = mDelaysFragment;
                mSelectedPage = DELAYS;
                break;
                
            case TAB_WEATHER:
                if (mCurrentWeather == null) {
                    mCurrentWeather =
                            getSupportFragmentManager().findFragmentByTag(WEATHER.tag);
                    if (mCurrentWeather == null)
                        mCurrentWeather = new CurrentWeather();
                }
                selectedFragment = mCurrentWeather;
                mSelectedPage = WEATHER;
                break;
                
            case TAB_SEVENDAY:                                              
                if (mSevenDay == null) {
                    mSevenDay =
                            getSupportFragmentManager().findFragmentByTag(SEVENDAY.tag);
                    if (mSevenDay == null)
                        mSevenDay = new SevenDayForecast();
                }
                selectedFragment = mSevenDay;
                mSelectedPage = SEVENDAY;
                break;
                
            case TAB_DIRECTIONS:
                // Directions are shown only when the database has coordinates for the airport.
                AirportDbHelper adb = new AirportDbHelper(mCtx);
                adb.open();
                String latLong = adb.fetchAirportLatLong(mAirportCode);
                adb.close();

                boolean hasCoordinates = false;

                // A null, empty or "," value counts as no coordinates; then selectedFragment stays
                // null, no transaction runs and mSelectedPage keeps the previous page.
                if (latLong != null && !latLong.equals("") && !latLong.equals(",")) {
                    hasCoordinates = true;
                }

                if (hasCoordinates) {                        // airport coordinates available
                    if (mDirections == null) {
                        mDirections = (DirectionsFragment)
                           getSupportFragmentManager().findFragmentByTag(DIRECTIONS.tag);
                        if (mDirections == null)
                            mDirections = new DirectionsFragment();
                    }
                    selectedFragment = mDirections;
                    mSelectedPage = DIRECTIONS;
                }
                break;
        }
        
        // A position that matches no TAB id also leaves selectedFragment null, so the current page
        // stays on screen.
        if (selectedFragment != null) {
            
            try {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The page tag is given so that the lookups by tag above find this fragment later;
                // any exception from building or committing the transaction is printed and
                // swallowed, leaving the old page in place.
                ft.replace(R.id.root, selectedFragment, mSelectedPage.tag);
                ft.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // The selection is always reported as handled, even when no fragment was swapped.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        // The shared helper gets the item first; the navigate item is tried only if the helper did
        // not handle it, and since that branch leaves result false, super also sees the item.
        result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
        
        if (!result) {
            switch (item.getItemId()) {
                case R.id.menu_navigate:
                    // If the directions fragment exists, tell it to navigate
                    if (mDirections != null) {
                        mDirections.handleNavigation();
                    }
            }
        }
        
        if (!result)
            result = super.onOptionsItemSelected(item);
        
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Only the directions page adds a menu item. Before Honeycomb it builds an overflow
        // submenu and keeps mMenu and mSubMenu for onKeyUp; later versions inflate
        // R.menu.navigate.
        if (mSelectedPage != null) {
            if (mSelectedPage == DIRECTIONS) {
               if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    mMenu = menu;
                    mSubMenu = menu.addSubMenu("");
                    mSubMenu.add(Menu.NONE, R.id.menu_navigate, 100, "Navigate");
                   
                    MenuItem mi = mSubMenu.getItem();
                    mi.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
                    return super.onCreateOptionsMenu(menu);
               } else {
                   // Inflate menu resource file.
                   MenuInflater inflater = getMenuInflater();
                   inflater.inflate(R.menu.navigate, menu);
               }
            }
            
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    // Workaround just for pre-Honeycomb because overflow menu isn't triggered with onKeyUp
    private Menu mMenu = null;
    private SubMenu mSubMenu = null;
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // mMenu is set only on the pre-Honeycomb directions path, so only there does the Menu key
        // open the submenu; other keys, or no submenu, go to super.
        if (mMenu != null && keyCode == KeyEvent.KEYCODE_MENU) {
            mMenu.performIdentifierAction(mSubMenu.getItem().getItemId(), 0);
            return true;
        }
        
        return super.onKeyUp(keyCode, event);
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
       return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSelectedPage != null) {
            // The TAB id is saved rather than the spinner position, because onCreate applies the
            // mode offset again when it reads it back.
            outState.putInt(SELECTED_PAGE_ID, mSelectedPage.id);
        }
    }
    
    @Override
    public boolean onSearchRequested() {
        // The listeners are registered before the dialog opens so its cancel or dismiss reaches
        // onCancel and onDismiss; the search starts with an empty query and is not a global
        // search.
        SearchManager sm = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        sm.setOnCancelListener(this);
        sm.setOnDismissListener(this);
        startSearch("", false, null, false);
        return true;
    }

    @Override
    public boolean onSearchRequested(SearchEvent event) {
        return super.onSearchRequested(event);
    }
}
