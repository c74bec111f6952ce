package com.belnovia.dialog;

import androidx.fragment.app.DialogFragment;

import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.search.SearchType;

import java.util.List;
import java.util.Map;

/**
 * Filter dialog for the flight information list: the user picks an airport, an airline and whether
 * codeshares are shown, and the result goes to FIDSFilterDialogListener. Filter and Clear both
 * report through onFilterDialogPositiveClick; Cancel reports nothing.
 */
public class FIDSFilterDialogFragment extends BaseDialogFragment
{
   /**
    * Internal data.
    */
   private android.app.Activity          mCtx                   = null;
   private List<Map<String, String>>     mAirportsList          = null;
   private List<Map<String, String>>     mAirlinesList          = null;
   private String                        mAirport               = null;
   private String                        mAirline               = null;
   private boolean                       mShowCodeshares        = true;
   private android.widget.EditText       mAirportText           = null;
   private android.widget.EditText       mAirlineText           = null;
   private android.widget.CheckBox       mShowCodesharesToggle  = null;

   /**
    * Set the arguments.
    * 
    * @param listener The callback object.
    * @param airport The airport to list.
    * @param airline The airline to list.
    * @param showCodeshares Whether or not to show code shares.
    */
   public void setArguments( FIDSFilterDialogListener listener,
                             String airport, 
                             String airline, 
                             boolean showCodeshares )
   {
      // Call before the dialog is shown. onSaveInstanceState stores only airport, airline and the
      // codeshare flag, not the listener.
      mListener = listener;
      mAirport = airport;
      mAirline = airline;
      mShowCodeshares = showCodeshares;
   }
   
	/**
	 * Callback object, which will be called when the filter or clear
	 * button is pressed in the filter dialog.
	 */
	private FIDSFilterDialogListener	mListener			= null;

   /**
    * Apply a search result to the dialog.
    * 
    * @param viewId The id of the view the search was started from.
    * @param code The code to apply.
    */
   public void applySearchResult( int viewId, String code )
   {
      // The view id is the one that loadView stores in SearchType when a search starts. Ids other
      // than airline and airport are ignored.
      if( viewId == com.belnovia.flightview.R.id.airline )
         setAirline( code );
      else if( viewId == com.belnovia.flightview.R.id.airport )
         setAirport( code );
   }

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
      // mAirline ends up holding the looked-up display name, not the code passed in.
      myDbHelper.open();
      mAirline = myDbHelper.fetchAirlineDisplayName( airline );
      mAirlineText.setText( mAirline );
      myDbHelper.close();
   }

   /**
    * Set the input airport data.
    * 
    * @param airport The airport data.
    */
   public void setAirport( String airport )
   {
      // Look up and set the airport.
      AirportDbHelper myDbHelper = new AirportDbHelper( mCtx );
      // Same preconditions as setAirline, with mAirportText and the airport helper.
      myDbHelper.open();
      mAirport = myDbHelper.fetchAirportDisplayName( airport );
      mAirportText.setText( mAirport );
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
   public android.app.Dialog onCreateDialog( final android.os.Bundle savedInstanceState )
   {
      // Get the activity.
      mCtx = getActivity();

      // Get the airport.
      if( (savedInstanceState != null) && (savedInstanceState.containsKey( "airport" )) )
         mAirport = savedInstanceState.getString( "airport" );
      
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
      android.view.View view = inflater.inflate( com.belnovia.flightview.R.layout.dialog_filter_fids, null );
      // If inflation returns null, the dialog is built with no view and no buttons.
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
               // Get the airport.
               String airport = mAirportText.getText().toString().toUpperCase();
               // The field holds the display name written by setAirport, so only the first three
               // characters reach the listener, upper-cased: "bos x" gives "BOS".
               if( airport.length() > 3 )
                  airport = airport.substring( 0, 3 );
               
               // Get the airline.
               String airline = mAirlineText.getText().toString().toUpperCase();
               // Same rule with two characters for the airline: "ua x" gives "UA".
               if( airline.length() > 2 )
                  airline = airline.substring( 0, 2 );
   
               // Get the display flags.
               boolean showcodeshares = mShowCodesharesToggle.isChecked();
               
               // Update the activity with the new filter.
               mListener.onFilterDialogPositiveClick( FIDSFilterDialogFragment.this, airport, airline, showcodeshares );
   
               dialog.dismiss();
            }
         });
         builder.setNeutralButton( "Clear", new android.content.DialogInterface.OnClickListener()
         {
            @Override
            public void onClick( android.content.DialogInterface dialog, int id )
            {
               // Clear the airport/airline.
               String airport = "";
               String airline = "";
               
               // Get whether or not code shares are to be shown.
               boolean showcodeshares = mShowCodesharesToggle.isChecked();
               
               // Update the activity with the new filter.
               mListener.onFilterDialogPositiveClick( FIDSFilterDialogFragment.this, airport, airline, showcodeshares );
               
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
               SearchType.setId( v.getId() );
               getActivity().onSearchRequested();
            }
         });
      }
      // Must follow the findViewById above, because setAirline writes into mAirlineText. A
      // restored value is the saved field text, which is looked up again.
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

      // Setup the airport.
      mAirportText = (android.widget.EditText)view.findViewById( com.belnovia.flightview.R.id.airport );
      if( mAirportText != null )
      {
         mAirportText.setOnClickListener( new android.view.View.OnClickListener() 
         {
            public void onClick( android.view.View v )
            {
               // Search for an airport.
               SearchType.setValue( 1 );
               SearchType.setId( v.getId() );
               getActivity().onSearchRequested();

            }
         } );
      }
      if( mAirport != null )
      {
         setAirport( mAirport );
      }

      // Add a listener to the airport lookup button.
      button = (android.widget.ImageView)view.findViewById( com.belnovia.flightview.R.id.airportLookup );
      if( button != null )
      {
         button.setOnClickListener( new android.view.View.OnClickListener()
         {
            public void onClick( android.view.View v )
            {
               mAirportText.performClick();
            }
         } );
      }

      // Set whether or not code shares are shown.
      mShowCodesharesToggle = (android.widget.CheckBox)view.findViewById( com.belnovia.flightview.R.id.codeshares );
      // The value is true unless changed by setArguments or restored from saved state.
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
      
      // Save the airport.
      mAirport = mAirportText.getText().toString().toUpperCase();
      outState.putString( "airport", mAirport );

      // Save the airline.
      mAirline = mAirlineText.getText().toString().toUpperCase();
      outState.putString( "airline", mAirline );

      // Save whether or not code shares are to be shown.
      mShowCodeshares = mShowCodesharesToggle.isChecked();
      outState.putBoolean( "showcodeshares", mShowCodeshares );
   }
   
   /**
    * Defines the listener method.
    */
   public interface FIDSFilterDialogListener
   {
      /**
       * airport has at most 3 characters and airline at most 2, both upper case. After Clear, both
       * are empty.
       */
      void onFilterDialogPositiveClick( DialogFragment dialog,
                                        String airport, 
                                        String airline, 
                                        boolean showcodeshares );
   }
}
