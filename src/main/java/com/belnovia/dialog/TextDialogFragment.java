package com.belnovia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Shows one message with an OK button.
 */
public class TextDialogFragment extends BaseDialogFragment
{
	private String mMessage = null;

	/**
	 * Set the message; call before show.
	 */
	public void setMessage( String message )
	{
		mMessage = message;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setMessage( mMessage );
		builder.setPositiveButton( android.R.string.ok, null );
		return( builder.create() );
	}
}
