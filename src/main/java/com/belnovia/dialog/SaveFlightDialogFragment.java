package com.belnovia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Asks whether to save the flight to the current trip. Yes reports the trip id; No lets the
 * listener offer the other trips.
 */
public class SaveFlightDialogFragment extends BaseDialogFragment
{
	private long mTripId = 0;
	private String mTripName = null;
	private SaveFlightDialogListener mListener = null;

	/**
	 * Set the arguments.
	 *
	 * @param tripId Row id of the current trip.
	 * @param tripName Its name, shown in the question.
	 * @param listener The dialog listener.
	 */
	public void setArguments( long tripId, String tripName, SaveFlightDialogListener listener )
	{
		mTripId = tripId;
		mTripName = tripName;
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setTitle( "Save Flight" );
		builder.setMessage( "Save this flight to trip " + mTripName + "?" );
		builder.setPositiveButton( "Yes", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int id )
				{
					mListener.onSaveDialogPositiveClick( SaveFlightDialogFragment.this, mTripId );
				}
			} );
		builder.setNegativeButton( "No", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int id )
				{
					mListener.onSaveDialogNegativeClick( SaveFlightDialogFragment.this );
				}
			} );
		return( builder.create() );
	}

	/**
	 * Defines the listener methods.
	 */
	public interface SaveFlightDialogListener
	{
		void onSaveDialogPositiveClick( DialogFragment dialog, long tripId );
		void onSaveDialogNegativeClick( DialogFragment dialog );
	}
}
