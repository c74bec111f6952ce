package com.belnovia.dialog;

import android.util.Log;
import android.view.inputmethod.InputMethodManager;

/**
 * Asks for a name for a merged trip. The field is prefilled with a timestamped default name.
 */
public class MergedTripNameDialogFragment
	extends BaseDialogFragment
{
	/**
	 * Called when the dialog is created.
	 * 
	 * @param savedInstanceState The saved instance state.
	 * 
	 * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public android.app.Dialog onCreateDialog( android.os.Bundle savedInstanceState )
	{
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder( getActivity() );
		// Get the layout inflater.
		android.view.LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog.
		// Pass null as the parent view because its going in the dialog layout.
		android.view.View v = inflater.inflate( com.belnovia.flightview.R.layout.dialog_mergetripname, null );
		final android.widget.EditText nameText = (android.widget.EditText)v.findViewById( com.belnovia.flightview.R.id.editTripName );
		nameText.setText( getMergedTripName() );
		// Set the keyboard to show on the editText.
		android.view.inputmethod.InputMethodManager imm = (InputMethodManager)getActivity().getSystemService( android.content.Context.INPUT_METHOD_SERVICE );
		// Forces the soft keyboard open as the dialog is created. It is hidden again in the
		// Done and Cancel handlers and when Back is pressed.
		imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 1 );
		builder.setView( v );

		// Add action buttons.
		builder.setPositiveButton( "Done", new android.content.DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( android.content.DialogInterface dialog, int id )
				{
					String myName;
					// Blank input falls back to a freshly built default, so its time is when Done
					// is pressed, not when the dialog opened.
					if( (nameText != null) && (nameText.getText() != null) && !nameText.getText().toString().equals( "" ) )
					{
						myName = nameText.getText().toString();
					}
					else
					{
						// Provide a default name.
						myName = getMergedTripName();
						Log.w( "MergedTitleDlgFragment", "Merged trip name is blank, using default." );
					}

					// Close the keyboard.
					android.view.inputmethod.InputMethodManager imm = (InputMethodManager)getActivity().getSystemService( android.content.Context.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( nameText.getWindowToken(), 0 );

					// Update the activity with the new name.
					mListener.onMergedTripNameDialogPositiveClick( myName );
					dialog.dismiss();
				}
			} );
		builder.setNegativeButton( "Cancel", new android.content.DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( android.content.DialogInterface dialog, int id )
				{
					// The listener is told before the dialog is cancelled.
					hideKeyboard( nameText );
					mListener.onMergedTripNameDialogNegativeClick();
					dialog.cancel();
				}
			} );
		builder.setOnKeyListener( new android.content.DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey( android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event )
				{
					if( keyCode == android.view.KeyEvent.KEYCODE_BACK )
					{
						hideKeyboard( nameText );
					}
					return( false );
				}
			} );

		// Create the AlertDialog object and return it
		return( builder.create() );
	}

	/**
	 * Set the arguments.
	 * 
	 * @param listener The dialog listener.
	 */
	public void setArguments( MergedTripNameDialogListener listener )
	{
		mListener = listener;
	}

	/**
	 * Hide the soft keyboard shown for the name field.
	 * 
	 * @param view The name field.
	 */
	private void hideKeyboard( android.view.View view )
	{
		InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService( android.content.Context.INPUT_METHOD_SERVICE );
		imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
	}

	/**
	 * Return the default name for the merged trip.
	 * 
	 * @return The default merged trip name.
	 */
	protected String getMergedTripName()
	{
		// Uses local time with the Date getters: getMonth is 0-based and getYear counts from 1900,
		// hence the +1 and +1900. Month and day are not padded but the time parts are, so month 3,
		// day 7 and 9:05:02 give "3/7/" and "09:05:02".
		String	myDefaultName = "";
		java.util.Date myDate = new java.util.Date();

		myDefaultName += "Merged Trip ";
		myDefaultName += myDate.getMonth()+1;
		myDefaultName += "/";
		myDefaultName += myDate.getDate();
		myDefaultName += "/";
		myDefaultName += myDate.getYear()+1900;
		myDefaultName += " ";
		
		if( myDate.getHours() < 10 )
		{
			myDefaultName += "0";
		}
		myDefaultName += myDate.getHours();
		myDefaultName += ":";

		if( myDate.getMinutes() < 10 )
		{
			myDefaultName += "0";
		}
		myDefaultName += myDate.getMinutes();
		myDefaultName += ":";

		if( myDate.getSeconds() < 10 )
		{
			myDefaultName += "0";
		}
		myDefaultName += myDate.getSeconds();

		return( myDefaultName );
	}

	/**
	 * Defines the listener method.
	 */
	public interface MergedTripNameDialogListener
	{
		void onMergedTripNameDialogPositiveClick( String name );
		void onMergedTripNameDialogNegativeClick();
	}

	/**
	 * Callback object, which will be called when the done or cancel
	 * button is pressed in the merged trip name dialog.
	 */
	private MergedTripNameDialogListener	mListener			= null;
}
