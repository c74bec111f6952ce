/*
 * Lets the user sign in with an email and password or with a Facebook access token, then routes
 * them on. Each sign-in sends a UserDbApi request with mHandler as its reply handler and shows a
 * cancelable progress dialog. The handler closes that dialog and reads the JSON "Success" flag. On
 * success it saves the credentials to preferences and opens Settings or ProfileConfirm. Intent
 * extras pick an info dialog to show once on resume. If preferences already hold both an email and
 * a password, the screen closes as soon as it resumes.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.userdb.UserDbApi;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseAppCompatActivity {
    private Context mCtx = null;
    /**
     * When true, a successful login or signup only closes this screen instead of also opening
     * Settings; ProfileConfirm is still opened when the profile needs confirming.
     */
    private boolean mFinish = false;
    /**
     * One-shot flags from the intent; onResume shows the matching dialog and clears the flag so it
     * does not repeat on the next resume.
     */
    private boolean mShowLoginDialog = false;
    private boolean mShowUnknownDialog = false;
    private boolean mShowPasswordResetDialog = false;
    /**
     * Email typed so far, kept across activity recreation and written back into the field by
     * loadView.
     */
    private String mEmail = "";
    private EditText mEmailEdit = null;

    /**
     * Request code for Signup, matched in onActivityResult.
     */
    private static final int ACTIVITY_SIGNUP = 0;

    public static String KEY_SHOWLOGINDIALOG = "showlogindialog";
    public static String KEY_SHOWUNKNOWNDIALOG = "showunknowndialog";
    public static String KEY_SHOWPASSWORDRESETDIALOG = "showpasswordresetdialog";

    // Progress dialog
    private ProgressDialog mProgress = null;

    // API handlers
    private UserDbApi mLoginApi = null;

    // Facebook login
    private LoginButton mFacebookButton = null;
    /**
     * Created anew by each loadView; onActivityResult must forward results to it or the Facebook
     * callbacks never run.
     */
    private CallbackManager mCallbackManager = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;

        // Each extra is read only when present, so absent keys leave the false defaults in place.
        if (getIntent().hasExtra("finish"))
            mFinish = getIntent().getBooleanExtra("finish", false);

        if (getIntent().hasExtra(KEY_SHOWLOGINDIALOG))
            mShowLoginDialog = getIntent().getBooleanExtra(KEY_SHOWLOGINDIALOG, false);

        if (getIntent().hasExtra(KEY_SHOWUNKNOWNDIALOG))
            mShowUnknownDialog = getIntent().getBooleanExtra(KEY_SHOWUNKNOWNDIALOG, false);

        if (getIntent().hasExtra(KEY_SHOWPASSWORDRESETDIALOG))
            mShowPasswordResetDialog = getIntent().getBooleanExtra(KEY_SHOWPASSWORDRESETDIALOG, false);

        // Saved state is read after the intent, so a restored "finish" value overrides the one
        // from the intent.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("finish"))
                mFinish = savedInstanceState.getBoolean("finish");
            if (savedInstanceState.containsKey("email"))
                mEmail = savedInstanceState.getString("email");
        }
    }

    @Override
    protected void onResume() {
        mCtx = this;

        Util.FVPreferences appPrefs = Util.readPreferences(mCtx);

        // Stored non-empty email and password mean the user is already signed in. super.onResume
        // is still called before returning because Android requires it in every onResume.
        if (!appPrefs.mEmail.equals("") && !appPrefs.mPassword.equals("")) {
            // exit activity
            finish();
            super.onResume();
            return;
        }

        // The layout and all listeners are rebuilt on every resume, including a fresh
        // CallbackManager.
        loadView();

        super.onResume();

        // At most one dialog is shown per resume, in the order logged out, unknown user, password
        // reset. If several flags are set, the others appear on later resumes.
        if (mShowLoginDialog) {
            Util.showInfoErrorDialog(this, "Logged Out",
                    "The flightview systems have logged you out.");
            mShowLoginDialog = false;
        } else if (mShowUnknownDialog) {
            Util.showInfoErrorDialog(this, "Unknown User", "User does not exist.");
            mShowUnknownDialog = false;
        } else if (mShowPasswordResetDialog) {
            Util.showInfoErrorDialog(this, "Password Changed", "You have successfully changed your password.");
            mShowPasswordResetDialog = false;
        }
    }

    // Login to flightview
    public void loginToFlightview(AccessToken token) {
        // The "AccessToken" key is read back from the request params by mHandler when the Facebook
        // login is not accepted.
        Bundle urlParams = new Bundle();

        // Build request params
        urlParams.putString("AccessToken", token.getToken());

        // Submit request (Facebook login)
        mLoginApi = new UserDbApi(Login.this, mHandler, UserDbApi.USERDB_FACEBOOKLOGINNOCREATE, urlParams);
        // mLoginApi is assigned first so the dialog's cancel listener can stop this request.
        initProgress();
    }

    private void loadView() {
        setContentView(R.layout.login);

        mFacebookButton = (LoginButton) findViewById(R.id.facebooklogin);
        // Requests the email permission from Facebook along with the login.
        mFacebookButton.setReadPermissions("email");

        mCallbackManager = CallbackManager.Factory.create();
        mFacebookButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A successful Facebook login goes straight into the flightview Facebook login
                // request.
                loginToFlightview(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                // Cancel and error are only logged, so the user sees no message for either.
                Log.d("Login", "FacebookCallback.onCancel()");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("Login", "FacebookCallback.onError(" + exception.toString() + ")");
                exception.printStackTrace();
            }
        });

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            setupToolbar(actionbar, getString(R.string.login), true, true);
        }

        // Load flightview email
        mEmailEdit = (EditText)findViewById(R.id.email);
        if (mEmailEdit != null) {
            // Restores the email kept in mEmail, from saved state or the last onSaveInstanceState.
            mEmailEdit.setText(mEmail);

            // Hide soft keyboard if it is showing
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEmailEdit.getWindowToken(), 0);
        }

        // Sign in button
        View login = findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // Checks run in order: email field present, email non-empty, password field
               // present, password non-empty. Input is not trimmed, so " " passes.
               if (mEmailEdit == null)
                   return;

               String email = mEmailEdit.getText().toString();
               if (email.equals("")) {
                   Toast toast = Toast.makeText(mCtx, "Email address not specified",
                           Toast.LENGTH_SHORT);
                   toast.show();
                   return;
               }

               TextView passwordEdit = (TextView)findViewById(R.id.password);
               if (passwordEdit == null)
                   return;

               String password = passwordEdit.getText().toString();
               if (password.equals("")) {
                   Toast toast = Toast.makeText(mCtx, "Password not specified",
                           Toast.LENGTH_SHORT);
                   toast.show();
                   return;
               }

               // The handler reads "Email" and "Password" back from these params to store them in
               // preferences after a successful login.
               Bundle urlParams = new Bundle();
               urlParams.putString("Email", email);
               urlParams.putString("Password", password);

               // Regular login request
               mLoginApi = new UserDbApi(mCtx, mHandler, UserDbApi.USERDB_LOGIN, urlParams);
               initProgress();
            }
        });

        // Sign up button
        View signup = findViewById(R.id.signup);
        signup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mCtx, Signup.class);
                intent.putExtra(Signup.CALLING_PAGE, Signup.PAGE_LOGIN);
                // Started for a result; RESULT_OK in onActivityResult closes this screen.
                startActivityForResult(intent, ACTIVITY_SIGNUP);
            }
        });

        // Forgot password link
        View forgotpassword = findViewById(R.id.forgotpassword);
        forgotpassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mCtx, ForgotPassword.class);
                startActivity(intent);
            }
        });

        Util.displayControlMessages(this);

    }

    public void onPause() {
        super.onPause();
    }


    protected void onDestroy() {
        super.onDestroy();

        // Dismiss progress dialog
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("finish", mFinish);
        // The email is saved only once the view has been loaded; when onResume closed the screen
        // early, mEmailEdit is still null.
        if (mEmailEdit != null) {
            mEmail = mEmailEdit.getText().toString();
            outState.putString("email", mEmail);
        }

        super.onSaveInstanceState(outState);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Forwarded first because the Facebook login reports its outcome through activity results;
        // the signup request code is handled after.
        if (mCallbackManager != null)
            mCallbackManager.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case ACTIVITY_SIGNUP:
                // A completed signup closes this screen, and Settings opens unless mFinish is set.
                if (resultCode == RESULT_OK) {
                    finish();
                    if (!mFinish) {
                        startActivity(new Intent(mCtx, Settings.class));
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean returnVal = ActionBarHelper.onOptionsItemSelected(this, item, Settings.class);
        if (!returnVal)
            returnVal = super.onOptionsItemSelected(item);
        return returnVal;
    }

    @Override
    public String getAnalyticsScreenName() {
        return getString(R.string.screen_ua_login);
    }

    private void initProgress() {
        // No dialog is shown on a finishing activity; the request still runs and mHandler still
        // receives the reply.
        if (!isFinishing()) {
            mProgress = ProgressDialog.show(Login.this, "", "Logging in", true, true, listener);
        }
    }

    private DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the dialog stops the request only if one exists and is still running.
            if ( (mLoginApi != null) && (mLoginApi.isRunning()) ) {
                mLoginApi.stop();
            }
        }
    };

    // Handles responses for regular login (USERDB_LOGIN), Facebook login (USERDB_FACEBOOKLOGINNOCREATE) and USERDB_UNLOCKFACEBOOK
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Dismiss progress dialog
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }

            if ( (msg.what == UserDbApi.USERDB_LOGIN) ||
                 (msg.what == UserDbApi.USERDB_FACEBOOKLOGINNOCREATE) ||
                 (msg.what == UserDbApi.USERDB_UNLOCKFACEBOOK) ) {

                if (msg.what == UserDbApi.USERDB_FACEBOOKLOGINNOCREATE)
                    Log.d("Login", "handleMessage() - Facebook login");
                else
                    Log.d("Login", "handleMessage() - Regular login");

                UserDbApi loginApi = (UserDbApi) msg.obj;
                boolean success = false;
                // A reply counts only when arg1 is 1 and the request was not cancelled. A JSON
                // parse error, or a missing or false "Success", leaves success false.
                if ((msg.arg1 == 1) && (!loginApi.isCancelled())) {        // successful response
                    // Create JSON response object
                    String jsonString = loginApi.getResponse();
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        success = jsonObject.getBoolean("Success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (success) {
                    // Save appPrefs in preferences
                    Bundle params = loginApi.getParams();
                    Util.FVPreferences appPrefs = Util.readPreferences(mCtx);
                    // An email already in preferences is kept, while the password is always
                    // replaced by the request's value.
                    if (appPrefs.mEmail.equals("")) {
                        appPrefs.mEmail = params.getString("Email");
                    }
                    appPrefs.mPassword = params.getString("Password");
                    Util.writePreferences(mCtx, appPrefs);

                    // The result is set before finish so a caller started for a result gets
                    // RESULT_OK.
                    setResult(RESULT_OK);
                    finish();

                    // Goto Settings page
                    if ( (appPrefs.mHome != null && !appPrefs.mHome.equals("")) ||
                          appPrefs.mProfileConfirmed ) {
                        if (!mFinish) {
                            Intent intent = new Intent(mCtx, Settings.class);
                            startActivity(intent);
                        }

                    }
                    else {          // profile not confirmed yet
                        Intent intent = new Intent(mCtx, ProfileConfirm.class);
                        startActivity(intent);
                    }
                } else if (msg.what == UserDbApi.USERDB_LOGIN) {        // login failure
                    Util.showInfoErrorDialog((Activity)mCtx, "Cannot Log In",
                                "Your login attempt was not successful.  Please try again.");

                } else if (msg.what == UserDbApi.USERDB_UNLOCKFACEBOOK) {        // login failure
                        Util.showInfoErrorDialog((Activity)mCtx, "Wrong flightview Password",
                            "The password you submitted does not match our records.  " +
                             "Don't know your flightview password?  Request a new one.  " +
                             "If this is not your flightview account, create a new account " +
                             "directly with flightview, or change your Facebook email.");
                } else if ((msg.what == UserDbApi.USERDB_FACEBOOKLOGINNOCREATE) && (loginApi.getResponse() != null) && (!loginApi.isCancelled())) {
                    // Facebook login not accepted: confirm the user profile
                    Intent intent = new Intent(mCtx, ProfileConfirm.class);
                    // Any exception while reading UserProfile is only printed. Extras set before
                    // the failure stay, and the facebook flag and token are added regardless.
                    try {
                        JSONObject userProfile = new JSONObject(loginApi.getResponse())
                                .getJSONObject("UserProfile");
                        intent.putExtra("firstname", userProfile.getString("FirstName"));
                        intent.putExtra("lastname", userProfile.getString("LastName"));
                        intent.putExtra("email", userProfile.getString("EmailAddress"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("facebook", true);
                    intent.putExtra("AccessToken", loginApi.getParams().getString("AccessToken"));
                    startActivity(intent);
                    finish();

                } else {
                     // Reached for a Facebook request with no response or one that was cancelled.
                     Util.showInfoErrorDialog((Activity)mCtx, "Cannot Log In",
                             "Your login attempt was not successful.  Please try again.");
                }
            }
        }
    };

}
