/*
 * Shows a day-by-day weather forecast for one airport code as a list, with a footer of links to
 * more weather pages. onCreateView works out the offline flag and airport code from the activity
 * intent extras or the saved state. It opens a database helper, binds the header views through
 * loadView, and then either shows the cached forecast or starts a network fetch. refreshWeather
 * shows a cancelable progress dialog and runs a query that reports back through mHandler. The
 * handler keeps the new forecast only when its conditions text is non-empty, then redraws through
 * displayWeather. The refresh menu item goes through handleRefresh into the same fetch.
 */
package com.belnovia.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnovia.analytics.HitInfo;
import com.belnovia.common.BaseAppCompatFragment;
import com.belnovia.common.SimpleAdapter;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilWeather;
import com.belnovia.flightview.WebView;
import com.belnovia.fvxml.Flight;
import com.belnovia.weather.GetCombined7DaysWeatherForecast;

import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SevenDayForecast extends BaseAppCompatFragment {
    
    /**
     * Closed and reopened on every onCreateView, and closed and set to null in onDestroy.
     */
    private FlightViewDbHelper mDbHelper = null;
    /**
     * Non-null only while a fetch dialog may be showing. It is dismissed and cleared by the cancel
     * listener, by mHandler and by onPause.
     */
    private ProgressDialog mProgress = null;

    /**
     * mUpdatingText is shown only during a manual refresh, while the "updated" label and time are
     * hidden.
     */
    private TextView mUpdatingText = null;
    private TextView mUpdatedLabelText = null;
    private TextView mUpdatedText = null;

    private AppCompatActivity mCtx = null;
    
    /**
     * A null value means the flag is not resolved yet. Because the instance is retained, a later
     * onCreateView keeps the resolved value and does not read it again.
     */
    private Boolean mOffline = null;
    
    /**
     * Used for the database lookups, the weather query, ad targeting and analytics.
     */
    private String mAirportCode = null;

    /**
     * displayWeather switches between these two: the forecast list, or the no-weather placeholder.
     */
    private View mWeatherLayout = null, mNoWeather = null;

    private Menu mMenu = null;  // Main app menu
    private SubMenu mSubMenu = null;  // Sub-menu displayed when the user touches the "..." button
    
    /**
     * Starts as the cached database copy. It is replaced only by a query result whose conditions
     * text is non-empty.
     */
    private UtilWeather mWeather;
    /**
     * The latest query started by refreshWeather. mHandler reads its result and offline status.
     */
    private GetCombined7DaysWeatherForecast mWeatherQuery;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d("SevenDayForecast", "onCreateView() called");
        mCtx=(AppCompatActivity)getActivity();
        // The retained instance keeps mOffline, mWeather and mAirportCode across configuration
        // changes, so the checks below can skip work already done.
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.sevendayforecast, container, false);
        setHasOptionsMenu(true);
    	Bundle extras = null;
        if ( mCtx.getIntent() != null ) {
            extras = mCtx.getIntent().getExtras();
        }
        
        // Resolved once per instance. When both exist, saved state wins over extras because it is
        // read second.
        if (mOffline == null)
        {
            // Bundle.getBoolean returns false for a missing key, so mOffline is non-null after
            // this whenever extras exist.
            if (extras != null) // Cold start
                {
                mOffline = extras.getBoolean("offline");
                }
        
                if (savedInstanceState != null) // Warm start
                {
                    mOffline=savedInstanceState.getBoolean("offline");
                }
                
                if (mOffline == null)
                    mOffline=false;
        }
        
        // The intent extra is applied after the saved code, so it wins. Example: saved "A" and
        // extra "B" give "B".
        if (savedInstanceState != null) // Normal start
        {
            mAirportCode=savedInstanceState.getString("code");
        }
        
        if (extras != null) // Notification start
        {
            mAirportCode = extras.getString("code");
        }
        // With a retained instance, an earlier view's helper may still be open. Close it before
        // opening a new one.
        if (mDbHelper != null) {
            mDbHelper.close();
        }
        mDbHelper = new FlightViewDbHelper(mCtx);
        mDbHelper.open();
        // Must run before displayWeather or refreshWeather, because both use the view fields that
        // loadView sets.
        loadView(v);
        // A null cached forecast, or cached current weather without forecast days, starts a
        // network fetch. Its result arrives later through mHandler, which calls displayWeather(null).
        mWeather = mDbHelper.fetchUtilWeather(mAirportCode);
        if ( mWeather == null || mWeather.mForecastDays == 0 ) {
            refreshWeather();
        } else {
            displayWeather(v);
        }
        return v;
    }
    
    /**
     * Uses the passed view, or else the fragment's current view, and does nothing when neither
     * exists. The title falls back to the raw airport code when the database has no name or an
     * empty one.
     */
    private void loadView(View v) {
        if ( v == null ) {
            v = getView();
        }
        if ( v == null ) {
            return;
        }
        mWeatherLayout = v.findViewById(R.id.list);
        mNoWeather = v.findViewById(R.id.noweather);
        // fill in airport name
        TextView tv = (TextView) v.findViewById(R.id.airportname);
        AirportDbHelper db = new AirportDbHelper(mCtx);
        db.open();
        String n = db.fetchAirportName(mAirportCode);
        db.close();
        if (n == null || n.equals("")) {
            tv.setText(mAirportCode);
        } else {
            tv.setText(n);
        }
        mUpdatingText = (TextView) v.findViewById(R.id.updating);
        mUpdatingText.setVisibility(View.GONE);
        mUpdatedLabelText = (TextView) v.findViewById(R.id.updatedlabel);
        mUpdatedText = (TextView) v.findViewById(R.id.updated);

        // Ad targeting comes from getDfpTargetingParameters: the page id plus the airport code.
        mAdHelper.loadAdLayout(this.getDfpTargetingParameters());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
        cleanup();
    }

    /**
     * Does nothing without a view. Otherwise it removes the click listeners from the menu and
     * refresh views when they are present. When the list has no footer, it also clears the
     * listeners on a newly inflated footer and drops the list adapter.
     */
    protected void cleanup() {
        View v = getView();
        if ( v == null ) {
            return;
        }
        View iv = v.findViewById(R.id.menu);
        if (iv != null) {
            iv.setOnClickListener(null);
        }
        iv = v.findViewById(R.id.refresh);
        if (iv != null) {
            iv.setOnClickListener(null);
        }
        ListView lv = (ListView) v.findViewById(R.id.list);
        if (lv != null && lv.getFooterViewsCount() < 1) {
            View foot = mCtx.getLayoutInflater().inflate(R.layout.sevendayforecast_footer, null);
            iv = foot.findViewById(R.id.moreinfo);
            iv.setOnClickListener(null);
            iv = foot.findViewById(R.id.fifteenday);
            iv.setOnClickListener(null);
            iv = foot.findViewById(R.id.accuweather);
            iv.setOnClickListener(null);
            lv.setAdapter(null);
        }
    }

    /**
     * Takes the forecast branch only when mWeather has non-empty conditions; otherwise it shows
     * the no-weather view. It needs loadView to have run first, since it uses mWeatherLayout,
     * mNoWeather and the update labels.
     */
    private void displayWeather(View v) {
        if ( v == null ) {
            v = getView();
        }
        if ( v == null ) {
            return;
        }
        
        if (mWeather != null && mWeather.mConditions != null && !mWeather.mConditions.equals("")) {
            mWeatherLayout.setVisibility(View.VISIBLE);
            mNoWeather.setVisibility(View.GONE);
            mUpdatingText.setVisibility(View.GONE);
            mUpdatedLabelText.setVisibility(View.VISIBLE);
            mUpdatedText.setVisibility(View.VISIBLE);
            // Offline data gets a red "offline" label; fresh data gets a white "updated" label.
            if (mOffline) {
                mUpdatedLabelText.setText(R.string.offline_colon);
                mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
            } else {
                mUpdatedLabelText.setText(R.string.updated_colon);
                mUpdatedLabelText
                        .setTextColor(getResources().getColor(android.R.color.white));
            }
            // If mUpdated fails to parse, the stack trace is printed and the time text keeps its
            // earlier value.
            try
            {
                Date date = Flight.DATECOMPAREFORMAT.parse(mWeather.mUpdated);
                mUpdatedText.setText(Util.formatUpdatedBottomTime(date,mCtx));
            } catch(Exception e)
            {
                e.printStackTrace();
            }
            
            // Create all lables in SimpleAdapter
            List<Map<String, Object>> aList = new ArrayList<Map<String, Object>>();
            // Each day gets one map; for example, mForecastDays of 7 gives 7 rows. Every per-day
            // list read here must hold at least mForecastDays entries, or get(n) throws.
            for (int n=0; n< mWeather.mForecastDays; n++) {
                HashMap<String, Object> m = new HashMap<String, Object>();
                m.put("daylabel", mWeather.mDayName.get(n));
                m.put("phrase", mWeather.mPhrase.get(n));
                m.put("icon", mWeather.mIcon.get(n));
                m.put("high", Util.weatherSingleStringUnits(mWeather.mHigh.get(n),mCtx));
                m.put("realfeelhigh", Util.weatherSingleStringUnits(mWeather.mRealFeelHigh.get(n),mCtx));
                m.put("precip", mWeather.mPrecip.get(n));
                m.put("nightphrase", mWeather.mNightPhrase.get(n));
                m.put("nighticon", mWeather.mNightIcon.get(n));
                m.put("low", Util.weatherSingleStringUnits(mWeather.mLow.get(n),mCtx));
                m.put("realfeelhighlow", Util.weatherSingleStringUnits(mWeather.mRealFeelLow.get(n),mCtx));
                m.put("nightprecip", mWeather.mNightPrecip.get(n));
                
                aList.add(m);
            }

            // Create resource and data-source arrays (this has to be the same as in SimpleAdapter creator)
            String[] from = new String[] {"daylabel", "phrase", "icon", "high", "realfeelhigh",
                                          "precip", "nightphrase", "nighticon", "low",
                                          "realfeelhighlow", "nightprecip"};
            int[] to = new int[] { R.id.daylabel, R.id.amdescription, R.id.amicon, R.id.amhi,
                                   R.id.amrealfeel, R.id.amprecip, R.id.pmdescription,
                                   R.id.pmicon, R.id.pmlo, R.id.pmrealfeel, R.id.pmprecip};
            // Instantiate the SimpleAdapter class
            SimpleAdapter ada = new SimpleAdapter(mCtx, aList, R.layout.sevendayforecast_entry, from, to);
            // Create a ViewBinder For later filling in our icon array
            android.widget.SimpleAdapter.ViewBinder binder = new android.widget.SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    if (view instanceof ImageView) {
                        ImageView iv = (ImageView)view;
                        // An icon code missing from CurrentWeather.weatherIcons falls through to
                        // return false, so the image is left unhandled here.
                        if (CurrentWeather.weatherIcons.containsKey(textRepresentation)) {
                             Integer i = CurrentWeather.weatherIcons.get(textRepresentation);
                             if (i != null) {
                                 iv.setImageResource(i);
                                 return true;
                             }
                        }
                    } else if (view instanceof TextView) {
                        TextView tv = (TextView) view;
                        try {
                            // get today's date
                            Date today = new Date();
                            // parse the date
                            Date time = Flight.DATECOMPAREFORMAT.parse(textRepresentation);
                            if(time != null) {
                                // if the year, month and day are the same, display today
                                if (time.getYear() == today.getYear() && 
                                    time.getMonth() == today.getMonth() &&
                                    time.getDate() == today.getDate()) {
                                    textRepresentation = "Today";
                                // otherwise, display the date as [weekday], [month] [day]
                                } else {
                                    // Other dates become an abbreviated weekday, a comma, then an
                                    // abbreviated month and day, formatted for the device locale.
                                    textRepresentation = DateUtils.formatDateTime(mCtx, time.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY) + ", " + DateUtils.formatDateTime(mCtx, time.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                                }
                            }
                        } catch (ParseException e) {}
                        tv.setText(textRepresentation);
                        // Every text view is reported as handled, whether or not it held a date.
                        return true;
                    } 
                    return false;
                }
               };
            // bind
            ada.setViewBinder(binder);

            // Fill in the ListView
            ListView lv = (ListView) v.findViewById(R.id.list);
            // The footer is added only once. On later redraws the count is already 1, so the links
            // are not added twice. It is also added before setAdapter on the first pass.
            if (lv.getFooterViewsCount() < 1) {
                View foot = mCtx.getLayoutInflater().inflate(R.layout.sevendayforecast_footer, null);
                lv.addFooterView(foot);
                // Builds a URL from the prefix string plus the URL-encoded airport latitude and
                // longitude. If the lookup throws, the URL keeps only what was appended before the
                // failure and is still opened.
                foot.findViewById(R.id.moreinfo).setOnClickListener(new View.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    public void onClick(View v) {
                        AirportDbHelper db = new AirportDbHelper(mCtx);
                        db.open();
                        String extra; 
                        StringBuilder url = new StringBuilder();
                        url.append(getString(R.string.accuweatherprefix));
                        try {
                            AirportDbHelper.LatLongString latlon = db.fetchAirportLatLongString(mAirportCode);
                            url.append("lat=");
                            url.append(URLEncoder.encode(latlon.latitude, "UTF-8"));
                            url.append("&lon=");
                            url.append(URLEncoder.encode(latlon.longitude, "UTF-8"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        db.close();
                        final int market = com.belnovia.flightview.Util.getMarket(getActivity());
                        // Market value 2 opens the URL in an external viewer. Any other value
                        // opens the in-app WebView with a title.
                        if (market == 2) {
                            Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse(url.toString()));
                            startActivity(i);
                        } else {
                            Intent myIntent = new Intent(mCtx, WebView.class);
                            extra = getString(R.string.currentweather);
                            myIntent.putExtra("title", extra);
                            myIntent.putExtra("url", url.toString());
                            startActivity(myIntent);
                        }
                    }
                });
                // Same coordinate URL and market branch as the more-info link, but the in-app page
                // is titled with the fifteen-day string.
                foot.findViewById(R.id.fifteenday).setOnClickListener(new View.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    public void onClick(View v) {
                        AirportDbHelper db = new AirportDbHelper(mCtx);
                        db.open();
                        String extra;
                        StringBuilder url = new StringBuilder();
                        url.append(getString(R.string.accuweatherprefix));
                        try {
                            AirportDbHelper.LatLongString latlon = db.fetchAirportLatLongString(mAirportCode);
                            url.append("lat=");
                            url.append(URLEncoder.encode(latlon.latitude, "UTF-8"));
                            url.append("&lon=");
                            url.append(URLEncoder.encode(latlon.longitude, "UTF-8"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        db.close();
                        final int market = Util.getMarket(getActivity());
                        if (market == 2) {
                            Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse(url.toString()));
                            startActivity(i);
                        } else {
                            Intent myIntent = new Intent(mCtx, WebView.class);
                            extra = getString(R.string.fifteenday);
                            myIntent.putExtra("title", extra);
                            myIntent.putExtra("url", url.toString());
                            startActivity(myIntent);
                        }
                    }
                });
                // Opens the fixed home-page string, with no airport lookup.
                foot.findViewById(R.id.accuweather).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final int market = Util.getMarket(getActivity());
                        if (market == 2) {
                            Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse(getString(R.string.accuweatherhome)));
                            startActivity(i);
                        } else {
                            Intent myIntent = new Intent(mCtx, WebView.class);
                            String extra = getString(R.string.accuweather);
                            myIntent.putExtra("title", extra);
                            myIntent.putExtra("url", getString(R.string.accuweatherhome));
                            startActivity(myIntent);
                        }
                    }
                });
            }
            // A new adapter is set on every call, so the rows always match the current mWeather.
            lv.setAdapter(ada);
        } else {
            mWeatherLayout.setVisibility(View.GONE);
            mNoWeather.setVisibility(View.VISIBLE);
            mUpdatingText.setVisibility(View.GONE);
            // Online, the label and time visibility are left as they were; only offline mode shows
            // the red "offline" label.
            if (mOffline) {
                mUpdatedLabelText.setVisibility(View.VISIBLE);
                mUpdatedText.setVisibility(View.GONE);
                mUpdatedLabelText.setText(R.string.offline);
                mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
            }
        }
    }

    /**
     * Cancelling the dialog only restores the header labels. The query keeps running and its
     * result still reaches mHandler.
     */
    private void refreshWeather() {
        mProgress = ProgressDialog.show(mCtx, "", "Downloading weather...", true, true,
                                            new DialogInterface.OnCancelListener() {
                                                public void onCancel(DialogInterface dialog) {
                                                    if (mProgress != null && mProgress.isShowing()) {
                                                        try
                                                        {
                                                            mProgress.dismiss();
                                                        } catch(Exception e)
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

        Vector<String> v = new Vector<String>();
        // The query takes a list of codes; here it holds just the one airport.
        v.add(mAirportCode);

        // Replaces mWeatherQuery before execute, so mHandler reads this query's result and offline
        // flag.
        mWeatherQuery = new GetCombined7DaysWeatherForecast(mCtx,v);
        mWeatherQuery.execute(mHandler);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Before Honeycomb, a single overflow sub-menu holds a Refresh item that is always shown
        // as an action. Newer versions inflate the refresh menu resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mMenu = menu;
            mSubMenu = menu.addSubMenu("");
            mSubMenu.add(0, R.id.menu_refresh, 100, "Refresh");
            MenuItem item = mSubMenu.getItem();
            item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            super.onCreateOptionsMenu(menu,inflater);
        } else {
            inflater.inflate(R.menu.refresh, menu);
            super.onCreateOptionsMenu(menu,inflater);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = false;
        // Only R.id.menu_refresh is handled here; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                rv = true;
                handleRefresh();
            }; break;
        }

        if (!rv) {
            rv = super.onOptionsItemSelected(item);
        }
        return rv;
    }

    /**
     * Shows the "updating" text and hides the updated label and time. displayWeather or the dialog
     * cancel restores them.
     */
    protected void handleRefresh() {
        mUpdatingText.setVisibility(View.VISIBLE);
        mUpdatedLabelText.setVisibility(View.GONE);
        mUpdatedText.setVisibility(View.GONE);
        refreshWeather();
    }
    
    /**
     * Created with no looper argument, so it runs on the thread that built the fragment. It first
     * copies the query's offline flag into mOffline. A failed fetch or empty conditions leaves the
     * earlier forecast in mWeather. It always redraws, then dismisses the dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mOffline != mWeatherQuery.getOffline()) {
                mOffline = mWeatherQuery.getOffline();
            }

            if (mWeatherQuery != null && mWeatherQuery.getResult())
            {
                UtilWeather wc = new UtilWeather(mWeatherQuery,mAirportCode);
                if (wc.mConditions != null && !wc.mConditions.equals("")) {
                    mWeather = wc;
                }
            }
            // Display even if we have a null response, this will get us to the no-weather view
            displayWeather(null);
            
            if (mProgress != null && mProgress.isShowing()) {
                try
                {
                    mProgress.dismiss();
                } catch(Exception e)
                {
                    e.printStackTrace();
                }
                mProgress = null;
            }
        }
    };
    
    @Override
    public void onPause()
    {
        // The dialog belongs to the activity window, so it is dismissed and cleared here. A result
        // arriving later then finds no dialog to close.
        if (mProgress != null && mProgress.isShowing()) {
            try
            {
                mProgress.dismiss();
            } catch(Exception e)
            {
                e.printStackTrace();
            }
            mProgress = null;
        }
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView under the same keys, "offline" and "code". Null values are not
        // written.
        if (mOffline != null)
            outState.putBoolean("offline", mOffline);
        if (mAirportCode != null)
            outState.putString("code", mAirportCode);
    }

    /**
     * The page id is fixed, and the one airport code is sent as both departure and arrival
     * airport.
     */
    public Map<String, String> getDfpTargetingParameters() {
        Map<String, String> tp = new HashMap<String, String>();
        tp.put("pageid", "WCC");
        tp.put("depapt", mAirportCode);
        tp.put("arrapt", mAirportCode);
        return tp;
    }

    @Override
    public String getAnalyticsScreenName() {
        return getString(R.string.screen_airport_wx_forecast);
    }

    @Override
    public HitInfo getAnalyticsHitInfo() {
        // Like the ad targeting, this reports the single airport as both departure and arrival.
        HitInfo hi = new HitInfo();
        hi.setDepartureAirportCode(mAirportCode);
        hi.setArrivalAirportCode(mAirportCode);
        return hi;
    }
}
