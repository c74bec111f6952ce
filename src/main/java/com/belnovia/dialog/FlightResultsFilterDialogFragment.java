package com.belnovia.dialog;

import androidx.fragment.app.DialogFragment;

import com.belnovia.db.AirlineDbHelper;
import com.belnovia.search.SearchType;

/**
 * Filter dialog for flight results: the user picks an airline and whether codeshares are shown.
 * Filter and Clear both report through onFilterDialogPositiveClick; Cancel reports nothing.
 */
public class FlightResultsFilterDialogFragment extends BaseDialogFragment
{
   /**
    * Internal data.
    */
   private android.app.Activity             mCtx                  = null;
   private String                           mAirline              = null;
   private boolean                          mShowCodeshares       = true;
   private android.widget.EditText          mAirlineText          = null;
   private android.widget.ToggleButton      mShowCodesharesToggle = null;

   /**
    * Set the arguments.
    * 
    * @param listener The callback object.
    * @param airline The airline to list.
    * @param showCodeshares Whether or not to show code shares.
    */
   public void setArguments( FlightResultsFilterDialogListener listener, String airline, boolean showCodeshares )
   {
      // Call before showing. Only the airline and the codeshare flag are saved in the bundle, not
      // the listener.
      mListener = listener;
      mAirline = airline;
      mShowCodeshares = showCodeshares;
   }

   /**
    * Callback object, which will be called when the filter or clear
    * button is pressed in the filter dialog.
    */
   private FlightResultsFilterDialogListener	mListener			= null;

   /**
    * Set the input airline data.
    * 
    * @param airline The airline data.
    */
   public void setAirline( String airline )
   {
      // Look up and set the airline.
      AirlineDbHelper myDbHelper = new AirlineDbHelper( mCtx );
      // Needs mCtx and mAirlineText, so it only works after onCreateDialog has run loadView.
      // mAirline becomes the display name, not the code passed in.
      myDbHelper.open();
      mAirline = myDbHelper.fetchAirlineDisplayName( airline );
      mAirlineText.setText( mAirline );
      myDbHelper.close();
   }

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
      // Get the activity.
      mCtx = getActivity();

      // Get the airline.
      if( (savedInstanceState != null) && (savedInstanceState.containsKey( "airline" )) )
         mAirline = savedInstanceState.getString( "airline" );

      // Get whether or not code shares are to be shown.
      if( (savedInstanceState != null) && (savedInstanceState.containsKey( "showcodeshares" )) )
         mShowCodeshares = savedInstanceState.getBoolean( "showcodeshares" );

      // Use the Builder class for convenient dialog construction
      android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder( mCtx );
      android.view.LayoutInflater inflater = mCtx.getLayoutInflater();

      // Inflate and set the layout for the dialog
      // Pass null as the parent view because its going in the dialog layout
      android.view.View view = inflater.inflate( com.belnovia.flightview.R.layout.dialog_filter_flightresults, null );
      if( view != null )
      {
         loadView( view );
         builder.setView( view );
   
         // Add action buttons
         builder.setPositiveButton( "Filter",new android.content.DialogInterface.OnClickListener() 
         {
            @Override
            public void onClick( android.content.DialogInterface dialog, int id )
            {
               String airline = mAirlineText.getText().toString().toUpperCase();
               // The field holds the display name written by setAirline, so only the first two
               // characters are passed on, upper-cased: "ua x" gives "UA".
               if( airline.length() > 2 )
                  airline = airline.substring( 0, 2 );
   
               boolean showcodeshares = mShowCodesharesToggle.isChecked();
               mListener.onFilterDialogPositiveClick( FlightResultsFilterDialogFragment.this, airline, showcodeshares );
   
               dialog.dismiss();
            }
         });
         builder.setNeutralButton( "Clear", new android.content.DialogInterface.OnClickListener()
         {
            @Override
            public void onClick( android.content.DialogInterface dialog, int id )
            {
               // Clear sends an empty airline but keeps the toggle's current codeshare state.
               String airline = "";
               boolean showcodeshares = mShowCodesharesToggle.isChecked();
               
               mListener.onFilterDialogPositiveClick( FlightResultsFilterDialogFragment.this, airline, showcodeshares );
               
               dialog.dismiss();
            }
         } );
         builder.setNegativeButton( "Cancel",new android.content.DialogInterface.OnClickListener() 
         {
            @Override
            public void onClick( android.content.DialogInterface dialog, int id )
            {
               dialog.cancel();
            }
         });
      }

      // Create the AlertDialog object and return it
      return( builder.create() );
   }

   /**
    * Load the view elements.
    * 
    * @param view The current view.
    */
   protected void loadView( android.view.View view )
   {
      // Setup the airline.
      mAirlineText = (android.widget.EditText)view.findViewById( com.belnovia.flightview.R.id.airline );
      if( mAirlineText != null )
      {
         mAirlineText.setOnClickListener( new android.view.View.OnClickListener() 
         {
            public void onClick( android.view.View v )
            {
               // Search for an airline.
               SearchType.setValue( 0 );
               // Value 0 marks an airline search. The field's view id is recorded so the search
               // can be routed back to this field.
               SearchType.setId( v.getId() );
               getActivity().onSearchRequested();
            }
         });
      }
      // Must follow the findViewById above, because setAirline writes into mAirlineText.
      if( mAirline != null )
      {
         setAirline( mAirline );
      }

      // Add a listener to the airline lookup button.
      android.widget.ImageView button = (android.widget.ImageView)view.findViewById( com.belnovia.flightview.R.id.airlineLookup );
      if( button != null )
      {
         button.setOnClickListener( new android.view.View.OnClickListener()
         {
            public void onClick( android.view.View v )
            {
               // The lookup icon reuses the field's click handler, so both start the same search.
               mAirlineText.performClick();
            }
         } );
      }

      // Set whether or not code shares are shown.
      mShowCodesharesToggle = (android.widget.ToggleButton)view.findViewById( com.belnovia.flightview.R.id.codeshares );
      mShowCodesharesToggle.setChecked( mShowCodeshares );
   }

   /**
    * Called when the activity is about to go into the background.
    * 
    * @param outState The state data.
    * 
    * @see androidx.fragment.app.Fragment#onSaveInstanceState(android.os.Bundle)
    */
   @Override
   public void onSaveInstanceState( android.os.Bundle outState )
   {
      super.onSaveInstanceState( outState );

      // Save the airline.
      mAirline = mAirlineText.getText().toString().toUpperCase();
      outState.putString( "airline", mAirline );

      // Save whether or not code shares are shown.
      mShowCodeshares = mShowCodesharesToggle.isChecked();
      outState.putBoolean( "showcodeshares", mShowCodeshares );
   }

   /**
    * Defines the listener method.
    */
   public interface FlightResultsFilterDialogListener
   {
      /**
       * airline has at most 2 characters and is upper case. After Clear, it is empty.
       */
      void onFilterDialogPositiveClick( DialogFragment dialog, String airline, boolean showCodeshares );
   }
}
