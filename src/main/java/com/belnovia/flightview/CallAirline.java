/*
 * Shows an airline's name and up to two phone numbers as a small dialog-like screen. Each number
 * becomes a dial button when an installed app can handle a tel: view intent; otherwise it is shown
 * as plain text under a header. The name and numbers come from saved state first, then from the
 * launching intent's extras, and are saved again under the same keys. Dialing or opening contacts
 * is started for a result with ACTIVITY_CALL, and returning from it finishes this screen.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belnovia.common.APIHelper;

/**
 * This activity is just the pop-up dialog that appears giving you
 * options on how to contact the airline.
 * 
 */
public class CallAirline extends Activity {

	/**
	 * Request code shared by both dial buttons and the contacts button; onActivityResult finishes
	 * the screen on it.
	 */
	public static final int ACTIVITY_CALL = 0;
	
	private String mAirline = null;
	private String mPhoneFree = null;
	private String mPhoneOther = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Saved state wins; the intent extras below are read only when no airline name was
		// restored.
		if (null != savedInstanceState) {
			mAirline = savedInstanceState.getString("fullname");
			mPhoneFree = savedInstanceState.getString("phonefree");
			mPhoneOther = savedInstanceState.getString("phoneother");
		}
		
		if (null == mAirline) {
			Bundle extras = getIntent().getExtras();
			mAirline = (null != extras) ? extras.getString("fullname") : null;
			mPhoneFree = (null != extras) ? extras.getString("phonefree") : null;
			mPhoneOther = (null != extras) ? extras.getString("phoneother") : null;
		}
		
		loadView();
	}
	
	private void loadView() {
		setContentView(R.layout.callairline);
		
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}			
		});
						
		TextView text = (TextView) findViewById(R.id.airline);
		text.setText(mAirline);

		TextView header = (TextView) findViewById(R.id.phoneheader);
		text = (TextView) findViewById(R.id.phonefreetext);
		Button call = (Button) findViewById(R.id.phonefree);
		
		// A null or empty number leaves the phonefree views as the layout defines them.
		if (null != mPhoneFree && !mPhoneFree.equals("")) {
			// Does this phone number work?
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+ mPhoneFree));

			PackageManager pm = this.getPackageManager();
			// resolveActivity returns null when no activity handles the tel: intent, so the number
			// is then shown as text and the cancel button gets the done label instead of cancel.
			if (null != pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
				text.setVisibility(View.GONE);
				header.setVisibility(View.GONE);
				call.setVisibility(View.VISIBLE);
				call.setText(mPhoneFree);
				call.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+ mPhoneFree));
						
						// The catch keeps a click from crashing if no handler exists by the time
						// the button is pressed.
						try {
							startActivityForResult(intent, ACTIVITY_CALL);
						}
						catch (ActivityNotFoundException e) {
							Log.d("CallAirline", "Unable to find Activity to handle phone", e);
						}
					}	
				});
				cancel.setText(R.string.cancel);
			}
			else {
				header.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				text.setText(mPhoneFree);
				call.setVisibility(View.GONE);
				cancel.setText(R.string.done);
			}
		}
		
		// This block runs after the phonefree one and sets the shared header's visibility again,
		// so its outcome decides the header when both numbers are present.
		if (null != mPhoneOther && !mPhoneOther.equals("")) {
			call = (Button) findViewById(R.id.phoneother);
			text = (TextView) findViewById(R.id.phoneothertext);

			// Does this phone number work?
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+ mPhoneOther));
			PackageManager pm = this.getPackageManager();
			if (null != pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
				text.setVisibility(View.GONE);
				header.setVisibility(View.GONE);
				call.setVisibility(View.VISIBLE);
				call.setText(mPhoneOther);
				call.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+ mPhoneOther));

								try {
									startActivityForResult(intent, ACTIVITY_CALL);
								} catch (ActivityNotFoundException e) {
									Log.d("CallAirline", "Unable to find Activity to handle phone",e);
								}
							}
						});

				cancel.setText(R.string.cancel);
			}
			else {
				call.setVisibility(View.GONE);
				header.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				text.setText(mPhoneOther);
				cancel.setText(R.string.done);
			}
		}
		
		// Check to see if we have a contacts app we can call
		Button contacts = (Button) findViewById(R.id.contacts);
		// The contacts button is shown only if some activity resolves the intent from APIHelper;
		// otherwise it is hidden.
		Intent intent = APIHelper.getInstance().getContactsViewIntent(); 
		PackageManager pm = this.getPackageManager();
		if (null != pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
			contacts.setVisibility(View.VISIBLE);
			contacts.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							Intent intent = APIHelper.getInstance()
									.getContactsViewIntent();
							try {
								startActivityForResult(intent, ACTIVITY_CALL);
							} catch (ActivityNotFoundException e) {
								Log.d("CallAirline", "Unable to find Activity to handle contacts", e);
							}
						} 
					});
		}
		else {
			contacts.setVisibility(View.GONE);
		}
		
		return;
	}
		
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		state.putString("fullname", mAirline);
		state.putString("phonefree", mPhoneFree);
		state.putString("phoneother", mPhoneOther);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any return from the dialer or contacts app closes the popup, whatever resultCode is.
		if (requestCode == ACTIVITY_CALL) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Listeners are detached before super.onDestroy, while the views can still be found.
		cleanup();
		super.onDestroy();
	}
	
	/**
	 * Call to cleanup any listeners and any memory we might be
	 * using.
	 */
	protected void cleanup() {
		// Each lookup is null-checked because findViewById returns null when a view is missing
		// from the current content.
		Button button = (Button) findViewById(R.id.cancel);
		if (null != button) {
			button.setOnClickListener(null);
		}
		
		button = (Button) findViewById(R.id.phonefree);
		if (null != button) {
			button.setOnClickListener(null);
		}
		
		button = (Button) findViewById(R.id.phoneother);
		if (null != button) {
			button.setOnClickListener(null);
		}
		
		button = (Button) findViewById(R.id.contacts);
		if (null != button) {
			button.setOnClickListener(null);
		}
	}
}
