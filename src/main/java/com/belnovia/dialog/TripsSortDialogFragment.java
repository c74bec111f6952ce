package com.belnovia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;

/**
 * Lets the user pick the trips sort: by date or by name, ascending or descending. The buttons
 * start from the stored sort, and Sort hands the dialog view to the listener, which reads them.
 */
public class TripsSortDialogFragment extends BaseDialogFragment
{
	private TripsSortDialogListener mListener = null;

	/**
	 * Set the arguments.
	 *
	 * @param listener The dialog listener.
	 */
	public void setArguments( TripsSortDialogListener listener )
	{
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		final View v = getActivity().getLayoutInflater().inflate( R.layout.dialog_sort_trips, null );

		// Same packing as MyTrips.setSelectedSort: high bit descending, low bits 1 chronological.
		int sortFlags = Util.readPreferences( getActivity() ).mSortTrips;
		boolean chrono = (sortFlags & 0x7fffffff) == 1;
		boolean descending = (sortFlags & 0x80000000) != 0;
		((RadioButton)v.findViewById( chrono ? R.id.radio_sortchrono : R.id.radio_sortalpha )).setChecked( true );
		((RadioButton)v.findViewById( descending ? R.id.radio_sortdesc : R.id.radio_sortasc )).setChecked( true );

		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setTitle( "Sort Trips" );
		builder.setView( v );
		builder.setPositiveButton( "Sort", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int id )
				{
					mListener.onTripsSortDialogPositiveClick( v );
				}
			} );
		builder.setNegativeButton( "Cancel", null );
		return( builder.create() );
	}

	/**
	 * Defines the listener method.
	 */
	public interface TripsSortDialogListener
	{
		void onTripsSortDialogPositiveClick( View dialogView );
	}
}
