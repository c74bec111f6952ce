/*
 * Lets the user edit a message and post it as a LinkedIn network update. The text comes from saved
 * state, else from the intent's "message" extra, else from LinkedInUtil's saved message. When the
 * activity is opened by the OAuth callback URI, LinkedInGetAccessTokenTask trades the verifier for
 * an access token off the main thread and stores it in default shared preferences. Otherwise a
 * stored token is rebuilt from preferences if LinkedInUtil reports that the user is authenticated.
 * The post button shows a progress dialog and runs LinkedInUpdateStatusTask, which needs
 * mAccessToken from one of those paths and closes the activity on success.
 */
package com.belnovia.flightview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.common.FVConstants;
import com.belnovia.common.LinkedInUtil;
import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;

public class LinkedInPost extends BaseAppCompatActivity {
	
	protected static final String TAG = LinkedInPost.class.getSimpleName();
	/**
	 * onActivityResult closes the activity for every result code except this value.
	 */
	public static int ERROR_CODE = 1;

	private EditText mMessageText = null;
	private Button mPostButton = null;
	private String mMessage = null;
	private Context mCtx = null;
	/**
	 * Null until the callback exchange or the preference restore sets it. It is written on the
	 * token task's worker thread and read on the update task's, and a post made while it is null
	 * is reported as an error.
	 */
	LinkedInAccessToken mAccessToken = null;
	ProgressDialog mProgress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mCtx = this;
		
		// Sources are tried in order: saved edit text, then intent extra, then LinkedInUtil's
		// stored message; each later one is used only while mMessage is still null.
		if ( savedInstanceState != null ) {
			mMessage = savedInstanceState.getString("message");
		}
	    	    
	    Bundle extras = getIntent().getExtras();
	    if ( mMessage == null ) {
	      	mMessage = extras != null ? extras.getString("message") : null;
	    }
		
	    if ( mMessage == null ) {
	    	mMessage = LinkedInUtil.getInstance().getSavedMessage();
	    }
	    
