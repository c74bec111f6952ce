/*
 * For free builds, places a banner ad in the view with id ad. loadAdLayout builds a targeting map,
 * starts a DFPQuery and restarts a 30-second refresh timer. The query reports back through
 * DFPHandler, which either shows returned HTML in a WebView after filling $$name$$ placeholders,
 * or starts an Amazon ad, or falls back to an AdMob banner. AmazonAd is given mFallbackHandler,
 * which builds an AdMob banner when it gets a message. For paid builds only the placeholder view
 * is hidden.
 */
package com.belnovia.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.fvlad.AmazonAd;
import com.belnovia.fvlad.DFPJSONResponse;
import com.belnovia.fvlad.DFPQuery;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActionBarAdHelper {
    
    private Activity mCtx = null;
    /**
     * Found by id ad in loadAdLayout; null before that and after onDestroy, and each handler
     * checks it before touching views.
     */
    private ViewGroup mAdViewGroup = null;
    protected RelativeLayout.LayoutParams mAdLayoutParams = null;
    protected AdView mAdView = null;
    protected AmazonAd mAmazonAd = null;
    /**
     * WebView holding the current DFP ad; its height is the sign used here for whether the ad is
     * expanded (over 200) or still a banner.
     */
    protected WebView mWebView = null;
    protected DFPQuery mDFPQuery = null;
    /**
     * When set, the ad container and placeholder are looked up under this view instead of the
     * whole activity.
     */
    private View mAdParentView = null;
    protected String mAirportCode = null;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds this helper, so the view
     * work below runs on that thread.
     */
    private Handler mFallbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("FallbackHandler", "Fallback ad handler called");
			if (mAdViewGroup != null)
			{
				// fall back to an AdMob banner
				mAdViewGroup.removeAllViews();
				// The old content is removed first so only the new BANNER-size AdMob view is tied
				// to the container; its listener receives the container and layout params.
				mAdView = new AdView(mCtx);
		        mAdView.setAdUnitId(mCtx.getString(Util.getAdMobMediationId(mCtx)));
				mAdView.setAdSize(AdSize.BANNER);
				mAdView.setAdListener(new AdMobAdListener(mAdViewGroup, mAdView, mAdLayoutParams));
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			}
		}
    };

    // used for auto-refresh intervals
    private Timer mTimer = null;

    /**
     * Runs on the Timer's own thread, so it only posts an empty message and leaves the view work
     * to mTimerHandler.
     */
    private class AdRefreshTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            Log.d("AdRefreshTimerTask", "run() - executing ad refresh");
            mTimerHandler.sendEmptyMessage(0);
        }
    }

    private Handler mTimerHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // only need to reload if the ad was not shown.
            // Determine if ad was displayed by checking the size of the webview
            if ( mWebView != null && mWebView.getHeight() <= 200 )
            {
                // The reload also restarts the timer, because loadAdLayout cancels and reschedules
                // it; while mWebView is null nothing is refreshed.
                loadAdLayout();
            }
        }
    };

    // constructor
    public ActionBarAdHelper(Activity c)
    {
        mCtx = c;
    }

    /**
     * Returns true only for a BACK key-down while the DFP WebView is taller than 200 pixels; the
     * key-up of the same press, and every other key, return false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // if key press is back button,
        //    and the in-app ad is open, then close it, but don't close the app!
        if (mWebView != null && mWebView.getHeight() > 200   // kludge to determine if the ad is open
            && keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                // remove the old ad WebView
                mAdViewGroup.removeAllViews();
                mAdViewGroup.requestLayout();
                // Cleared before reloading so the height checks in onKeyDown and mTimerHandler see
                // no ad until DFPHandler installs a new WebView.
                mWebView = null; // indicates we don't have a current ad

                // now load a new DFP WebView
                loadAdLayout();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * The shorter overloads pass no extra targeting and keep the placeholder hidden.
     */
    public void loadAdLayout() {
    	loadAdLayout(null);
    }
    
    public void loadAdLayout(Map<String, String> customParms) {
    	loadAdLayout(customParms, false);
    }

    public void loadAdLayout(Map<String,String> customParms, boolean showAdPlaceholder)
    {
        if (Util.isFree(mCtx))
        {
            // Any earlier timer is cancelled first so repeated loads keep a single schedule: the
            // first refresh 30000 ms from now, then one every 30000 ms.
            if (mTimer != null)
            {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
                Log.d("ActionBarAdHelper", "loadAdLayout() - Ad Refresh timer cleared");
            }
            mTimer = new Timer();
            Log.d("ActionBarAdHelper", "loadAdLayout() - Ad Refresh timer created");
            mTimer.schedule(new AdRefreshTimerTask(), new Date(System.currentTimeMillis()+30000), 30000);

            // Use our saved parent view first, then fallback to activity
            View v;
            // The container is looked up again on each call, so a parent view set through
            // setAdParentView takes effect on the next load.
            if (mAdParentView != null)
            {
                v = mAdParentView;
                mAdViewGroup = (ViewGroup)v.findViewById(R.id.ad);
            }
            else
                mAdViewGroup = (ViewGroup)mCtx.findViewById(R.id.ad);

            // add the ad layout
            LocationHelper helper = LocationHelper.getInstance(mCtx);
            // Location fields come first, then DFP defaults, then caller parameters, each added
            // with putAll, so on a shared key the later source wins; a custom pageid, for example,
            // replaces "OTH".
            String[] eyes = {"prog2", "lclaa", "subaa", "admarea", "cntry"}; // fields we want to target on
            List<String> eyesGeo = Arrays.asList(eyes);
            Vector<String> vGeo = new Vector<String>(eyesGeo);
            Map<String,String> mapGeo = helper.getMap(vGeo);
            Map<String,String> mapDfp = getDfpTargetingParameters();
            mapGeo.putAll(mapDfp);
            
            if (customParms != null) {
            	mapGeo.putAll(customParms);
            }

            // Full width and content height; the same params are handed to every ad view the
            // handlers create.
            mAdLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            View adPlaceholderView;

            if (mAdParentView != null)
                adPlaceholderView = mAdParentView.findViewById(R.id.adplaceholder);
            else
                adPlaceholderView = mCtx.findViewById(R.id.adplaceholder);

            if (adPlaceholderView != null) {
                if (showAdPlaceholder) {
                    adPlaceholderView.setVisibility(View.VISIBLE);
                } else {
                    adPlaceholderView.setVisibility(View.GONE);
                }
            }

	        // A throwaway WebView is built only to read the default user agent string sent with
	        // the query, then destroyed.
	        WebView wv = new WebView(mCtx);
	        String mUserAgent = wv.getSettings().getUserAgentString();
	        wv.destroy();
	
	        // DFPHandler reads its results back through this field, so it must still point at the
	        // query whose answer is expected.
	        mDFPQuery = new DFPQuery(mapGeo,
	                new DFPHandler(),
	                mCtx,
	                0,
	                mUserAgent);
	
	        Log.d("ActionBarAdHelper", "loadAdLayout() - Done with DFP query");
        }
        else
        {
            // not a free app, so make the ad placeholder invisible
            
            View adPlaceholderView;

            // Paid builds start no timer and no query; only the placeholder is hidden.
            if (mAdParentView != null)
                adPlaceholderView = mAdParentView.findViewById(R.id.adplaceholder);
            else
                adPlaceholderView = mCtx.findViewById(R.id.adplaceholder);

            if (adPlaceholderView != null) {
                adPlaceholderView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the container and its click listener and stops refreshes; afterwards the handlers
     * skip view work because mAdViewGroup is null.
     */
    protected void onDestroy() {
        if (mAdViewGroup != null)
        {
            mAdViewGroup.removeAllViews();
            mAdViewGroup.setOnClickListener(null);
            mAdViewGroup = null;
        }

        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
            Log.d("ActionBarAdHelper", "onDestroy() - Ad Refresh timer cleared");
        }
    }

    /**
     * Stops refreshes; they start again only when loadAdLayout runs.
     */
    protected void onPause() {
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
            Log.d("ActionBarAdHelper", "onPause - Ad Refresh timer cleared");
        }
    }

    public void setAirportCode(String airportCode)
    {
        mAirportCode = airportCode;
    }

    protected void onResume() {
        if (mAirportCode != null)
        {
            if (!mAirportCode.equals(""))
            {
                
            }
        }
    }
    
    /**
     * Base targeting that subclasses can override; a new map is built on each call so callers may
     * change it.
     */
    public Map<String, String> getDfpTargetingParameters() {
        Map<String,String> mapDfp = new HashMap<String, String>();
        mapDfp.put("pageid", "OTH");
        return mapDfp;
    }
 
    public void setAdParentView(View v) {
        mAdParentView = v;
    }

    /**
     * Chooses what to show once the DFP query answers: HTML first, then Amazon, otherwise AdMob.
     */
    public class DFPHandler extends Handler {
        @Override
        public void handleMessage(Message msg)
        {
            String html = null;
            DFPJSONResponse dfpJson = null;

            if (mDFPQuery != null)
            {
                html = mDFPQuery.getHtml();
                dfpJson = mDFPQuery.getDfpJson();
            }

            if (html != null)
            {
                Log.d("AdRequest.DFPHandler", "html is not null - showing DFP Ad");
                LocationHelper helper = LocationHelper.getInstance(mCtx);
                // The non-greedy pattern captures each name between $$ pairs; for example "a
                // $$cntry$$ b" yields cntry, which is looked up through LocationHelper and
                // replaced by its value or by an empty string when none exists.
                String patternString = "\\$\\$(.+?)\\$\\$";
                Pattern pattern = Pattern.compile(patternString);
                Matcher matcher = pattern.matcher(html);
                Vector<String>vGeo = new Vector<String>();
                while(matcher.find())
                {
                 vGeo.add(matcher.group(1));
                }
                Map<String,String> geoMap = helper.getMap(vGeo);
                for(int x=0;x<vGeo.size(); x++)
                {
                    String geo = vGeo.elementAt(x);
                    String val = geoMap.get(geo);
                    if (val == null)
                        val = "";
                    geo = "$$" + geo + "$$";
                    html = html.replace(geo, val);
                }
                //get android ad layout and set it here
                if (mAdViewGroup != null)
                {
                    // remove old ad content
                    mAdViewGroup.removeAllViews();

                    mWebView = Util.getDFPWebView(mCtx, mAdViewGroup, mAdLayoutParams);

                    // Percent signs become the HTML entity so the content is not read as
                    // percent-escaped text when loaded as data.
                    html = html.replace("%", "&#37;");

                    // Without a base URL the HTML is loaded as plain data; with one, relative
                    // references resolve against it.
                    String baseUrl = mDFPQuery.getHtmlBaseUrl();
                    if (baseUrl == null)
                        mWebView.loadData(html, "text/html",null);
                    else
                        mWebView.loadDataWithBaseURL(baseUrl, html, "text/html", null, null);

                    mAdViewGroup.addView(mWebView);
                    // Raised above its siblings so the ad is not hidden by other views in the same
                    // parent.
                    mAdViewGroup.getParent().bringChildToFront(mAdViewGroup);
                }
            }
            else if ((dfpJson != null)
                     && ( ((dfpJson.A9Priority != null)
                           && dfpJson.A9Priority.equals("1"))
                          ||
                          ((dfpJson.action != null)
                           && dfpJson.action.equals("provider")
                           && (dfpJson.pid != null)
                           && dfpJson.pid.equals("amazon")) ) )
            {
                // Reached when the JSON has A9Priority "1", or action "provider" with pid
                // "amazon"; the appid from the JSON is passed to AmazonAd along with
                // mFallbackHandler.
                Log.d("AdRequest.DFPHandler", "requesting Amazon Ad");
                if (mAdViewGroup != null)
                {
                    // prepare ad layout
                    mAdViewGroup.removeAllViews();

                    mAmazonAd = new AmazonAd(
                                            mCtx,
                                            dfpJson.appid,
                                            mAdViewGroup,
                                            mAdLayoutParams,
                                            mFallbackHandler);
                }
            }
            else
            {
                // Any other result, including no HTML and no JSON, leads here; the previous AdMob
                // view is destroyed before a new one replaces it.
                Log.d("AdRequest.DFPHandler", "requesting AdMob ad");
                if (mAdViewGroup != null)
                {
                    // remove old ad content
                    mAdViewGroup.removeAllViews();
                    if (mAdView != null)
                        mAdView.destroy();

                    mAdView = new AdView(mCtx);
                    mAdView.setAdUnitId(mCtx.getString(Util.getAdMobMediationId(mCtx)));

                    // add to layout
                    mAdView.setAdSize(AdSize.BANNER);

                    mAdView.setAdListener(new AdMobAdListener(mAdViewGroup, mAdView, mAdLayoutParams));

                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
                }

            }
        }
    }
}
