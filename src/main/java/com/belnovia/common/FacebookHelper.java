/*
 * Signs a user in through a Facebook session, then sends that session's access token to the user
 * database API. handleFacebookLoginClick goes straight to loginToFlightview when an open session
 * already has the email and user_birthday permissions. Otherwise it opens a session whose status
 * changes reach mSessionCallback, which calls loginToFlightview once email is granted. The handler
 * passed in receives the API replies. isResponsePasswordRequired and handlePasswordRequired let
 * its owner detect a password-required reply and resend the token with a password under id 22.
 * mLoginApi and mProgress are shared by both login paths, the cancel listener and dismissProgress.
 */
package com.belnovia.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.belnovia.dialog.FacebookNeedEmailDialogFragment;
import com.belnovia.dialog.LinkFacebookAccountDialogFragment;
import com.belnovia.dialog.PreLinkFacebookAccountDialogFragment;
import com.belnovia.flightview_elite.ForgotPassword;
import com.belnovia.flightview_elite.Util;
import com.belnovia.userdb.UserDbApi;

import java.util.List;

import org.json.JSONObject;

// Logs in to Facebook and then to FlightView with the Facebook access token,
// linking the two accounts when a password is required.
public class FacebookHelper {
	
	private static final String CODE = "Code";
	private static final String PASSWORD_REQUIRED = "PASSWORD_REQUIRED";
	private static final String REASON = "Reason";
	
    protected Activity mActivity;
    protected Handler mHandler;
    /**
     * Holds the most recent API object; it is replaced on each login attempt and read by the
     * progress cancel listener to stop it.
     */
    protected UserDbApi mLoginApi;    
    /**
     * Set by initProgress and cleared by dismissProgress; it is left unchanged if the activity was
     * finishing.
     */
    protected ProgressDialog mProgress;

    /**
     * Starts true, so only the first CLOSED_LOGIN_FAILED state triggers a retry; nothing sets it
     * back for this helper instance.
     */
    private boolean mFirstClosedLoginFailed;
    private static final String LOG_TAG = "FacebookHelper";

    public FacebookHelper(Activity a, Handler h) {
        mActivity = a;
        mHandler = h;
        mFirstClosedLoginFailed = true;
    }