	    // Must run before setText below, because it inflates the layout and assigns mMessageText.
	    loadView();
	    
	    ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null )
			setupToolbar(actionBar, "Post to LinkedIn", true, true);
		
	    mMessageText.setText(mMessage);
	    
	    Uri uri = this.getIntent().getData();
	    // The verifier is redeemed only on a fresh start, so recreating the activity after
	    // rotation does not try the same verifier again. The prefix check selects only the OAuth
	    // callback URI.
	    if ( savedInstanceState == null && uri != null && uri.toString().startsWith("oauth://com.belnovia.linkedin.oauth")) {
			String oAuthVerifier = uri.getQueryParameter(FVConstants.URL_PARAMETER_OAUTH_VERIFIER);
			LinkedInGetAccessTokenTask accessTokenTask = new LinkedInGetAccessTokenTask();
			accessTokenTask.execute(new String[]{oAuthVerifier});
		} else if ( mAccessToken == null ) {
	    	 // Not logged in yet, use the token stored in preferences if there is one.
	    	LinkedInUtil linkedInUtil = LinkedInUtil.getInstance();
	    	if ( linkedInUtil.isAuthenticated(mCtx) ) {
	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
				String token = prefs.getString(FVConstants.PREF_LINKEDIN_OAUTH_TOKEN, null);
				String secret = prefs.getString(FVConstants.PREF_LINKEDIN_OAUTH_TOKEN_SECRET, null);
				
				mAccessToken = new LinkedInAccessToken(token, secret);
	    	} else
	    		Log.i(TAG, "Access Token not in shared preferences, cannot log into LinkedIn");
	    }

	}
	
	private void loadView() {
		setContentView(R.layout.linkedinlogin);

		loadAdLayout();
		mMessageText = (EditText)findViewById(R.id.status);
		mPostButton = (Button)findViewById(R.id.post);
		// Each tap starts a new task. The text is read at tap time, so edits made after loading
		// are what get posted.
		mPostButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shows nothing new when a dialog is already held in mProgress.
				initProgress("Updating LinkedIn status");
				LinkedInUpdateStatusTask task = new LinkedInUpdateStatusTask();
				task.execute(new String[]{mMessageText.getText().toString()});
			}
		});
	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			// With ERROR_CODE at 1, a result of RESULT_OK (-1) or RESULT_CANCELED (0) both close
			// the activity.
			if ( resultCode != ERROR_CODE ) {
				finish();		
			}
	 }
	 
	 @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current edit text, not mMessage, so user edits come back first at the
		// savedInstanceState read in onCreate.
		outState.putString("message", mMessageText.getText().toString());
	}
			
			@Override
			protected void onDestroy() {
				// Detaches the listener and dismisses the dialog before the base teardown, so the
				// dialog does not outlive the window.
				cleanup();
				super.onDestroy();
			}
			
			protected void cleanup() {
				if ( mPostButton != null ) {
					mPostButton.setOnClickListener(null);
				}
				destroyProgress();
			}
		
			class LinkedInGetAccessTokenTask extends AsyncTask<String,String,String> {
				
				protected final String TAG = LinkedInGetAccessTokenTask.class.getSimpleName();
				
				@Override
				protected String doInBackground(String... args) {
					
					LinkedInUtil linkedInUtil = LinkedInUtil.getInstance();
					
					// The verifier is only valid together with the request token that started
					// authorization, so this must be the same token LinkedInUtil kept from that
					// step.
					LinkedInRequestToken requestToken = linkedInUtil.getRequestToken();
					
					// Get the oAuth verifier
					String oAuthVerifier = args[0];
					
					// A missing or empty verifier returns null, which makes onPostExecute show the
					// failure toast.
					if ( oAuthVerifier == null || oAuthVerifier.equals("") )
						return null;
					
					try {
						mAccessToken = linkedInUtil.getAuthService().getOAuthAccessToken(requestToken, oAuthVerifier);
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
						SharedPreferences.Editor editor = prefs.edit();
						// Token and secret go under the same keys the restore path in onCreate
						// reads, and commit writes them synchronously on this worker thread.
						editor.putString(FVConstants.PREF_LINKEDIN_OAUTH_TOKEN, mAccessToken.getToken());
						editor.putString(FVConstants.PREF_LINKEDIN_OAUTH_TOKEN_SECRET, mAccessToken.getTokenSecret());
						editor.putBoolean("linkedinisloggedin", true);
						editor.commit();
						
						return "Login Success";
					} catch (Exception ex) {
						Log.e(TAG, "Error getting LinkedIn access token", ex);
						return null;
					}
				}
				
				@Override
				protected void onPostExecute(String result) {
					// Only failure gives feedback; a successful login is silent.
					if ( result == null ) {
						Toast.makeText(mCtx, "LinkedIn login failed.  Please try authorizing again.", Toast.LENGTH_LONG).show();
					}
				}
			}
		
		class LinkedInUpdateStatusTask extends AsyncTask<String, String, Boolean> {
			
			@Override
			protected void onPostExecute(Boolean result) {
				destroyProgress();
				// Safe to unbox, because doInBackground always returns a non-null Boolean.
				if ( result ) {
					Toast.makeText(mCtx, "Posted to LinkedIn successfully.", Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(mCtx, "Error posting to LinkedIn.  Please try authorizing again.", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected Boolean doInBackground(String... args) {
				// Stays false when there is no token or when any exception is thrown, which leads
				// to the error toast.
				Boolean success = false;
				
				try {
					if ( mAccessToken != null ) {
						LinkedInUtil linkedInUtil = LinkedInUtil.getInstance();
				    	final LinkedInApiClientFactory factory = linkedInUtil.getClientFactory();
				    	final LinkedInApiClient client = factory.createLinkedInApiClient(mAccessToken);
				    	client.postNetworkUpdate(args[0]);
				    	Log.d("LinkedInUpdateStatusTask", "message=" + args[0]);
				    	success = true;
					}
				} catch ( Exception ex ) {
					Log.e("LinkedInUpdateStatusTask", "Error updating LinkedIn status", ex);
				}
				return success;
			}
			
		}
		
		@Override
		public boolean onOptionsItemSelected(android.view.MenuItem item) {
			boolean result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
			
			// The keyboard is hidden on every menu tap, whether or not ActionBarHelper handled it.
			InputMethodManager imm = (InputMethodManager)this.getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			
			View curView = this.getCurrentFocus();
			if ( curView != null )
				imm.hideSoftInputFromWindow(curView.getWindowToken(), 0);
			
			if (!result)
				return super.onOptionsItemSelected(item);
			else
				return result;
		}
		
		protected void initProgress(String status) {
			// Avoids showing a dialog on a window that is closing.
			if (!isFinishing()) {
				if (mProgress == null) {
					// Indeterminate and cancelable. Cancelling only dismisses the dialog and does
					// not stop the running task.
					mProgress = ProgressDialog.show(this, "", status + "...",
							true, true, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							});
				}
			}
		}

		protected void destroyProgress() {
			if ( mProgress != null && mProgress.isShowing() ) {
				try {
					// Dismiss can throw when the window is already gone, so the error is caught
					// and mProgress is cleared anyway; the next initProgress then builds a new
					// dialog.
					mProgress.dismiss();
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
			mProgress = null;
		}

}
