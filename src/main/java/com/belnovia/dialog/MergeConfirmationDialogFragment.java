package com.belnovia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks whether the two selected trips should be merged into one. Only Merge reports back.
 */
public class MergeConfirmationDialogFragment extends BaseDialogFragment
{
	private MergeConfirmationDialogListener mListener = null;

	/**
	 * Set the arguments.
	 *
	 * @param listener The dialog listener.
	 */
	public void setArguments( MergeConfirmationDialogListener listener )
	{
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setTitle( "Merge Trips" );
		builder.setMessage( "Merge the two selected trips into one trip?" );
		builder.setPositiveButton( "Merge", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int id )
				{
					mListener.onMergeConfirmationDialogPositiveClick();
				}
			} );
		builder.setNegativeButton( "Cancel", null );
		return( builder.create() );
	}

	/**
	 * Defines the listener method.
	 */
	public interface MergeConfirmationDialogListener
	{
		void onMergeConfirmationDialogPositiveClick();
	}
}
