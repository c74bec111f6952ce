/*
 * Shows a welcome screen with one of two panels, depending on whether the user is logged in. Every
 * button finishes this activity and starts FlightViewPhoneActivity with an "offline" extra; the
 * register and login buttons also record an analytics event and add a "signup" or "login" flag.
 * Creation also stores the app's version name in preferences as the version the welcome was shown
 * for.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belnovia.analytics.AnalyticsUtil;
import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;

public class Welcome extends Activity implements RecordableScreen {
	/**
	 * Passed on as the "offline" extra; nothing in this class changes it, so every launch passes
	 * false.
	 */
	private boolean mOffline = false;
	private Context mCtx = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Kept so the anonymous listeners can build intents with this activity as their context.
		mCtx = this;
		setContentView(R.layout.welcome);
		
		View loggedin = findViewById(R.id.loggedin);
		View notloggedin = findViewById(R.id.notloggedin);
		
		if (Util.loggedIn(mCtx)) {
			// logged in welcome
			loggedin.setVisibility(View.VISIBLE);
			notloggedin.setVisibility(View.GONE);

			Button ok = (Button) findViewById(R.id.okbutton);
			
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent fvact = new Intent(mCtx, FlightViewPhoneActivity.class);
					fvact.putExtra("offline", mOffline);
					// Finishing removes the welcome screen from the back stack, so Back from the
					// main activity does not return here.
					finish();
					startActivity(fvact);
				}

			});
			
		} else {
			// not logged in welcome
			loggedin.setVisibility(View.GONE);
			notloggedin.setVisibility(View.VISIBLE);
			
			// Captured because inside a listener "this" is the listener, while AnalyticsUtil needs
			// the activity.
			final Activity me = this;
			
			Button register = (Button) findViewById(R.id.registernow);
			
			register.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		    		AnalyticsUtil.getInstance(me).recordUserInteraction(getString(R.string.event_user_goto_signup), null, null);
					Intent fvact = new Intent(mCtx, FlightViewPhoneActivity.class);
					fvact.putExtra("signup", true);
					fvact.putExtra("offline", mOffline);
					finish();
					startActivity(fvact);
				}

			});
			
			Button login = (Button) findViewById(R.id.login);
			
			login.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		    		AnalyticsUtil.getInstance(me).recordUserInteraction(getString(R.string.event_user_goto_login), null, null);
					Intent fvact = new Intent(mCtx, FlightViewPhoneActivity.class);
					fvact.putExtra("login", true);
					fvact.putExtra("offline", mOffline);
					finish();
					startActivity(fvact);
				}

			});
			
			Button later = (Button) findViewById(R.id.later);
			
			later.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent fvact = new Intent(mCtx, FlightViewPhoneActivity.class);
					fvact.putExtra("offline", mOffline);
					finish();
					startActivity(fvact);
				}

			});
		}
		
		try {
			Util.FVPreferences pref = Util.readPreferences(mCtx);
			// If the package lookup throws, preferences are left unwritten.
			pref.mWelcomeShownVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			Util.writePreferences(mCtx, pref);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }
	
    @Override
    protected void onStart() {
    	// The analytics session starts before super.onStart, and the screen is recorded after it.
    	AnalyticsUtil.getInstance(this).onActivityStart();
    	super.onStart();
    	AnalyticsUtil.getInstance(this).recordScreen(this);
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	AnalyticsUtil.getInstance(this).onActivityStop();
    }

    public String getAnalyticsScreenName() {
		return getString(R.string.screen_welcome);
	}

	public HitInfo getAnalyticsHitInfo() {
		// This screen sends no extra hit details.
		return null;
	}

}
