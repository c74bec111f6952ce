/*
 * Screen for requesting a password-reset email. If both an email and a password are stored,
 * resuming just closes the screen. Otherwise it builds a form whose Send button posts the entered
 * email through UserDbApi and shows a cancelable progress dialog. mHandler receives the result,
 * closes the dialog, reads the JSON reply and shows either a confirmation or an error.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.userdb.UserDbApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends BaseAppCompatActivity
{
	private Context mCtx = null;
	private ProgressDialog mProgress = null;
	private UserDbApi mResetPasswordApi = null;

	/**
	 * msg.what is the transaction id, arg1 of 1 means the call completed, and obj is the
	 * UserDbApi. A cancelled call, any other arg1, unparsable JSON or a false Success all end in
	 * the error dialog.
	 */
	private Handler mHandler = new Handler() 
	{
	  @Override
	  public void handleMessage(Message msg) 
	  {
		  boolean success = false;
		  
	  	  // The progress dialog is closed for every message, even one with another transaction id.
	  	  if (mProgress != null && mProgress.isShowing())
	  	  {
	  		  mProgress.dismiss();
	  		  mProgress = null;
	  	  }

	  	  int transactionid = msg.what;
	  	  
	  	  // USERDB_RESETPASSWORD: password reset request
	  	  if (transactionid == UserDbApi.USERDB_RESETPASSWORD)
	  	  {
			  boolean failed = false;
	  		  
	  		  UserDbApi api = (UserDbApi)msg.obj;
	  		  
	  		  if (msg.arg1 != 1 || api.isCancelled())
	  		    failed = true;
			  
	  		  if (!failed)
	  		  {
	  			  String resp = api.getResponse();

				  try
				  {
					JSONObject jobj = new JSONObject(resp);
					  
					success = jobj.getBoolean("Success");
					
					resp = jobj.getString("Message");
				  }
				  catch (JSONException je)
				  {
				       je.printStackTrace();
				  }
	  		  }
	  		  
	  		  // On success, the request's NewPassword parameter is written into the saved
	  		  // preferences, and RESULT_OK is set for whichever screen started this one.
	  		  if (success)
	  		  {
	  			Bundle params =  api.getParams();
				  
				Util.FVPreferences prefs = Util.readPreferences(mCtx);
			
				prefs.mPassword = params.getString("NewPassword");
				
				Util.writePreferences(mCtx, prefs);
  			  
  			    setResult(RESULT_OK);

  			    Util.showInfoErrorDialog((Activity)mCtx, "Password Reset", "An email has been sent to you and should arrive shortly.  Please check your email and follow the link to reset your password.",true); 
  			    
  			  }
    		  else
    		  {
    			  Util.showInfoErrorDialog((Activity)mCtx, "Problem Resetting Password", "Please try again later.");
    		  }	  		  
	   }
	}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() 
	{
        mCtx = this;
        
		Util.FVPreferences prefs = Util.readPreferences(mCtx);

		// With stored credentials the screen closes without being built.
		if (!prefs.mEmail.equals("") && !prefs.mPassword.equals("")) {
			finish();
			super.onResume();
			return;
		}

		loadView();
		
		super.onResume();
	}

	private void loadView()
	{		
		setContentView(R.layout.forgotpassword);

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null)
		{
			setupToolbar(actionbar, getString(R.string.forgotpassword), true, true);
		}

		View button = findViewById(R.id.send);
		
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				TextView email = (TextView)findViewById(R.id.email);
				
				if (email == null)
					return;
				
				String emailstr = email.getText().toString();
				
				// Only an empty field is rejected here; any other text is sent unchanged.
				if (emailstr.equals(""))
				{
					Util.showInfoErrorDialog((Activity)mCtx, "Cannot Request New Password", "All required fields have not been completed correctly.");
					
					return;
				}
				
	   		    Bundle params = new Bundle();
	   		    
	   		    params.putString("EmailAddress", emailstr);
	   		    
			    // Transaction id USERDB_RESETPASSWORD must match the check in mHandler, and
			    // constructing the API starts the request.
			    mResetPasswordApi = new UserDbApi(mCtx,mHandler,UserDbApi.USERDB_RESETPASSWORD,params);
			    
			    initProgress();
			}
		});
	        
	    if (Util.isFree(mCtx))
	    {
			 loadAdLayout();
	    }	    
        
	    Util.displayControlMessages(this);
	}

	@Override
	protected void onDestroy()
	{
		if (mProgress != null && mProgress.isShowing())
			mProgress.dismiss();
		super.onDestroy();
	}

	private void initProgress()
	{
		// Skipped while the activity is finishing, so no dialog is attached to a closing window.
		if (!isFinishing())
		{
		    // Cancelling the dialog stops the request only while it is still running.
		    mProgress = ProgressDialog.show(this, "", "Resetting password", true, true, new DialogInterface.OnCancelListener()
		    {
		    	@Override
				public void onCancel(DialogInterface dialog) 
		    	{
		    		if (mResetPasswordApi != null && mResetPasswordApi.isRunning())
		    			mResetPasswordApi.stop();
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// ActionBarHelper handles the item first, with Login.class; only items it does not handle
		// go to super.
		boolean retval = ActionBarHelper.onOptionsItemSelected(this, item, Login.class);
		if (!retval)
		{
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	@Override
	public String getAnalyticsScreenName() {
		return getString(R.string.screen_ua_password_forgot);
	}
}
