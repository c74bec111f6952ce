/*
 * Shows a banner ad in the view with id ad when Util.isFree reports the free build. loadAdLayout
 * merges location keys from LocationHelper with getDfpTargetingParameters, starts a 30-second
 * refresh timer and issues a DFPQuery whose answer arrives in DFPHandler. That handler shows
 * returned HTML in a WebView, passes an Amazon provider answer to AmazonAd with mFallbackHandler,
 * or otherwise loads an AdMob banner. Timer ticks reach the UI thread through mTimerHandler and
 * reload only while the WebView is at most 200 pixels tall. A taller WebView is collapsed by Back
 * or reloaded on resume.
 */
package com.belnovia.common;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.fvlad.AmazonAd;
import com.belnovia.fvlad.DFPJSONResponse;
import com.belnovia.fvlad.DFPQuery;
import com.belnovia.userdb.SyncManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseListActivity extends ListActivity {
	/**
	 * Holds the activity itself, so inner handlers can use it as a Context and cast it to Activity
	 * for AdView.
	 */
	private Context mCtx = null;
	
	public BaseListActivity() {
		mCtx = this;
	}
	
	private ViewGroup mAdViewGroup = null;
	private RelativeLayout.LayoutParams mAdLayoutParams = null;
	private AdView mAdView = null;
    private AmazonAd mAmazonAd = null;
    private WebView mWebView = null;
    /**
     * Set once state is saved; onKeyDown then consumes every key until onResume clears it.
     */
    private boolean mOnSaveInstanceStateCalled = false;
    private DFPQuery mDFPQuery = null;
    /**
     * Given to AmazonAd; any message it receives replaces the ad container's contents with an
     * AdMob banner, and does nothing when no container was found.
     */
    private Handler mFallbackHandler = new Handler() {
    	public void handleMessage(android.os.Message msg) {
            Log.d("BaseActivity", "Fallback ad handler called");
    		if (mAdViewGroup != null) {
                mAdViewGroup.removeAllViews();
	    		mAdView = new AdView((Activity)mCtx);
		    	mAdView.setAdUnitId(mCtx.getString(Util.getAdMobMediationId(mCtx)));
		    	mAdView.setAdSize(AdSize.BANNER);
		    	mAdViewGroup.removeAllViews();
		    	mAdView.setAdListener(new AdMobAdListener());
		    	mAdViewGroup.addView(mAdView, mAdLayoutParams);
		    	AdRequest request = new AdRequest.Builder().build();
		    	mAdView.loadAd(request);
    		}
    	}
    };
    private Timer mTimer = null;
    /**
     * Created during construction, so its messages run on the activity's thread. A reload happens
     * only when a WebView ad exists and is at most 200 pixels tall, so it never happens while
     * mWebView is null.
     */
    private Handler mTimerHandler = new Handler() {
    	public void handleMessage(android.os.Message msg) {
            if (mWebView != null && mWebView.getHeight() <= 200) {
        		loadAdLayout();
            }
    	}
    };
    
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	mOnSaveInstanceStateCalled = true;
    }
    	
    /**
     * A WebView taller than 200 pixels counts as expanded: Back clears the container, drops the
     * WebView and requests a fresh ad, consuming the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	if (mWebView != null && mWebView.getHeight() > 200) {
    		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
    			mAdViewGroup.removeAllViews();
    			mAdViewGroup.requestLayout();
    			mWebView = null;
    			loadAdLayout();
    			return true;
    		}
    	}
    	
    	// After onSaveInstanceState, keys are consumed here and never reach super.
    	if (mOnSaveInstanceStateCalled) {
    		return true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    protected void loadAdLayout() {
    	loadAdLayout(null);
    }
    
    /**
     * Does nothing outside the free build. An existing timer is cancelled first, so only one
     * refresh schedule runs; the first tick is 30,000 ms from now, then every 30,000 ms.
     */
    protected void loadAdLayout(String adSpotId) {
        if (Util.isFree(this)) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
            
            mTimer = new Timer();
            mTimer.schedule(new AdRefreshTimerTask(), new Date(System.currentTimeMillis() + 30000L), 30000L);
        	
    		// Null when the layout has no R.id.ad; default params are then built, and the handlers
    		// skip all view work.
    		mAdViewGroup = (ViewGroup)findViewById(R.id.ad);
    		
	        // Add location targeting parameters
	    	LocationHelper locationHelper = LocationHelper.getInstance(this);
	    	Vector<String >userVec = new Vector<String>();
	    	userVec.add("prog2");
	    	userVec.add("lclaa");
	    	userVec.add("subaa");
	    	userVec.add("admarea");
	    	userVec.add("cntry");
	    	Map<String, String>userMap = locationHelper.getMap(userVec);
	    	
	    	// Now add page-specific DFP targeting parameters
	    	Map<String, String>DfpMap = getDfpTargetingParameters();
	    	// Merged second, so a page key with the same name replaces the location value.
	    	userMap.putAll(DfpMap);
 
	        if (mAdViewGroup == null) {
	          	mAdLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        } 
	        else {
	           	// Mutates the container's own params object, which the handlers then reuse for the
	           	// child ad views.
	           	mAdLayoutParams = (RelativeLayout.LayoutParams)mAdViewGroup.getLayoutParams();
	           	mAdLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
	        	mAdLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
	        }
	        
            // Get the user agent
            WebView newWebview = new WebView(mCtx);
            String ua = newWebview.getSettings().getUserAgentString();
            newWebview.destroy();
            
            // Kept in a field because DFPHandler reads the HTML, JSON and base URL back from this
            // query.
            mDFPQuery = new DFPQuery(userMap, new DFPHandler(), this, 0, ua);
            Log.d("AdMobAmazonTiming", "Done with DFP query");
        }
    }

    public void onAttachedToWindow() {
        // Requests a 32-bit RGBA window surface.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }


    protected void onDestroy()    //Perform any final cleanup before an activity is destroyed.
    {
		// Ad views and the timer are released before super.onDestroy.
		if (mAdViewGroup != null) {
			mAdViewGroup.removeAllViews();
			mAdViewGroup.setOnClickListener(null);
			mAdViewGroup = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		if (mAdView != null) {
			mAdView.setOnClickListener(null);
			mAdView.destroy();
		}
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        // Nulled so a later loadAdLayout starts from a fresh Timer.
        if (mTimer != null) {
        	mTimer.cancel();
        	mTimer.purge();
        	mTimer = null;
        }
        super.onPause();
    }
    
    @Override
    protected void onResume() {
    	new SyncManager(mCtx, false);
        // Clearing the flag lets onKeyDown pass keys to super again.
        mOnSaveInstanceStateCalled = false;
        
        if (mWebView != null && mWebView.getHeight() > 200) {
    		loadAdLayout();
    	}
        super.onResume();
    }
    
    /**
     * Runs on the Timer thread, so it only posts to mTimerHandler; views are touched on the UI
     * thread.
     */
    private class AdRefreshTimerTask extends TimerTask 
    {
        public void run() {
        	Log.d("BaseActivity", "AdRefreshTimerTask.run()");
        	mTimerHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Detaches the drawable's callback before clearing the image; a missing view is ignored.
     */
    public void clearDrawableCallback(int viewId) {
    	ImageView iv = (ImageView)findViewById(viewId);
    	if (iv != null) {
        	Drawable d = iv.getDrawable();
        	if (d != null) {
        		d.setCallback(null);
        	}
        	iv.setImageDrawable(null);
    	}
    }
    
    /**
     * Default targeting is one pageid entry; subclasses may override to add page keys.
     */
    public Map<String, String> getDfpTargetingParameters() {
    	Map<String, String>dfpMap = new HashMap<String, String>();
    	dfpMap.put("pageid", "OTH");
    	return dfpMap;
    }
       
    /**
     * Chooses the ad source in order: HTML first, then a JSON provider answer, else AdMob.
     */
    public class DFPHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String html = null;
            DFPJSONResponse dfpJson = null;
            if (mDFPQuery != null) {
				html = mDFPQuery.getHtml();
				dfpJson = mDFPQuery.getDfpJson();
			}

            if (html != null) {
            	Log.d("DFPHandler", "html is not null");
            	
        		LocationHelper locationHelper = LocationHelper.getInstance(mCtx);
		    	Vector<String> substitutionVec = new Vector<String>();
		    	// Non-greedy, so "$$a$$ x $$b$$" yields a and b, not "a$$ x $$b".
		    	Pattern pattern = Pattern.compile("\\$\\$(.+?)\\$\\$");
		    	Matcher matcher = pattern.matcher(html);
		    	while (matcher.find()) {
		    		substitutionVec.add(matcher.group(1));
		    	}
		    	Map<String, String> substitutionMap = locationHelper.getMap(substitutionVec);
		    	
		    	// swap in location-specific response
		    	for (int i = 0; i < substitutionVec.size(); ++i) {
		    		String key = substitutionVec.elementAt(i);
		    		String value = substitutionMap.get(key);
		    		// Unknown keys become empty strings, so no $$ token is left in the page.
		    		if (value == null) {
		    			value = "";
		    		}
		    		html = html.replace("$$" + key + "$$", value);
		    	}
				
            	if (mAdViewGroup != null) {
            		mAdViewGroup.removeAllViews();
                    mWebView = Util.getDFPWebView(mCtx, mAdViewGroup, mAdLayoutParams); 
                    // WebView.loadData treats '%' as the start of an escape, so each becomes the
                    // entity &#37;; both load paths get the escaped text.
                    String tmp = html.replace("%", "&#37;");  
                    String htmlBaseUrl = mDFPQuery.getHtmlBaseUrl();
	                  if (htmlBaseUrl == null) {
	                      mWebView.loadData(tmp, "text/html", null);
	                  } else {
	                      mWebView.loadDataWithBaseURL(htmlBaseUrl, tmp, "text/html", null, null);
	                  }
	                  
                  mAdViewGroup.addView(mWebView);
            	}
			}
			else if (dfpJson != null) {
            	Log.d("DFPHandler", "dfpJson is not null");
				// Only an action of provider with pid amazon is handled; any other JSON leaves the
				// container unchanged.
				if ((dfpJson.action.equals("provider")) && (dfpJson.pid.equals("amazon"))) {
			        if (mAdViewGroup != null) {
			        	mAdViewGroup.removeAllViews();
			            mAmazonAd = new AmazonAd(mCtx, dfpJson.appid, mAdViewGroup, 
			            		mAdLayoutParams, mFallbackHandler);
			        }
				}
			}
		    else {
            	Log.d("DFPHandler", "dfpJson is null");
		        // Neither HTML nor JSON: any old AdView is destroyed before a new AdMob banner is
		        // added and loaded.
		        if (mAdViewGroup != null) {
		        	mAdViewGroup.removeAllViews();
		        	if (mAdView != null) {
		        		mAdView.destroy();
		        	}
		    		mAdView = new AdView((Activity)mCtx);
			    	mAdView.setAdUnitId(mCtx.getString(Util.getAdMobMediationId(mCtx)));
			    	mAdView.setAdSize(AdSize.BANNER);
			    	mAdViewGroup.removeAllViews();
			    	mAdView.setAdListener(new AdMobAdListener());
			    	mAdViewGroup.addView(mAdView, mAdLayoutParams);
			    	AdRequest request = new AdRequest.Builder().build();
			    	mAdView.loadAd(request);
		        }
			}
        }
	}
}
