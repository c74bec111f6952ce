/*
 * Runs the account sign-up screen. It collects name, email, password, home region, preferred
 * airline and home airport, and registers them through UserDbApi. It can also log in with a
 * Facebook token. Every UserDbApi result comes back to mHandler, which saves preferences and then
 * shows a dialog or opens the next activity. A background thread guesses the home region from
 * location and posts it to mLoadViewHandler. The static SearchType value, set when a lookup field
 * is tapped, decides which field a chosen search suggestion fills in setLookupSelection.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.common.LocationHelper;
import com.belnovia.search.SearchResults;
import com.belnovia.search.SearchType;
import com.belnovia.userdb.UserDbApi;

import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class Signup extends BaseAppCompatActivity {
	private static final String TAG = Signup.class.getSimpleName();
	
	/**
	 * Request code for the SearchResults activity. onActivityResult passes every result, including
	 * this one, straight to the Facebook callback manager.
	 */
	private static final int SEARCH_RESULT = 1;

	private Context mCtx = null;

	public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";
	public static final String LOOKUP_SELECTION = "lookup_selection";

	private EditText mAirline = null;
	private EditText mAirport = null;
	private EditText mHome = null;
	/**
	 * Home value chosen by the user or filled in from location. Once it is non-null,
	 * mLoadViewHandler no longer overwrites the home field.
	 */
	private String mHomeEdited = null;
	private TextView mPasswordRulesText = null;

	private ProgressDialog mProgress = null;
	private ProgressDialog mProgressLocation = null;
	private UserDbApi mSignupApi = null;

	/**
	 * Decides where the up action returns to. It stays PAGE_LOGIN unless the starting intent
	 * carries a CALLING_PAGE extra.
	 */
	private int mPreviousPage = PAGE_LOGIN;
	public static final String CALLING_PAGE = "calling_page";
	public static final int PAGE_LOGIN = 0;
	public static final int PAGE_SETTINGS = 1;

	private boolean mFacebookLoginAttempted = false;
	private LoginButton mFacebookButton = null;
	private CallbackManager mCallbackManager = null;
	
	/**
	 * Receives the home string from the location thread in msg.obj and dismisses the "Finding
	 * location" dialog. For example, if the user picks "Texas" through the lookup before the
	 * thread finishes, mHomeEdited is already set, so the location result is dropped. mHome may
	 * still be null if the message arrives before loadView has run.
	 */
	private Handler mLoadViewHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(mProgressLocation!=null)
				mProgressLocation.dismiss();
			if(mHomeEdited==null){
				mHomeEdited = (String)msg.obj;
				if(mHome!=null)
					mHome.setText(mHomeEdited);
			}
		}
	};
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mCtx = this;

		// Refreshes the password rules text once they have been fetched
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if(msg.what==UserDbApi.USERDB_GETPASSWORDRULESTEXT&&msg.arg1==1&&mPasswordRulesText!=null) {
					Util.FVPreferences pref = Util.readPreferences(mCtx);
					mPasswordRulesText.setText(pref.mPasswordText);
				}
			}
		};
		// The request object is not kept. Its result arrives only through the handler above.
		new UserDbApi(mCtx,handler,UserDbApi.USERDB_GETPASSWORDRULESTEXT,null);

		if(this.getIntent().getExtras()!=null)
		{
			// -1 marks a missing extra, so mPreviousPage keeps its default.
			int calling_page = this.getIntent().getExtras().getInt(CALLING_PAGE,-1);
			if(calling_page!=-1)
				mPreviousPage = calling_page;
		}
		// Location lookup starts before the layout exists, which is why the handler checks mHome
		// for null and loadView copies mHomeEdited into the field.
		getLocation();
		
		loadView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(mFacebookLoginAttempted){
			mFacebookLoginAttempted = false;
		}
	}
	
	/**
	 * Sends the Facebook access token to the no-create login call. The request is kept in
	 * mSignupApi so cancelling the progress dialog can stop it.
	 */
	public void loginToFlightview(final AccessToken token)
	{
		Bundle params = new Bundle();
		params.putString("AccessToken", token.getToken());

		mSignupApi = new UserDbApi(this, mHandler, UserDbApi.USERDB_FACEBOOKLOGINNOCREATE, params);
		initProgress();		
	}
	
	private void loadView() {
		setContentView(R.layout.signup);
		
		mFacebookButton = (LoginButton)findViewById(R.id.facebooklogin);
		mFacebookButton.setReadPermissions("email");
		
		mCallbackManager = CallbackManager.Factory.create();
		mFacebookButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				loginToFlightview(result.getAccessToken());
			}
			// Cancel and error are ignored, with no dialog or message shown.
			@Override public void onCancel() {}
			@Override public void onError(FacebookException error) {}
		});
		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			setupToolbar(actionBar, getString(R.string.signup), true, true);
		}

		final Util.FVPreferences pref = Util.readPreferences(mCtx);

		mPasswordRulesText = (TextView)findViewById(R.id.passwordrules);
		mPasswordRulesText.setText(pref.mPasswordText);

		TextView.OnEditorActionListener completeonenter = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_NULL) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						((AutoCompleteTextView) v).setListSelection(0);
					}
					return true;
				}
				return false;
			}
		};
		
		mAirport = (EditText)findViewById(R.id.airport);
		mAirport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// SearchType codes used throughout: 2 means airport, 0 means airline, 4 means
				// home. setLookupSelection reads this value to route the chosen suggestion.
				SearchType.setValue(2);
				Signup.this.onSearchRequested();
			}
		});
		ImageView airport_button = (ImageView)findViewById(R.id.airportLookup);
		if(airport_button!=null){
			airport_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SearchType.setValue(2);
					Signup.this.onSearchRequested();
				}
			});
		}
		
		mAirline = (EditText)findViewById(R.id.airline);
		mAirline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SearchType.setValue(0);
				Signup.this.onSearchRequested();
			}
		});
		ImageView airline_button = (ImageView)findViewById(R.id.airlineLookup);
		if(airline_button!=null){
			airline_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SearchType.setValue(0);
					Signup.this.onSearchRequested();
				}
			});
		}
		
		mHome = (EditText)findViewById(R.id.home);
		mHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SearchType.setValue(4);
				Signup.this.onSearchRequested();
			}
		});
		ImageView home_button = (ImageView)findViewById(R.id.homeLookup);
		if(home_button!=null){
			home_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SearchType.setValue(4);
					Signup.this.onSearchRequested();
				}
			});
		}
		// Restores a home value chosen earlier, or one that arrived from location before the
		// layout existed.
		mHome.setText(mHomeEdited);
		
		ToggleButton optin = (ToggleButton)findViewById(R.id.optin);
		optin.setChecked(true);	// Set Allow Offers default to be checked.
		
		View signup = findViewById(R.id.createnewaccount);
		signup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView firstname = (TextView)findViewById(R.id.firstname);
				TextView lastname = (TextView)findViewById(R.id.lastname);
				TextView email = (TextView)findViewById(R.id.email);
				TextView password = (TextView)findViewById(R.id.password);
				TextView confirmpassword = (TextView)findViewById(R.id.confirmpassword);
				String home = mHome.getText().toString();
				// Every empty required field gets its own error at once, rather than stopping at
				// the first one. Nothing is sent unless all six are filled.
				boolean is_valid = true;
				if(firstname.getText().toString().isEmpty()){
					firstname.setError(getString(R.string.required));
					is_valid = false;
				}
				if(lastname.getText().toString().isEmpty()){
					lastname.setError(getString(R.string.required));
					is_valid = false;
				}
				if(email.getText().toString().isEmpty()){
					email.setError(getString(R.string.required));
					is_valid = false;
				}
				if(password.getText().toString().isEmpty()){
					password.setError(getString(R.string.required));
					is_valid = false;
				}
				if(confirmpassword.getText().toString().isEmpty()){
					confirmpassword.setError(getString(R.string.required));
					is_valid = false;
				}
				if(home.isEmpty()){
					mHome.setError(getString(R.string.required));
					is_valid = false;
				}
				if(!is_valid)
					return;
				// Only a code prefix is sent. For example, "BA British Airways" becomes "BA" and
				// "BOS Boston" becomes "BOS". Shorter values, including empty ones, are sent
				// unchanged.
				String airline = mAirline.getText().toString();
				if(airline.length()>=2)
					airline = airline.substring(0,2);
				String airport = mAirport.getText().toString();
				if(airport.length()>=3)
					airport = airport.substring(0,3);
				ToggleButton optin = (ToggleButton)findViewById(R.id.optin);
				Bundle params = new Bundle();
				params.putString("EmailAddress", email.getText().toString());
				params.putString("Password", password.getText().toString());
				params.putString("FirstName", firstname.getText().toString());
				params.putString("LastName", lastname.getText().toString());
				params.putAll(Util.createHomeBundle(mHome.getText().toString()));
				// AllowOffers is added only when the toggle is present in the layout. It defaults
				// to checked in loadView.
				if(optin!=null){
					if(optin.isChecked())
						params.putString("AllowOffers", "Y");
					else
						params.putString("AllowOffers", "N");
				}
				params.putString("PreferredAirline", airline);
				params.putString("HomeAirport", airport);
				// The result is handled by mHandler under USERDB_REGISTERUSER, which reads these
				// same keys back from api.getParams().
				mSignupApi = new UserDbApi(mCtx,mHandler,UserDbApi.USERDB_REGISTERUSER,params);
				initProgress();
			}
		});
		
		this.handleIntent(this.getIntent());
		Util.displayControlMessages(this);
	}
	
	/**
	 * Shows the location dialog, then resolves the home region off the main thread. The result
	 * must go through mLoadViewHandler because views can only be touched on the main thread.
	 */
	private void getLocation(){
		initProgressLocation();
		Runnable r = new Runnable() {
			public void run() {
				boolean isAllSet = true;
				String home = "";
				LocationHelper locationHelper = LocationHelper
						.getInstance(mCtx);
				Vector<String> vCriteria = new Vector<String>();
				vCriteria.add("cntry");
				vCriteria.add("admarea");

				Map<String, String> locMap;
				locMap = locationHelper.getMap(vCriteria);
				// getMap is called at most six times: once, then up to five retries with no delay
				// between them, stopping as soon as the map is non-empty.
				int attempt = 0;
				while(locMap.isEmpty() &&
						attempt < 5){	
					locMap = locationHelper.getMap(vCriteria);
					attempt++;
				}
				// A missing or null country leaves home as "", which is still posted so the dialog
				// gets dismissed.
				if(!locMap.containsKey("cntry") ||
						(locMap.containsKey("cntry")&&
						(locMap.get("cntry")) == null)){
					isAllSet = false;
				}
				
				if (isAllSet) {
					// Country to home mapping: US uses the administrative area (for example
					// "Massachusetts"), CA, GB and PR map to fixed names, and any other country
					// becomes "Other".
					if (locMap.get("cntry").equals("US"))
					{	
						home = locMap.get("admarea");
					}
					else if (locMap.get("cntry").equals("CA"))
					{
						home = "Canada";
					}
					else if (locMap.get("cntry").equals("GB"))
					{	
						home = "United Kingdom";
					}
					else if (locMap.get("cntry").equals("PR")){
						home = "Puerto Rico";
					}
					else
					{	
						home = "Other";
					}
				}
				// Exactly one message is posted per run, whatever the outcome.
				mLoadViewHandler.sendMessage(mLoadViewHandler.obtainMessage(0, home));
			}
		};
		new Thread(r).start();
	}
	protected void onDestroy() {
		// Drops a pending location message so the handler does not touch views after the activity
		// is destroyed.
		mLoadViewHandler.removeCallbacksAndMessages(null);
		if(mProgressLocation!=null&&mProgressLocation.isShowing())
			mProgressLocation.dismiss();
		mProgressLocation = null;
		super.onDestroy();
	}

	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so later getIntent calls see the new one before it is
		// handled.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Handles two actions. ACTION_SEARCH forwards the query to SearchResults, and
	 * ACTION_SEARCH_SELECTED applies the chosen suggestion. Setting the intent to null afterward
	 * stops the same intent from being handled again, for example when loadView calls
	 * handleIntent(getIntent()).
	 */
	protected void handleIntent(Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();

		Log.d(TAG, "handling intent: " + action);

		if (Intent.ACTION_SEARCH.equals(action)) {
			final String query = intent.getStringExtra(SearchManager.QUERY);
			Intent search_intent = new Intent(this, SearchResults.class);
			search_intent.putExtra(SearchManager.QUERY, query);

			this.setIntent(null);

			Log.d(TAG, "starting search results activity with search string: "
					+ query);

			this.startActivityForResult(search_intent, SEARCH_RESULT);
		} else if (ACTION_SEARCH_SELECTED.equals(action)) {
			String selection = intent.getDataString();
			setLookupSelection(selection);
			this.setIntent(null);
		}
	}

	/**
	 * A null or empty selection, or a SearchType other than 0, 2 or 4, changes no field. In every
	 * case the keyboard is hidden and SearchType is reset to 0. For home, mHomeEdited is set too,
	 * so a late location result cannot overwrite the user's choice.
	 */
	protected void setLookupSelection(String selection) {
		Log.d(TAG, "search suggestion selected: " + selection);

		if ((selection != null) && (!selection.equals(""))) {
			switch (SearchType.getValue()) {
			case 0:
				mAirline.setText(selection);
				break;
			case 2:
				mAirport.setText(selection);
				break;
			case 4:
				mHomeEdited = selection;
				mHome.setText(mHomeEdited);
				break;
			}
		}
		
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		SearchType.setValue(0);
	}

	protected void onPause() {
		// Dismisses the sign-up dialog but leaves the request running. mHandler checks mProgress
		// for null before dismissing it again.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
			mProgress = null;
		}
		super.onPause();
	}

	/**
	 * Skipped while finishing, since a dialog cannot be shown then. Cancelling the dialog stops a
	 * running request, and mHandler then sees isCancelled() as true.
	 */
	private void initProgress() {
		if(!this.isFinishing()){
			mProgress = ProgressDialog.show(this, "", "Signing up", true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				if(mSignupApi!=null&&mSignupApi.isRunning())
					mSignupApi.stop();
			}
		});
		}
	}
	private void initProgressLocation() {
		// This dialog can be cancelled, but cancelling it does not stop the location thread.
		mProgressLocation = ProgressDialog.show(mCtx, "", "Finding location", true, true);
	}
	
	/**
	 * Handles registration and three kinds of login. The Facebook flag and sign-up progress dialog
	 * are cleared first, whatever the outcome.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mFacebookLoginAttempted = false;
			if(mProgress!=null&&mProgress.isShowing()){
				mProgress.dismiss();
				mProgress = null;
			}
			if(msg.what==UserDbApi.USERDB_REGISTERUSER) {
				final UserDbApi api = (UserDbApi) msg.obj;
				// On success, the submitted profile is copied into preferences and marked
				// confirmed. If EmailAddress is an empty string, the "Email" parameter is used
				// instead.
				if (msg.arg1 == 1 && !api.isCancelled()) {
					// Save email and password in the flightview preferences
					Bundle params = api.getParams();
					Util.FVPreferences pref = Util.readPreferences(mCtx);
					pref.mEmail = params.getString("EmailAddress");
					if (pref.mEmail.equals(""))
						pref.mEmail = params.getString("Email");
					pref.mPassword = params.getString("Password");
					pref.mFirst = params.getString("FirstName");
					pref.mLast = params.getString("LastName");
					pref.mHome = params.getString("_Home");
					pref.mAllowOffers = "Y".equals(params.getString("AllowOffers"));
					pref.mAirline = params.getString("PreferredAirline");
					pref.mAirport = params.getString("HomeAirport");
					pref.mProfileConfirmed = true;
					Util.writePreferences(mCtx, pref);

					setResult(RESULT_OK);
					final String title = "Account Created";
					final String msg_text = "Congratulations!  You have successfully created an account with flightview.";
					Util.showInfoErrorDialog((Activity) mCtx, title,msg_text,true);
				}
				else { //fault
					// The server's DetailedInformation text is shown when present. An empty or
					// unparsable response, or one missing that key (which throws JSONException),
					// falls back to "Unknown error".
					String msg_text = "Unknown error";
					try {
                        if (api != null && api.getResponse() != null && !api.getResponse().isEmpty()) {
                            JSONObject json = new JSONObject(api.getResponse());
                            msg_text = json.getString("DetailedInformation");
                        } else {
                            msg_text = "Unknown error";
                        }
					} catch (JSONException e) {
						e.printStackTrace();
						msg_text = "Unknown error";
					}
					Util.showInfoErrorDialog((Activity) mCtx, "Unable to Create Account", msg_text);
				}
			}
			if(msg.what==UserDbApi.USERDB_LOGIN||msg.what==UserDbApi.USERDB_FACEBOOKLOGINNOCREATE||msg.what==UserDbApi.USERDB_UNLOCKFACEBOOK) {
				if(msg.what==UserDbApi.USERDB_FACEBOOKLOGINNOCREATE){
					Log.d("Signup", "handleMessage() - Facebook login");
				}
				else {
					Log.d("Signup", "handleMessage() - Regular login");					
				}
				
				final UserDbApi api = (UserDbApi) msg.obj;
				// status becomes true only when arg1 == 1, the request was not cancelled and the
				// JSON Success field is true. A parse failure leaves it false.
				boolean status = false;
				if (msg.arg1 == 1 && !api.isCancelled()) {
					try {
						JSONObject json = new JSONObject(api.getResponse());
						status = json.getBoolean("Success");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// On a good login, the email is stored only if none is saved, while the password
				// is always stored. The screen then finishes and opens Settings if a home is set
				// or the profile is confirmed, otherwise ProfileConfirm.
				if (status) { // good login
					// Save email and password in the flightview preferences
					Bundle params = api.getParams();
					Util.FVPreferences pref = Util.readPreferences(mCtx);
					if (pref.mEmail.equals(""))
						pref.mEmail = params.getString("Email");
					pref.mPassword = params.getString("Password");
					Util.writePreferences(mCtx, pref);

					setResult(RESULT_OK);
					finish();
					if((pref.mHome != null && !pref.mHome.equals("")) || pref.mProfileConfirmed){
						Intent intent = new Intent(mCtx, Settings.class);
						startActivity(intent);
					}
					else {
						Intent intent = new Intent(mCtx, ProfileConfirm.class);
						startActivity(intent);
					}
				} else if(msg.what == UserDbApi.USERDB_UNLOCKFACEBOOK){ // bad login
					final String title = "Wrong flightview Password";
					final String msg_text = "The password you submitted does not match our records.  Don't know your flightview password?  Request a new one.  If this is not your flightview account, create a new account directly with flightview, or change your Facebook email.";
					Util.showInfoErrorDialog((Activity)mCtx, title,msg_text);
				} else if(msg.what == UserDbApi.USERDB_FACEBOOKLOGINNOCREATE){
					Intent intent = new Intent(mCtx, ProfileConfirm.class);
					try {
						JSONObject userProfile = new JSONObject(api.getResponse()).getJSONObject("UserProfile");
						intent.putExtra("firstname", userProfile.getString("FirstName"));
						intent.putExtra("lastname", userProfile.getString("LastName"));
						intent.putExtra("email", userProfile.getString("EmailAddress"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					intent.putExtra("facebook", true);
					intent.putExtra("AccessToken", api.getParams().getString("AccessToken"));
					startActivity(intent);
					finish();
				} else {
					// Covers any other failed login, such as USERDB_LOGIN, or a cancelled unlock
					// request.
					final String title = "Cannot Log In";
					final String msg_text = "Your login attempt was not successful.  Please try again.";
					Util.showInfoErrorDialog((Activity) mCtx, title,msg_text);						
				}
			}
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up target depends on mPreviousPage: Settings for PAGE_SETTINGS, Login otherwise. If
		// the helper does not handle the item, the superclass does.
		boolean result = ActionBarHelper.onOptionsItemSelected(this,item,(mPreviousPage == PAGE_SETTINGS)?Settings.class:Login.class);
		if(!result)
		result = super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every result to the Facebook callback manager so LoginButton can finish its
		// flow and call onSuccess.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String getAnalyticsScreenName()
	{
		// Screen name reported to analytics, taken from a string resource.
		return getString(R.string.screen_ua_signup);
	}
}