    // Reads name and email of the Facebook user into the preferences and
    // sends an empty message 0 to the handler when done
    public static void getProfile(final Context ctx, final Handler handler) {
        // Uses the current active session; the callback below runs later, after executeAsync has
        // returned.
        Session session = Session.getActiveSession();

        Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {

                if (response != null) {
                    try {
                        // Any exception in this block is caught below, and in that case the
                        // handler gets no message.
                        String first = (String) user.getProperty("first_name");
                        String last = (String) user.getProperty("last_name");
                        String email = (String) user.getProperty("email");

                        // Reads the whole preferences object, overwrites only the name and email
                        // fields, and writes it back.
                        Util.FVPreferences prefs = Util.readPreferences(ctx);
                        prefs.mFirst = first;
                        prefs.mLast = last;
                        prefs.mEmail = email;
                        Util.writePreferences(ctx, prefs);

                        handler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(LOG_TAG, "Exception e");
                    }
                }
            }
        }).executeAsync();
    }

    public static boolean hasReadPermissions(Session session) {
        List<String> permissions = session.getPermissions();
        // Both permissions are required; a session holding only email counts as lacking
        // permissions.
        boolean ret = permissions.contains("user_birthday") && permissions.contains("email");
        return ret;
    }

    public void handleFacebookLoginClick() {
        Session session = Session.getActiveSession();

        // For example, an open session with only email fails this check and goes through
        // loginToFacebook again instead of straight to the API.
        if (session != null && session.isOpened() && FacebookHelper.hasReadPermissions(session)) {
            Log.d(LOG_TAG, "handleFacebookLoginClick() - already logged in with proper permissions, call API");
            loginToFlightview(session.getAccessToken());
        } else {
            Log.d(LOG_TAG, "handleFacebookLoginClick() - session is null or not open, create a new one");
            // The session may be null here; loginToFacebook creates and activates one in that
            // case.
            loginToFacebook(session);
        }
    }

    public void loginToFlightview(String accessToken) {
        Bundle params = new Bundle();
        params.putString("AccessToken", accessToken);

        // Id 23 is the message id that isResponsePasswordRequired later matches to recognise
        // replies to this token-only login.
        mLoginApi = new UserDbApi(mActivity, mHandler, 23, params);
        initProgress();
    }

    public void loginToFacebook(Session session) {
        // No session available, create a session
        if (session == null) {
            session = new Session(mActivity);
            Session.setActiveSession(session);
        }

        // Status changes of the opening session go to mSessionCallback, which performs the API
        // login. It requests the same two permissions that hasReadPermissions checks.
        Session.OpenRequest request = new Session.OpenRequest(mActivity);
        request.setCallback(mSessionCallback);
        request.setPermissions("email", "user_birthday");
        session.openForRead(request);
    }

    public void reloginToFacebook(Session session) {
        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                mActivity, "email", "user_birthday");
        // Asks an already open session for the two read permissions again; the outcome is handled
        // by the OPENED_TOKEN_UPDATED path of mSessionCallback.
        session.requestNewReadPermissions(newPermissionsRequest);
    }

    public boolean isResponsePasswordRequired(Message msg, UserDbApi api) {
        boolean ret = false;
        
        // Only non-cancelled replies with id 23 are examined, so replies to the id-22 linking
        // request always give false.
        if (api.isCancelled() == false && msg.what == 23) {
        	try {
	            JSONObject response = new JSONObject(api.getResponse());
	            
	        	if (response != null) {
	        		String reason = response.getString(REASON);
	            	// Example: Code "405" with Reason "password_required" gives true, because the
	            	// reason is compared ignoring case while the code must equal "405" exactly. A
	            	// missing key throws, is logged and gives false.
	            	if (response.getString(CODE).equals("405") && reason.equalsIgnoreCase(PASSWORD_REQUIRED)) {
	        			ret = true;
	        		}
	        	}            
        	}
        	catch(Exception e) {
        		Log.e(LOG_TAG, "Exception parsing response checking for password required", e);
        	}
        }
        return ret;
    }

    public void handlePasswordRequired(FragmentManager manager) {
    	
    	 // Inform the user that these Facebook credentials are linked to an existing account,
    	 // then ask for its password (or offer forgot password) to link them
    	final PreLinkFacebookAccountDialogFragment preDialog = new PreLinkFacebookAccountDialogFragment();
    	// Both dialogs are created up front so that the first dialog's positive button can show
    	// the second.
    	final LinkFacebookAccountDialogFragment dialog = new LinkFacebookAccountDialogFragment();
    	
    	dialog.setArguments(new LinkFacebookAccountDialogFragment.LinkFacebookAccountDialogListener() {
    		public void onLinkFacebookAccountDialogPositiveClick(String password) {
    			// Resends the active session's token together with the typed password under id 22,
    			// and shows the progress dialog again.
    			Bundle params = new Bundle();
        		Session session = Session.getActiveSession();
        		params.putString("AccessToken", session.getAccessToken());
        		params.putString("Password",  password);

        	    mLoginApi = new UserDbApi(mActivity, mHandler, 22, params);
        	    initProgress();
    		}
    		
    		public void onLinkFacebookAccountDialogNegativeClick() {
    			dialog.dismiss();
    		}
    		
    		public void onLinkFacebookAccountDialogForgotPassword() {
    			dialog.dismiss();
    			
    			// The forgot-password choice closes the link dialog and opens the password
    			// recovery screen instead of linking.
    			Intent i = new Intent(mActivity, ForgotPassword.class);
    			mActivity.startActivity(i);
    		}
    	});
    	
    	preDialog.setArguments(new PreLinkFacebookAccountDialogFragment.PreLinkFacebookAccountDialogListener() {
    		public void onPreLinkFacebookAccountDialogPositiveClick() {
    			// Shows the password dialog on the FragmentManager that was handed to the first
    			// dialog together with its listener.
    			dialog.show(preDialog.mManager, "link_facebook_account");
    		}
    	}, manager);
    	
    	preDialog.show(manager, "pre_link_facebook_account");
    }
    
    public Session.StatusCallback mSessionCallback = new Session.StatusCallback() {
        @Override
        public void call(final Session session, SessionState state, Exception exception) {
            // OPENED_TOKEN_UPDATED follows a permission re-request; with email granted, either
            // state proceeds to the API login.
            if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
                if (session.getPermissions().contains("email")) {
                    Log.d("FlightviewSessionCallback",
                            "onSessionStateChange() - Facebook session open - calling FV login");

                    loginToFlightview(session.getAccessToken());
                }
                else if (state == SessionState.OPENED) {
                    Log.d("FlightviewSessionCallback",
                            "onSessionStateChange() - Facebook session open - but no email permission");

                    final FacebookNeedEmailDialogFragment dialog = new FacebookNeedEmailDialogFragment();
                    dialog.setArguments(new FacebookNeedEmailDialogFragment.FacebookNeedEmailDialogListener() {
                        public void onPositiveClick() {
                            dialog.dismiss();
                            final Session session = Session.getActiveSession();
                            // Requests the permissions again on whichever session is active when
                            // the button is pressed.
                            reloginToFacebook(session);
                        }

                        public void onNegativeClick() {
                            dialog.dismiss();
                            final Session session = Session.getActiveSession();
                            // Declining ends the session and clears its cached token.
                            session.closeAndClearTokenInformation();
                        }
                    });
                    // The cast requires the helper's activity to be a SherlockFragmentActivity;
                    // any other Activity type throws ClassCastException here.
                    SherlockFragmentActivity fa = (SherlockFragmentActivity) mActivity;
                    dialog.show(fa.getSupportFragmentManager(), "need_email");
                }
                else {
                    session.closeAndClearTokenInformation();
                }
            }
            else if (state.isClosed()) {
                // The first failed login is retried once
                if ((state == SessionState.CLOSED_LOGIN_FAILED) && mFirstClosedLoginFailed == true) {
                    // Cleared before retrying, so a second failure reaches the else branch and
                    // clears the active session instead of looping.
                    mFirstClosedLoginFailed = false;

                    session.closeAndClearTokenInformation();

                    // Facebook login failed, try again
                    loginToFacebook(null);

                } else {
                    Log.d("FlightviewSessionCallback",
                            "onSessionStateChange() - Facebook session closed");

                    if (exception != null) {
                        Log.e("FlightviewSessionCallback", "onSessionStateChange() exception",
                                exception);
                    }

                    // With no active session left, the next handleFacebookLoginClick starts from a
                    // new one.
                    Session.setActiveSession(null);
                }
            }
        }
    };

    // Stops the running login request when the progress dialog is cancelled
    private DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Stops only a running request; mLoginApi may be either the token request or the
            // password request.
            if (mLoginApi != null && mLoginApi.isRunning()) {
                mLoginApi.stop();
            }
        }
    };

    private void initProgress() {
        // Skipped while the activity is finishing, which leaves mProgress as it was.
        if (!mActivity.isFinishing()) {
            // Indeterminate and cancelable, so cancelling the dialog runs the listener, which
            // stops the request.
            mProgress = ProgressDialog.show(mActivity, "", "Logging in", true, true, listener);
        }
    }

    public void dismissProgress() {
        // Does nothing when mProgress is null or hidden; a hidden dialog stays referenced.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }
}
