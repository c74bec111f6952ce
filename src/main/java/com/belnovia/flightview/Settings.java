/*
 * Builds the settings screen: account rows, the codeshare and units options, and notification
 * sound and vibration. The whole layout is rebuilt from stored preferences on every resume, so
 * returning from login, profile or system settings shows fresh values, and logout refreshes the
 * screen by calling onResume directly. On Android O and later, sound and vibration are read from
 * the notification channel, and tapping them opens the system channel settings. On older versions
 * they are stored in app preferences, and the sound is chosen through the ringtone picker, whose
 * result arrives in onActivityResult.
 */
package com.belnovia.flightview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import com.facebook.login.LoginManager;
import com.belnovia.analytics.AnalyticsUtil;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.common.LoginState;
import com.belnovia.dialog.UnitsDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class Settings extends BaseAppCompatActivity implements UnitsDialogFragment.UnitsDialogListener{

	/**
	 * Assigned in onResume before loadView, which uses it as the context for preferences, intents
	 * and the listeners created there.
	 */
	private Context mCtx = null;
    /**
     * Handed to the units dialog so that its positive click reaches onUnitsDialogPositiveClick.
     */
    private UnitsDialogFragment.UnitsDialogListener mListener = this;

	private static int RINGTONE_REQUEST = 999; 
	/**
	 * Stored instead of a URI when the picker returns a null URI, which means silence; a null or
	 * empty value means the default sound.
	 */
	public static String RINGTONE_SILENT = "silent";
	/**
	 * Current sound setting, kept so the picker can preselect it.
	 */
	String mSoundUriString = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}
	
	@Override
	protected void onResume()
	{
		mCtx = this;
		
		loadView();

		super.onResume();
	}
	
	private void loadView()
	{
		// Setting the content view on each call replaces all earlier views, so every listener
		// below is attached again on each resume.
		setContentView(R.layout.settings);

		final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            setupToolbar(actionBar, getString(R.string.settings), true, true);
        }

         Util.FVPreferences pref = Util.readPreferences(mCtx);
		
		// check for login	
		View userLayout = findViewById(R.id.userlayout);
		View profileLayout = findViewById(R.id.myprofilelayout);
		View logoutLayout = findViewById(R.id.logout);
		View loginLayout = findViewById(R.id.loginlayout);
		View signupLayout = findViewById(R.id.signuplayout);
		
		// Login state decides which rows show: logged-out users get login and signup, logged-in
		// users get their email, profile and logout.
		if (!Util.loggedIn(mCtx)) {
			userLayout.setVisibility(View.GONE);
			profileLayout.setVisibility(View.GONE);
			logoutLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
			signupLayout.setVisibility(View.VISIBLE);
			loginLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(mCtx, Login.class);
					startActivity(i);
				}
			});
			signupLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(mCtx, Signup.class);
					i.putExtra(Signup.CALLING_PAGE, Signup.PAGE_SETTINGS);
					startActivity(i);
				}
			});
		} else {
			userLayout.setVisibility(View.VISIBLE);
			profileLayout.setVisibility(View.VISIBLE);
			logoutLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.GONE);
			signupLayout.setVisibility(View.GONE);
			
			TextView user = (TextView)findViewById(R.id.user);
			user.setText(pref.mEmail);
			
			profileLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(mCtx, Profile.class);					
					startActivity(i);
				}
				
			});
			
			Context ctx = this.getApplicationContext();
			
			logoutLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Logout ends the LoginManager session, blanks the stored account fields and
					// writes them back, then reruns onResume so the logged-out rows appear before
					// the analytics state is updated and the confirmation dialog is shown.
					LoginManager.getInstance().logOut();
					Util.FVPreferences pref = Util.readPreferences(mCtx);
					pref.mEmail = "";
					pref.mAlternateEmails = "";
					pref.mPassword = "";
					pref.mFirst = "";
					pref.mLast = "";
					pref.mAirline = "";
					pref.mAirport = "";
					pref.mCookie = "";
					Util.writePreferences(mCtx, pref);
					onResume();
					AnalyticsUtil.getInstance(ctx).setLoginState(LoginState.NOT_LOGGED_IN);
					AnalyticsUtil.getInstance(ctx).recordUserInteraction(getString(R.string.event_user_logout), null, null);
					Util.showInfoErrorDialog(Settings.this, "Logged Out", "You have logged out of your flightview account.");
				}
			});			
		}

		CheckBox showCodeshares = (CheckBox)findViewById(R.id.codeshares);
		showCodeshares.setChecked(pref.mShowCodeshares);
		showCodeshares.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                
				// Preferences are read again before writing, so the write starts from the latest
				// stored values rather than from the copy read when the screen was built.
				Util.FVPreferences newpref = Util.readPreferences(mCtx);
				newpref.mShowCodeshares = isChecked;
				Util.writePreferences(mCtx, newpref);	
			}
			
		});
		
		TextView tv = (TextView)findViewById(R.id.units);
		// mUnits true means imperial, false means metric.
		if(pref.mUnits) {
			tv.setText(getString(R.string.imperial));
		} else {
			tv.setText(getString(R.string.metric));
		}
		
		View unitslayout = findViewById(R.id.unitslayout);
		unitslayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UnitsDialogFragment unitsDialog = new UnitsDialogFragment();
				unitsDialog.setListener(mListener);
				unitsDialog.show(getSupportFragmentManager(), "units");
			}
		});
		
		// notification settings		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			Uri sound = Util.getChannel(mCtx).getSound();
			// A channel with no sound maps to the silent marker, the same value the pre-O picker
			// path stores.
			mSoundUriString = sound == null ? RINGTONE_SILENT : sound.toString();
		} else {
			mSoundUriString = pref.mNotificationsSoundUri;
		}

		setNotificationsSounds(mSoundUriString);
		
		View notificationsSoundLayout = findViewById(R.id.notificationssoundlayout);
		notificationsSoundLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);

					intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
					intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, Util.getChannel(mCtx).getId());

			    	startActivity(intent);
				} else {
					Intent intent = new Intent(android.media.RingtoneManager.ACTION_RINGTONE_PICKER);
					intent.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TITLE, "Select sound for notifications:");
					intent.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
					intent.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
					intent.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TYPE, android.media.RingtoneManager.TYPE_NOTIFICATION);
					try {
						// Preselects the current choice. A null or empty value maps to the system
						// default notification URI, the silent marker maps to null (no sound), and
						// anything else is parsed as a URI.
						intent.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (mSoundUriString != null && !mSoundUriString.equals("")) ? (mSoundUriString.equals(RINGTONE_SILENT) ? null : Uri.parse(mSoundUriString)) : android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
					} catch (Exception e) {
						e.printStackTrace();
					}    	
					startActivityForResult(intent, RINGTONE_REQUEST); 
				}
			}
		});
		
		CheckBox vibrate = (CheckBox)findViewById(R.id.notificationsvibrate);		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			vibrate.setChecked(Util.getChannel(mCtx).shouldVibrate());

			// On O and later the box only mirrors the channel setting and cannot be toggled here,
			// so a tap on the row opens the channel settings instead.
			vibrate.setClickable(false);

			View vibrateLayout = findViewById(R.id.notificationsvibratelayout);
			vibrateLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);

					intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
					intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, Util.getChannel(mCtx).getId());

					startActivity(intent);
				}
			});
		} else {
			vibrate.setChecked(pref.mNotificationsVibrate);
			vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					Util.FVPreferences newpref = Util.readPreferences(mCtx);
					newpref.mNotificationsVibrate = isChecked;
					Util.writePreferences(mCtx, newpref);

				}
			});	
		}
		
        /*
		 * display any control messages
		 */    	   	 
        Util.displayControlMessages(this);	
        
		mAdHelper.loadAdLayout(getDfpTargetingParameters());
	}
	
	/**
	 * Turns a stored sound value into a label. Null or empty shows the default text and the silent
	 * marker shows None. Any other value shows the ringtone's title, falling back to the default
	 * text if the lookup throws.
	 */
	void setNotificationsSounds(String uriString)
	{		
		TextView tv = (TextView)findViewById(R.id.notificationssound);

		if((uriString == null) || uriString.equals("")) // not set
		{
			tv.setText("Default notification sound");
		}
		else if(uriString.equals(RINGTONE_SILENT)) // silent
		{
			tv.setText("None");
		}
		else
		{
			try
			{
				android.media.Ringtone ringtone = android.media.RingtoneManager.getRingtone(this, Uri.parse(uriString));
				tv.setText(ringtone.getTitle(this));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				tv.setText("Default notification sound");
			}
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
    	 // Only a successful picker result that carries a picked-URI extra is handled; every
    	 // result still goes on to the superclass.
    	 if (requestCode == RINGTONE_REQUEST && resultCode == RESULT_OK && intent.hasExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
             
    		 Uri uri = (Uri)intent.getExtras().get(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

             Util.FVPreferences pref = Util.readPreferences(mCtx);
             
             // For example, choosing None in the picker returns a null URI, so "silent" is stored
             // and the label reads None.
             String uriString = uri == null ? RINGTONE_SILENT : uri.toString();
             
             pref.mNotificationsSoundUri = uriString;
             
             Util.writePreferences(mCtx, pref);
             
             setNotificationsSounds(uriString);
         }

		super.onActivityResult(requestCode, resultCode, intent);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if (!retval)
			return super.onOptionsItemSelected(item);
		return retval;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
	
	/**
	 * Ad targeting for this screen: one page id entry, passed to the ad helper at the end of
	 * loadView.
	 */
	public Map<String, String> getDfpTargetingParameters()
    {
    	Map<String, String> retval = new HashMap<>();
        retval.put("pageid", "OTH");
        return retval;
    }

    @Override
	public void onUnitsDialogPositiveClick(DialogFragment dialog) {
		TextView tv = (TextView)findViewById(R.id.units);
        if(Util.readPreferences(mCtx).mUnits) {
			tv.setText(getString(R.string.imperial));
		} else {
			tv.setText(getString(R.string.metric));
		}
	}

	@Override
	public String getAnalyticsScreenName() {
		return getString(R.string.screen_settings);
	}
}
