/*
 * Lets a signed-in user change the account password through UserDbApi and keeps the stored copy in
 * preferences in step. onCreate asks for the password rules text. onResume closes the screen when
 * no email is stored and otherwise rebuilds the layout. The change button checks the three fields
 * before starting a USERDB_CHANGEPASSWORD request under a cancellable progress dialog.
 * mCommonHandler then dismisses the dialog and either saves the new password and returns
 * RESULT_OK, or maps the server's error code to a message; mProgress and mChangePasswordApi are
 * the state shared by the button, the dialog and the handler.
 */
package com.belnovia.flightview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.userdb.UserDbApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends BaseAppCompatActivity {

    /**
     * Set to the activity itself in onCreate and used for every preferences read and request.
     */
    private Context mCtx = null;

    /**
     * Bound in loadView and null until then, which is why the rules handler checks it before use.
     */
    private TextView mPasswordRulesText = null;

    /**
     * Non-null only while a change request shows its dialog; mCommonHandler clears it after
     * dismissing, and onDestroy dismisses it if it is still showing.
     */
    private ProgressDialog mProgress = null;

    /**
     * The latest change request, kept so the dialog's cancel listener can stop it while it is
     * still running.
     */
    private UserDbApi mChangePasswordApi = null;

    /**
     * Receives the result of the change-password request, which is sent with id
     * USERDB_CHANGEPASSWORD from the change button.
     */
    private Handler mCommonHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Any incoming message closes the dialog first, so a failed or cancelled reply also
            // removes it.
            if(mProgress!=null&&mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }
            // USERDB_CHANGEPASSWORD: change password request
            if (msg.what == UserDbApi.USERDB_CHANGEPASSWORD)
            {
                UserDbApi api = (UserDbApi)msg.obj;
                boolean success = false;

                // The response is parsed only when arg1 is 1 and the request was not cancelled; in
                // any other case success stays false and the failure branch runs.
                if (msg.arg1 == 1 && !api.isCancelled()) {

                    try {
                        // A response that is not JSON or lacks Success is only logged, leaving
                        // success false instead of throwing out of the handler.
                        JSONObject jobj = new JSONObject(api.getResponse());
                        success = jobj.getBoolean("Success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(success) {
                    // The NewPassword value the request was built with is what gets saved, so the
                    // stored password matches the one the server reported as accepted.
                    Bundle params = api.getParams();
                    Util.FVPreferences prefs = Util.readPreferences(mCtx);
                    prefs.mPassword = params.getString("NewPassword");
                    Util.writePreferences(mCtx, prefs);
                    setResult(RESULT_OK);
                    Util.showInfoErrorDialog(ChangePassword.this, "Password Changed",
                            "You have successfully changed your password.", true);
                } else {
                    // The same response is parsed again for its numeric Code. For example, a Code
                    // equal to USERDBERR_AUTHENTICATIONFAILED yields the wrong current password
                    // message, and an unlisted code yields the generic one.
                    try {
                        JSONObject jobj = new JSONObject(api.getResponse());
                        int code = jobj.getInt("Code");
                        switch (code) {
                        case UserDbApi.USERDBERR_FAILEDPASSWORDSTRENGTHCHECK:
                            Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password",
                                    "The password does not conform to the rules.");
                            break;
                        case UserDbApi.USERDBERR_AUTHENTICATIONFAILED:
                            Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password",
                                    "The current password you entered does not match our records.");
                            break;
                        case UserDbApi.USERDBERR_FORCELOGOUT:
                            Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password",
                                    "Your password could not be changed.  You must login again.");
                            break;
                        case UserDbApi.USERDBERR_USERDOESNOTEXIST:
                            Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password",
                                    "Your password could not be changed.  User does not exist.");
                            break;
                        default:
                            Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password",
                                    "Your password could not be changed.");
                                break;
                        }
                    } catch (Exception je) {
                        Util.showInfoErrorDialog(ChangePassword.this, "Unable to Change Password",
                                "Your password could not be changed.");
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;

        // The rules text is refreshed from preferences when request USERDB_GETPASSWORDRULESTEXT
        // reports arg1 1. The view may not exist yet if this arrives before loadView runs.
        Handler passwordRuleHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // USERDB_GETPASSWORDRULESTEXT: password rules request
                if (msg.what == UserDbApi.USERDB_GETPASSWORDRULESTEXT) {
                    if (msg.arg1 == 1) {
                        if (mPasswordRulesText != null) {
                            Util.FVPreferences prefs = Util.readPreferences(mCtx);
                            mPasswordRulesText.setText(prefs.mPasswordText);
                        }
                    }
                }
            }
        };
        // The request object is not kept; only passwordRuleHandler sees its outcome.
        new UserDbApi(mCtx, passwordRuleHandler, UserDbApi.USERDB_GETPASSWORDRULESTEXT, null);
    }

    @Override
    protected void onResume() {
        Util.FVPreferences prefs = Util.readPreferences(mCtx);
        // Without a stored email the change request would have no EmailAddress to send, so the
        // activity finishes.
        if (prefs.mEmail.equals("")) {
            finish();
        }
        // The layout is rebuilt on every resume, so the click listener and mPasswordRulesText are
        // bound again each time.
        loadView();
        super.onResume();
    }

    private void loadView() {

        setContentView(R.layout.changepassword);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            setupToolbar(actionBar, getString(R.string.changefvpassword), true, true);
        }

        Util.FVPreferences prefs = Util.readPreferences(mCtx);
        mPasswordRulesText = (TextView)findViewById(R.id.passwordrules);
        // Shows the cached rules text at once; the rules handler replaces it if a newer copy
        // arrives later.
        mPasswordRulesText.setText(prefs.mPasswordText);

        findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Preferences are read at click time so the email sent is the one stored now.
                Util.FVPreferences prefs = Util.readPreferences(mCtx);

                // The checks run in order: current password present, new password differs from
                // current, confirmation matches new. The first one that fails shows a dialog and
                // sends nothing.
                EditText et = (EditText)findViewById(R.id.currentpassword);
                if (et == null) {
                    return;
                }

                String old = et.getText().toString();
                if(old==""||old.equals("")) {
                    Util.showInfoErrorDialog(ChangePassword.this, "Cannot Change Password", "All required fields have not been completed correctly.");
                    return;
                }

                EditText newEt = (EditText)findViewById(R.id.newpassword);
                if (newEt == null) {
                    Util.showInfoErrorDialog(ChangePassword.this, "Cannot Change Password", "All required fields have not been completed correctly.");
                    return;
                }

                String newPw = newEt.getText().toString();
                // Example: a current password of abc1 and a new password of abc1 stop here, before
                // the confirmation field is read.
                if(newPw.equals(old)) {
                    Util.showInfoErrorDialog(ChangePassword.this, "Cannot Change Password", "New password is the same as existing password.");
                    return;
                }

                EditText cnfrmEt = (EditText)findViewById(R.id.confirmnewpassword);
                if (cnfrmEt == null) {
                    Util.showInfoErrorDialog(ChangePassword.this, "Cannot Change Password", "All required fields have not been completed correctly.");
                    return;
                }

                String cnfrm = cnfrmEt.getText().toString();
                if(!cnfrm.equals(newPw)) {
                    Util.showInfoErrorDialog(ChangePassword.this, "Cannot Change Password", "The passwords entered are not identical.  Please enter them again.");
                    return;
                }

                // NewPassword is read back from these params by mCommonHandler when the change
                // succeeds.
                Bundle params = new Bundle();
                params.putString("EmailAddress", prefs.mEmail);
                params.putString("ExistingPassword", old);
                params.putString("NewPassword", newPw);
                // Kept in a field so cancelling the progress dialog can stop it. Id
                // USERDB_CHANGEPASSWORD is the case mCommonHandler handles.
                mChangePasswordApi = new UserDbApi(mCtx, mCommonHandler, UserDbApi.USERDB_CHANGEPASSWORD, params);
                // Shown only after the request exists, so the cancel listener always has a request
                // to check.
                initProgress();
            }

        });

        Util.displayControlMessages(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a showing dialog from staying attached to the window of the
        // destroyed activity.
        if (mProgress != null && mProgress.isShowing())
            mProgress.dismiss();
        super.onDestroy();
    }

    private void initProgress()
    {
        // No dialog is shown for a finishing activity, so in that case the reply arrives with
        // mProgress null and nothing is dismissed.
        if (!isFinishing()) {
            // The dialog is indeterminate and cancellable; cancelling stops the request only while
            // it is still running.
            mProgress = ProgressDialog.show(this, "", "Changing password", true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mChangePasswordApi != null && mChangePasswordApi.isRunning()) {
                        mChangePasswordApi.stop();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ActionBarHelper gets the item first, with Profile as its target class; when it returns
        // false, the superclass handles the item.
        boolean rv = ActionBarHelper.onOptionsItemSelected(this, item, Profile.class);
        return rv?rv:super.onOptionsItemSelected(item);
    }

    @Override
    public String getAnalyticsScreenName() {
        return getString(R.string.screen_ua_password_change);
    }
}
