package com.belnovia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.fragments.FIDS;

/**
 * Sort dialog for the arrivals/departures board. It writes the chosen column and order into the
 * FIDS sort preference (high bit descending, low bits 0 flight, 1 from/to, 2 scheduled, 3 updated,
 * 4 status) and then tells the listener, which re-sorts from the preference.
 */
public class FIDSSortDialogFragment extends BaseDialogFragment
{
	private static final int[] COLUMN_BUTTONS = { R.id.radio_sortflight, R.id.radio_sortfromto,
		R.id.radio_sortsched, R.id.radio_sortupdated, R.id.radio_sortstatus };

	private int mDirection = 0;
	private FIDSSortDialogListener mListener = null;

	/**
	 * Set the arguments.
	 *
	 * @param direction FIDS.FIDS_ARRIVALS or FIDS.FIDS_DEPARTURES.
	 * @param listener The dialog listener.
	 */
	public void setArguments( int direction, FIDSSortDialogListener listener )
	{
		mDirection = direction;
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		final View v = getActivity().getLayoutInflater().inflate( R.layout.fids_sort_dialog, null );
		// Arrivals list where flights come from, departures where they go.
		((RadioButton)v.findViewById( R.id.radio_sortfromto )).setText( mDirection == FIDS.FIDS_ARRIVALS ? "From" : "To" );

		int sort = Util.readPreferences( getActivity() ).mSortFIDS;
		int column = sort & 0x7fffffff;
		if( column < COLUMN_BUTTONS.length )
			((RadioButton)v.findViewById( COLUMN_BUTTONS[column] )).setChecked( true );
		((RadioButton)v.findViewById( (sort & 0x80000000) != 0 ? R.id.radio_sortdesc : R.id.radio_sortasc )).setChecked( true );

		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setTitle( "Sort Flights" );
		builder.setView( v );
		builder.setPositiveButton( "Sort", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int id )
				{
					Util.FVPreferences prefs = Util.readPreferences( getActivity() );
					int sort = 0;
					for( int i = 0; i < COLUMN_BUTTONS.length; i++ )
					{
						if( ((RadioButton)v.findViewById( COLUMN_BUTTONS[i] )).isChecked() )
							sort = i;
					}
					if( ((RadioButton)v.findViewById( R.id.radio_sortdesc )).isChecked() )
						sort |= 0x80000000;
					prefs.mSortFIDS = sort;
					Util.writePreferences( getActivity(), prefs );
					mListener.onSortDialogPositiveClick( FIDSSortDialogFragment.this );
				}
			} );
		builder.setNegativeButton( "Cancel", null );
		return( builder.create() );
	}

	/**
	 * Defines the listener method.
	 */
	public interface FIDSSortDialogListener
	{
		void onSortDialogPositiveClick( DialogFragment dialog );
	}
}
