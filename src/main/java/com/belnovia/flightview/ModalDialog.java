/*
 * Shows one alert dialog built from the launching intent's extras and turns the user's button
 * choice into this activity's result. onCreate reads the title, the message, three button labels
 * and an optional action string for each button. The button listeners only record which button was
 * pressed in mResult. The dismiss listener then sets the result with an intent carrying the
 * leftover extras, opens the chosen button's action as a view URI if one was given, and finishes.
 * This works because an alert dialog runs the click listener before it dismisses, so mResult is
 * set when the dismiss listener reads it.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ModalDialog extends Activity {
	
	/**
	 * Keys for the launching intent's extras. The labels, title and message are consumed here,
	 * while the three action keys hold strings that are parsed as URIs.
	 */
	static final public String BUTTON = "button";
	static final public String BUTTON2 = "button2";
	static final public String BUTTON3 = "button3";
	static final public String BUTTON_ACTION = "buttonaction";
	static final public String BUTTON2_ACTION = "button2action";
	static final public String BUTTON3_ACTION = "button3action";
	static final public String TITLE = "title";
	static final public String MESSAGE = "message";
	
	/**
	 * Result codes passed to setResult; mResult stays 0 if the dialog is dismissed without a
	 * button press.
	 */
	static final public int BUTTON_PRESSED = 1;
	static final public int BUTTON2_PRESSED = 2;
	static final public int BUTTON3_PRESSED = 3;
	
	private Intent mResultIntent = null;
	private int mResult = 0;
	private String mButtonAction = null;
	private String mButton2Action = null;
	private String mButton3Action = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTitle("");

		final AlertDialog ad=new AlertDialog.Builder(this).create();

		ad.setOwnerActivity(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			mButtonAction = extras.containsKey(BUTTON_ACTION) ? 
				extras.getString(BUTTON_ACTION) : null;
			mButton2Action = extras.containsKey(BUTTON2_ACTION) ? 
				extras.getString(BUTTON2_ACTION) : null;
			mButton3Action = extras.containsKey(BUTTON3_ACTION) ? 
				extras.getString(BUTTON3_ACTION) : null;

			ad.setTitle(extras.getString(TITLE));
			// Removing each consumed key keeps it out of the result intent built below.
			extras.remove(TITLE);

			ad.setMessage(extras.getString(MESSAGE));
			extras.remove(MESSAGE);
			
			ad.setButton(extras.getString(BUTTON), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(dialog instanceof AlertDialog)
					{
						mResult = BUTTON_PRESSED;
					}
				}
			});
			extras.remove(BUTTON);
			
			ad.setButton2(extras.getString(BUTTON2), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(dialog instanceof AlertDialog)
					{
						mResult = BUTTON2_PRESSED;
					}
				}
			});
			extras.remove(BUTTON2);
			
			ad.setButton3(extras.getString(BUTTON3), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(dialog instanceof AlertDialog)
					{
						mResult = BUTTON3_PRESSED;
					}
				}
			});
			extras.remove(BUTTON3);
					
			mResultIntent = new Intent();
			// Every remaining extra is copied back: keys starting with an underscore are read as
			// longs, others as strings, so callers must name numeric extras that way. The action
			// keys are never removed, so they come back as strings too.
			for(String key : extras.keySet())
			{
				if(key.startsWith("_"))
					mResultIntent.putExtra(key,extras.getLong(key));
				else
					mResultIntent.putExtra(key,extras.getString(key));
			}

			ad.setOnDismissListener(new DialogInterface.OnDismissListener()
			{	
				@Override
				public void onDismiss(DialogInterface dialog)
				{	
					if(dialog instanceof AlertDialog)
					{
						ModalDialog owner = (ModalDialog)((AlertDialog)dialog).getOwnerActivity();
						owner.setResult(owner.mResult,owner.mResultIntent);					
						
						String url = null;
						
						switch(owner.mResult)
						{
						case BUTTON_PRESSED:
							url = mButtonAction;
							break;
						case BUTTON2_PRESSED:
							url = mButton2Action;
							break;
						case BUTTON3_PRESSED:
							url = mButton3Action;
							break;
						}						
						if(url != null)
						{
							Uri u = Uri.parse(url);
				        	Intent i = new Intent(Intent.ACTION_VIEW, u);
				        	startActivity(i);
						}
						
						owner.finish();
					}
				}
			});
			
		}
		

		ad.show();

	}
}
