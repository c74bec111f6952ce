/*
 * Lets the user add an alternate email when a primary email is stored in preferences. Each resume
 * rebuilds the layout and wires the add button. The button checks the field, shows a cancelable
 * progress dialog and starts a UserDbApi request. The reply arrives in mHandler, which dismisses
 * the progress dialog and picks a success, duplicate-address or generic error dialog. mAddEmail
 * and mProgress are shared by the click handler, the cancel listener, mHandler and onDestroy,
 * which stops any running request and drops pending replies.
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

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.userdb.UserDbApi;

import org.json.JSONObject;

/**
 * Screen for adding an alternate email address. The request goes through UserDbApi as request
 * USERDB_ADDALTERNATEEMAIL, and its result comes back to mHandler.
 */
public class AddEmail extends BaseAppCompatActivity {

	private Context mCtx = null;
	private ProgressDialog mProgress = null;
	private UserDbApi mAddEmail = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Kept as the activity itself, for use by the dialogs and the api request.
		mCtx = this;
	}
	
	@Override
	protected void onResume() {
		Util.FVPreferences settings = Util.readPreferences(mCtx);
		// An empty stored email closes the screen; loadView and super.onResume still run afterward
		// in this call.
		if (settings.mEmail.equals(""))
		    finish();
		loadView();
		super.onResume();
	}
	
	/**
	 * load the add email view
	 */
	private void loadView() {
		// Called on every resume, so the layout and click listener are rebuilt each time the
		// screen returns.
		setContentView(R.layout.addemail);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			this.setupToolbar(actionBar, this.getString(R.string.addalternateemail), true, true);
		}

		View add = findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText emailView = (EditText)findViewById(R.id.email);
				// Only an empty field is rejected here; any other text is sent as is under the
				// EmailAddress key.
				if (emailView.getText().toString().equals("")) {
					Util.showInfoErrorDialog(AddEmail.this,
							         "Cannot Add Email",
							         "There was a problem adding the email address.");
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("EmailAddress", emailView.getText().toString());
					mProgress = ProgressDialog.show(mCtx,
									"",
									"Adding email",
									true,
									true,
									new DialogInterface.OnCancelListener() {
										// Cancelling the dialog stops a request still in flight;
										// if a reply still arrives, mHandler checks
										// api.isCancelled() before treating it as success.
										public void onCancel(DialogInterface dialog) {
											if (mAddEmail != null && mAddEmail.isRunning()) {
												mAddEmail.stop();
											}
										}
									});
					// Request code USERDB_ADDALTERNATEEMAIL must match its case in mHandler, which
					// reads arg1 as the result and obj as this api.
					mAddEmail = new UserDbApi(mCtx,
								  mHandler,
								  UserDbApi.USERDB_ADDALTERNATEEMAIL,
								  bundle);
				}
			}
		});
		Util.displayControlMessages(this);
	}

	//  Event Handler for ActionBar menu options
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = ActionBarHelper.onOptionsItemSelected(this, item, ManageEmails.class);
		if (!retVal)
			retVal = super.onOptionsItemSelected(item);
		return retVal;
	}

	
	/**
	 * synchronization handler
	 */
	private Handler mHandler = new Handler() {
    		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UserDbApi.USERDB_ADDALTERNATEEMAIL:
					if (mProgress != null)
					    mProgress.dismiss();
					UserDbApi api = (UserDbApi)msg.obj;
					// Success needs arg1 equal to 1 and a request that was not cancelled; anything
					// else goes to the response parsing below.
					if ((msg.arg1 == 1) && (!api.isCancelled())) {
						Util.showInfoErrorDialog(AddEmail.this,
									 "Email Added",
									 "The email address has been associated with your account.",
									 true);
					} else {
						try {
						    // The failure body is read as JSON with Code and Reason fields. For
						    // example, Code 500 with Reason DUPLICATE_EMAIL_ADDRESS gives the
						    // in-use message, and any other pair gives the generic one.
						    JSONObject json = new JSONObject(api.getResponse());
						    int code = json.getInt("Code");
						    String reason = json.getString("Reason");
						    if ((code == 500) && (reason.equals("DUPLICATE_EMAIL_ADDRESS"))) {
						    	Util.showInfoErrorDialog(AddEmail.this,
								         "Problem Addding Email",
								         "The email address is already in use.");
						    } else {
						    	Util.showInfoErrorDialog(AddEmail.this,
									         "Problem Addding Email",
									         "There was a problem adding the email address.");
						    }
						} catch (Exception e) {
						    e.printStackTrace();
						}					    
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		if (mAddEmail != null && mAddEmail.isRunning())
			mAddEmail.stop();
		// Removing queued replies keeps handleMessage from showing dialogs for an activity that is
		// already being destroyed.
		mHandler.removeMessages(UserDbApi.USERDB_ADDALTERNATEEMAIL);
		if (mProgress != null && mProgress.isShowing())
			mProgress.dismiss();
		super.onDestroy();
	}
}
