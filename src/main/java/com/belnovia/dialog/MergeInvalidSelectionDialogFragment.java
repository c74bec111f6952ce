/*
 * Builds an alert telling the user a merge needs exactly two trips, with one OK button.
 */
package com.belnovia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Tells the user that a merge needs exactly two trips selected.
 */
public class MergeInvalidSelectionDialogFragment extends BaseDialogFragment
{
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setTitle( "Merge Trips" );
		builder.setMessage( "Please select exactly two trips to merge." );
		// The null click listener means OK only dismisses the dialog and reports nothing back to
		// the caller.
		builder.setPositiveButton( android.R.string.ok, null );
		return( builder.create() );
	}
}
