/*
 * Shows a modal share dialog for either one flight, set with setFlight, or a saved trip, set with
 * setTrip by row id. The choice is sent to email, SMS, Twitter, LinkedIn, a calendar-share dialog
 * or a Facebook hook. onCreateDialog inflates the layout and calls loadView, which opens the
 * flight database helper, loads the trip cursor when needed, writes the header text and attaches a
 * click listener to each share target. The helper and cursor stay open until onDestroy closes
 * them. A flight with an airline code takes precedence over a trip, and message text is built only
 * when a target is tapped. For Twitter and LinkedIn, a stored login flag either launches a posting
 * activity directly or starts a background OAuth request-token fetch that ends by opening a
 * browser.
 */
package com.belnovia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.belnovia.common.LinkedInUtil;
import com.belnovia.common.TwitterUtil;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.LinkedInPost;
import com.belnovia.flightview.R;
import com.belnovia.flightview.TwitterPost;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;

import java.util.List;
import java.util.Map;

import twitter4j.auth.RequestToken;

public class ShareDialogFragment extends BaseDialogFragment {
    private final String TAG = ShareDialogFragment.class.getSimpleName();
    /**
     * Assigned before the dialog is shown; when it is non-null and has an airline code, every
     * branch in this class takes the flight path instead of the trip path.
     */
    private UtilFlight mFlight = null;
    /**
     * Row id of the trip to share; it is read only when no usable flight is set, and the calendar
     * button treats a value of zero as no trip.
     */
    private Long mTripRowId = null;
    /**
     * Cursor over the trip row, opened in loadView and moved to its first row; the email handler
     * later reads the "name" column from it, so it stays open until onDestroy.
     */
    private Cursor mTrip = null;
    private Activity mCtx = null;
    /**
     * Opened in loadView and closed in onDestroy; besides the trip row it supplies the list of
     * flights that emailTripMessage prints.
     */
    private FlightViewDbHelper mDbHelper = null;
    /**
     * Request code passed to every startActivityForResult here; onActivityResult only hands the
     * result to the superclass.
     */
    private static final int ACTIVITY_STATUS = 0;
    private static final String PUBLISH_PERMISSION = "publish_actions";
    private String mFacebookCaption;
    private String mFacebookMessage;

    /**
     * Non-null while an authentication progress dialog exists; initProgress checks it so a second
     * dialog is not stacked, and destroyProgress resets it to null.
     */
    ProgressDialog mProgress = null;
    protected boolean isPostPending = false;
    
    public void setFlight(UtilFlight flight) {
        mFlight = flight;
    }
    
    public void setTrip(long tripRowId) {
        mTripRowId = tripRowId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The activity is kept in a field because the click listeners and the tasks' onPostExecute
        // use it after this dialog has been dismissed.
        mCtx = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        // Get the layout inflater
        LayoutInflater inflater = mCtx.getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_share, null);
        // The share targets and the Cancel button are set up only when the layout inflates;
        // otherwise a bare dialog is returned.
        if(view != null) {
            loadView(view);
            builder.setView(view);
            // Back presses and outside taps do not close the dialog, so it closes only through
            // Cancel or through a share action, each of which calls dismiss.
            builder.setCancelable(false);
            // Add action buttons
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        return builder.create();
    }

    //load the UI components
    protected void loadView(final View view) {
    	
    	//initialize the db
    	mDbHelper = new FlightViewDbHelper(mCtx);
    	mDbHelper.open();
    	
    	//set the flight info
    	TextView flightInfoTV = (TextView) view.findViewById(R.id.flightinfo);
    	// Header text for a flight is the airline name looked up from its code, a space and the
    	// flight number, e.g. number 123 gives "<airline name> 123"; for a trip it is the trip's
    	// name column.
    	StringBuilder name = new StringBuilder();
    	if(mFlight != null && mFlight.mAirline != null) {
    		//flight
    		AirlineDbHelper adb = new AirlineDbHelper(mCtx);
    		adb.open();
    		name.append(adb.fetchAirlineName(mFlight.mAirline));
    		name.append(" ");
    		name.append(mFlight.mFlightNumber);
    		adb.close();
    	} else if(mTripRowId != null) {
    		//trip
    		if(mTrip != null) mTrip.close();
    		// The trip row is queried again each time the view is built, and the close on the line
    		// above releases any cursor from an earlier build.
    		mTrip = mDbHelper.fetchTrip(mTripRowId);
        	if(mTrip != null) {
        		if(mTrip.getCount() > 0) {
        			mTrip.moveToFirst();
		        	name.append(mTrip.getString(mTrip.getColumnIndexOrThrow("name")));
        		} else {
        			// A trip id with no row, or a null cursor, closes the dialog at once and
        			// leaves the header empty.
        			dismiss();
        		}
        	} else {
        		dismiss();
        	}
    	}
    	flightInfoTV.setText(name.toString());
        
        //handle the email button click
        View email = view.findViewById(R.id.email);
        // The email button is shown only when the helper returns email information for this
        // context; otherwise it is hidden and gets no listener.
        if(Util.getEmailInfo(mCtx) != null) {
        	email.setVisibility(View.VISIBLE);
            email.setOnClickListener(new OnClickListener() {

            	@Override
            	public void onClick(View arg0) {
            		//send the email
            		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            		emailIntent.setType("text/plain");
            		// The flight subject joins the airline name, flight number and the stored
            		// depart and arrive codes, e.g. "<airline name> 123 ABC-XYZ", and the body
            		// comes from emailFlightMessage.
            		if(mFlight != null && mFlight.mAirline != null) {		    		
            			StringBuilder subject = new StringBuilder();
            			subject.append("Flight Status from skytracker");
            			if(Util.isElite(mCtx))
            				subject.append(" Elite");
            			subject.append(": ");
            			AirlineDbHelper adb = new AirlineDbHelper(mCtx);
            			adb.open();
            			String fname = adb.fetchAirlineName(mFlight.mAirline);
            			fname += " " + mFlight.mFlightNumber;
            			adb.close();
            			subject.append(fname);
            			subject.append(" ");
            			subject.append(mFlight.mDepartAirport);
            			subject.append("-");
            			subject.append(mFlight.mArriveAirport);
            			
            			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
            			emailIntent.putExtra(Intent.EXTRA_TEXT, emailFlightMessage());
					} else {
            			// Without a usable flight, the trip subject and the full itinerary body
            			// are used, and the trip name is read from the cursor that loadView left
            			// on its first row.
            			StringBuilder subject = new StringBuilder();
            			subject.append("Trip Status from skytracker");
            			if(Util.isElite(mCtx))
            				subject.append(" Elite");
            			subject.append(": ");
            			subject.append("My itinerary for ");
            			subject.append(mTrip.getString(mTrip.getColumnIndexOrThrow("name")));
            			
            			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
            			emailIntent.putExtra(Intent.EXTRA_TEXT, emailTripMessage());
            		}
            		
                	// The dialog is dismissed before the chooser starts; the result returns to
                	// onActivityResult, which only calls the superclass.
                	dismiss();
                	startActivityForResult(Intent.createChooser(emailIntent, "Send email"), ACTIVITY_STATUS);
                }

            });        	
        } else {
        	email.setVisibility(View.GONE);
        }
        
        //handle the sms/twitter button clicks
        View sms = view.findViewById(R.id.sms);
        View twitter = view.findViewById(R.id.twitter);
        View linkedin = view.findViewById(R.id.linkedin);
        // SMS, Twitter and LinkedIn all send the short one-line flight status, so they are offered
        // only for a flight with an airline code, and a trip hides all three.
        if(mFlight != null && mFlight.mAirline != null) {

        	//check if the SMS app exists on the device
			Intent newmsg = new Intent( Intent.ACTION_VIEW );
			newmsg.setType("vnd.android-dir/mms-sms");
			PackageManager packageManager = mCtx.getPackageManager();
			// Resolving an implicit view intent with the SMS/MMS directory type tells whether a
			// default messaging app exists; when none resolves, the SMS button is hidden.
			ResolveInfo resolveInfo = packageManager.resolveActivity(newmsg, PackageManager.MATCH_DEFAULT_ONLY);
			if(resolveInfo != null) {
				sms.setVisibility(View.VISIBLE);
				sms.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The flight is checked again at click time because the listener runs
						// later than the code that attached it.
						if(mFlight != null && mFlight.mAirline != null) {
	            	         Intent msg = new Intent( Intent.ACTION_VIEW );
	            	         msg.setType("vnd.android-dir/mms-sms");
	            	         msg.putExtra("sms_body", shortFlightMessage());

	            	         // If no activity handles the intent, the exception is only logged;
	            	         // the dialog has already been dismissed at that point.
	            	         try { 
		            			 dismiss();
	            	        	 startActivityForResult(msg, ACTIVITY_STATUS);
	            	         } catch (ActivityNotFoundException e) {
	            	            // run time exception
	            	        	 Log.d("Share", "Unable to find native SMS activity");
	            	         }
						}
					}
					
				});		        	
			} else {
				sms.setVisibility(View.GONE);
			}

            twitter.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					//initial flight
            		if(mFlight != null && mFlight.mAirline != null) {
						//check if we are logged in
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx.getApplicationContext());
						// The login flag in the default shared preferences decides between
						// starting OAuth and posting directly, and a missing flag counts as not
						// logged in.
						if(!prefs.getBoolean("twitterisloggedin", false)) {
							//not logged in - start the twitter oauth process
							new TwitterAuthenticateTask().execute();
	        	        	// The progress dialog is shown after the task starts, but
	        	        	// onPostExecute runs on the main thread only after this handler
	        	        	// returns, so the dialog is always up before destroyProgress removes
	        	        	// it.
	        	        	initProgress("Authenticating to Twitter");
			            } else {
			            	//already logged in - proceed with submit
			            	Intent newmsg = new Intent(v.getContext(), TwitterPost.class);
			            	newmsg.putExtra("message", shortFlightMessage());
			            	// TwitterPost receives the finished short status in the "message"
			            	// extra.
			            	startActivityForResult(newmsg, ACTIVITY_STATUS);
			            } 	            
						
						// The share dialog closes in both branches; the progress dialog belongs to
						// the activity rather than this fragment, so it stays on screen.
						dismiss();
					}
				}

            });
            
            linkedin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					//initial flight
            		if(mFlight != null && mFlight.mAirline != null) {
						//check if we are logged in
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx.getApplicationContext());
						// Works the same way as the Twitter handler, but uses the LinkedIn login
						// flag, the LinkedIn task and LinkedInPost.
						if(!prefs.getBoolean("linkedinisloggedin", false)) {
							//not logged in - start the linkedin oauth process
							new LinkedInAuthenticateTask().execute();
	        	        	initProgress("Authenticating to LinkedIn");
			            } else {
			            	//already logged in - proceed with submit
			            	Intent newmsg = new Intent(v.getContext(), LinkedInPost.class);
			            	newmsg.putExtra("message", shortFlightMessage());
			            	startActivityForResult(newmsg, ACTIVITY_STATUS);
			            } 	            
						
						dismiss();
					}
				}

            });
            
        } else {
        	sms.setVisibility(View.GONE);
        	twitter.setVisibility(View.GONE);
        	linkedin.setVisibility(View.GONE);
        }
        
        //handle the calendar share click
        View calendar = view.findViewById(R.id.calendar);
        calendar.setOnClickListener(new OnClickListener() {

        	@Override
        	public void onClick(View arg0) {
        		//get the share calendar dialog
        		if(mFlight != null) {
        			// A flight and a trip can both be set, and each one opens its own calendar
        			// share dialog under a different fragment tag.
        			CalendarShareDialogFragment f = new CalendarShareDialogFragment();
        			f.setFlight(mFlight);
        			f.show(getFragmentManager(), "flight_calendar_share");
        		}
        		// A trip row id of zero is treated the same as no trip.
        		if(mTripRowId != null && mTripRowId != 0) {
        			CalendarShareDialogFragment f = new CalendarShareDialogFragment();
        			f.setTrip(mTripRowId);
        			f.show(getFragmentManager(), "trip_calendar_share");
        		}
            	// This dialog closes after the handoff, even when neither a flight nor a trip was
            	// set.
            	dismiss();
        	}

        });
        
        //handle the facebook button click
        View facebook = view.findViewById(R.id.facebook);
        // The Facebook view may be absent from the layout; when it is present, its clicks go to
        // handleFacebookPostClick, which subclasses can override.
        if(facebook != null) {
            facebook.setOnClickListener(new OnClickListener() {

            	@Override
            	public void onClick(View arg0) {
            		handleFacebookPostClick();
                }

            });        	
        } 
    }

    /**
     * Builds the multi-line email body for mFlight in this order: an intro, the status, the
     * departure block, the arrival block with diversion and recovery sections when the status asks
     * for them, arrival details, baggage, in-flight altitude and speed, and a footer. Airline and
     * airport names come from their lookup databases; the airport helper stays open until just
     * before the arrival detail rows.
     */
    private String emailFlightMessage() {
    	AirlineDbHelper adb = new AirlineDbHelper(mCtx);
        adb.open();
        String fname = adb.fetchAirlineName(mFlight.mAirline);
        fname += " " + mFlight.mFlightNumber;
        adb.close();
        AirportDbHelper apdb = new AirportDbHelper(mCtx);
        apdb.open();
        
        StringBuilder message = new StringBuilder("");
        message.append("Here's a status update for my flight, ");
        message.append(fname);
        message.append(", sent from my skytracker");
        if(Util.isElite(mCtx))
        	message.append(" Elite");
        message.append(" Android App.  Check updates for it and track it on a map at http://www.skytracker.example\n\n");
        message.append(fname);
        message.append("\n");
        //status
        message.append("Status: ");
        message.append(mFlight.mFlightStatus);
        message.append("\n\n");
        //departure airport
        message.append("Departure: ");
        String dairport = apdb.fetchAirportName(mFlight.mDepartAirport);
        message.append(dairport);
        message.append("\n");
        message.append("Scheduled: ");
        message.append(mFlight.mSchedDepart);
        message.append("\n");
        // Labels and data are parallel lists separated by newlines. Rows print as "label data"
        // pairs only when both split to the same length, e.g. "Est:\nAct:" with "10:05\n10:12"
        // gives two rows, while two labels with three values print nothing.
        if(mFlight.mAllDepartLabels != null && !mFlight.mAllDepartLabels.equals("")
        		&& mFlight.mAllDepartData != null && !mFlight.mAllDepartData.equals("")) {
        	String [] labels = mFlight.mAllDepartLabels.split("\n");
        	String [] data = mFlight.mAllDepartData.split("\n");
        	if(labels.length == data.length) {
        		for(int i=0; i<labels.length; i++) {
        			message.append(labels[i]);
        			message.append(" ");
        			message.append(data[i]);
        			message.append("\n");
        		}
        	}
        }
        // A null or empty terminal-gate value is left out of the message.
        if(mFlight.mDepartTermGate != null && !mFlight.mDepartTermGate.equals("")) {
            message.append("Terminal-Gate: ");
            message.append(mFlight.mDepartTermGate);
            message.append("\n");        	
        }

        message.append("\n");

        //arrival airport
        message.append("Arrival: ");
        String aairport = apdb.fetchAirportName(mFlight.mArriveAirport);
        message.append(aairport);
        message.append("\n");
        message.append("Scheduled: ");
        message.append(mFlight.mSchedArrive);
        message.append("\n");
        //diverted?
        if(mFlight.mFlightStatus.contains("Diverted") || mFlight.mFlightStatus.contains("Recovered")) {
            message.append("Diverted To: ");
            String diverted = apdb.fetchAirportName(mFlight.mDivertAirport);
            message.append(diverted);
            message.append("\n");
            if(mFlight.mAllDivertLabels != null && !mFlight.mAllDivertLabels.equals("")
            		&& mFlight.mAllDivertData != null && !mFlight.mAllDivertData.equals("")) {
            	String [] labels = mFlight.mAllDivertLabels.split("\n");
            	String [] data = mFlight.mAllDivertData.split("\n");
            	if(labels.length == data.length) {
            		for(int i=0; i<labels.length; i++) {
            			message.append(labels[i]);
            			message.append(" ");
            			message.append(data[i]);
            			message.append("\n");
            		}
            	}	
            }
            message.append("\n");
        }
        //recovered?
        if(mFlight.mFlightStatus.contains("Recovered")) {
            message.append("Diversion Departure: ");
            String recovered = apdb.fetchAirportName(mFlight.mRecoverAirport);
            message.append(recovered);
            message.append("\n");
            if(mFlight.mAllRecoverLabels != null && !mFlight.mAllRecoverLabels.equals("")
            		&& mFlight.mAllRecoverData != null && !mFlight.mAllRecoverData.equals("")) {
            	String [] labels = mFlight.mAllRecoverLabels.split("\n");
            	String [] data = mFlight.mAllRecoverData.split("\n");
            	if(labels.length == data.length) {
            		for(int i=0; i<labels.length; i++) {
            			message.append(labels[i]);
            			message.append(" ");
            			message.append(data[i]);
            			message.append("\n");
            		}
            	}
            }
            message.append("Arrival: ");
            message.append(apdb.fetchAirportName(mFlight.mArriveAirport));
            message.append("\n");
        }
        // Airport lookups end here; the sections after this line use only fields of the flight.
        apdb.close();	            
        if(mFlight.mAllArriveLabels != null && !mFlight.mAllArriveLabels.equals("")
        		&& mFlight.mAllArriveData != null && !mFlight.mAllArriveData.equals("")) {
        	String [] labels = mFlight.mAllArriveLabels.split("\n");
        	String [] data = mFlight.mAllArriveData.split("\n");
        	if(labels.length == data.length) {
        		for(int i=0; i<labels.length; i++) {
        			message.append(labels[i]);
        			message.append(" ");
        			message.append(data[i]);
        			message.append("\n");
        		}
        	}
        }
        if(mFlight.mArriveTermGate != null && !mFlight.mArriveTermGate.equals("")) {
            message.append("Terminal-Gate: ");
            message.append(mFlight.mArriveTermGate);
            message.append("\n");        	
        }

        if(mFlight.mBaggage != null && !mFlight.mBaggage.equals("")) {
            message.append("Baggage: ");
            message.append(mFlight.mBaggage);
            message.append("\n");        	
        }
        
        message.append("\n");

        //in-flight details
        if((mFlight.mSpeed != null && !mFlight.mSpeed.equals("")) ||
        		mFlight.mAltitude != null && !mFlight.mAltitude.equals("")) {
            message.append("In-flight Details: ");
            message.append("\n");
            //altitude
            if(mFlight.mAltitude != null && !mFlight.mAltitude.equals("")) {
	            message.append("Altitude: ");
	            message.append(mFlight.mAltitude);
	            message.append("\n");        	
            }
        	//speed
            if(mFlight.mSpeed != null && !mFlight.mSpeed.equals("")) {
	            message.append("Speed: ");
	            message.append(mFlight.mSpeed);
	            message.append("\n");        	
            }
        	message.append("\n");
        }
        message.append("Sent from my skytracker");
        if(Util.isElite(mCtx))
        	message.append(" Elite");
        message.append(" App for Android.\n\n");
        message.append("Learn more about skytracker's Mobile Apps and download the one for your mobile device at http://www.skytracker.example");
    		
    	return message.toString();
    }
    
    /**
     * Builds the itinerary email from the trip's flights, each a map keyed by column name. For
     * each flight it adds the airline name and number, the status, the departure airport with its
     * label and data or the scheduled departure, then the arrival airport with its label and data.
     * A null flight list leaves only the header and footer, and the lookup helpers are opened and
     * closed once per flight.
     */
    private String emailTripMessage() {
    	StringBuilder message = new StringBuilder();
	    message.append("Here's a copy of my itinerary sent from my skytracker");
	    if(Util.isElite(mCtx))
	    	message.append(" Elite");
	    message.append(" Android App.  Check the status of my flights and track them on a map at: http://www.skytracker.example\n");
	    
	    message.append("\nFLIGHTS\n\n");
	    
    	List<Map<String, String>> flights = mDbHelper.fetchFlightsInTrip(mTripRowId);    	
        if(flights != null) {
        	for(int i=0; i<flights.size(); i++) {
        		Map<String, String> flight = flights.get(i);

        		//get all flight data here
        		String airlineCode = flight.get("airline");
        		AirlineDbHelper adb = new AirlineDbHelper(mCtx);
        		adb.open();
        		message.append(adb.fetchAirlineName(airlineCode));
        		message.append(" ");
        		message.append(flight.get("flightnumber"));
        		message.append("\n");
        		adb.close();

        		String status = flight.get("status");
                // Headings in this body come from string resources, while the flight email uses
                // literal text.
                message.append(getString(R.string.status_colon));
                message.append(" ");
                message.append(status);
                message.append("\n");

                String depart = flight.get("depart");
                AirportDbHelper apdb = new AirportDbHelper(mCtx);
                apdb.open();
                message.append(getString(R.string.departure_colon));
                message.append(" ");
                message.append(apdb.fetchAirportName(depart));
                message.append("\n");

                String departLabel = flight.get("departlabel");
                // When a flight has no departure label, the scheduled departure time is printed in
                // its place.
                if (departLabel == null) {
                	message.append(getString(R.string.scheduleddeparture_colon));
                    message.append(" ");
					message.append(flight.get("scheddepart"));
                    message.append("\n");
				} else {
                    message.append(departLabel);
                    message.append(" ");
                    message.append(flight.get("departdata"));
                    message.append("\n");
				}

                String arrive = flight.get("arrive");
                message.append(getString(R.string.arrival_colon));
                message.append(" ");
                message.append(apdb.fetchAirportName(arrive));
                message.append("\n");
                apdb.close();

                message.append(flight.get("arrivelabel"));
                message.append(" ");
                message.append(flight.get("arrivedata"));
                message.append("\n\n");
        	}
        }
    	
	    message.append("Sent from my skytracker");
	    if(Util.isElite(mCtx))
	    	message.append(" Elite");
	    message.append(" App for Android.\n\n");
	    message.append("Learn more about skytracker's Mobile Apps and download the one for your mobile device at http://www.skytracker.example.");

    	return message.toString();
    }
    
    /**
     * Builds the one-line status used for SMS, Twitter and LinkedIn. The airline code is joined to
     * the flight number with no space, e.g. code "AB" and number "123" give "AB123", and mFlight
     * must be non-null when this is called.
     */
    private String shortFlightMessage() {
		StringBuilder message = new StringBuilder("");
        message.append("The status of my flight ");
        message.append(mFlight.mAirline);
        message.append(mFlight.mFlightNumber);
        message.append(" is: ");
        message.append(mFlight.mFlightStatus);
        message.append(" - track it on www.skytracker.example. Sent from my skytracker");
        if(Util.isElite(mCtx))
        	message.append(" Elite");
        message.append(" App.");
        return message.toString();
    }

    /**
     * Releases the trip cursor and the database helper opened in loadView, then clears the helper
     * field.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //close the db
    	if(mTrip != null) mTrip.close();
    	mDbHelper.close();
    	mDbHelper = null;
    }
    
    //shows progress meter
    private void initProgress(String message) {
        //show the progress
        if(!mCtx.isFinishing() && mProgress == null) {
        	// A progress dialog is created only while the activity is not finishing and no dialog
        	// is already held. It can be cancelled, and cancelling dismisses it.
        	mProgress = ProgressDialog.show(mCtx, "", message + "...", true, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	dialog.dismiss();
                	}
            });
        }
    }
    /**
     * Dismisses the progress dialog only if it is still showing, and prints any exception from
     * dismiss instead of throwing it. The reference is always cleared, so a later initProgress can
     * show a new dialog.
     */
    protected void destroyProgress() {
        if(mProgress != null && mProgress.isShowing()) {
	    	  try {
	    		  mProgress.dismiss();
	          } catch(Exception e){
	       	   e.printStackTrace();
	          }
        }
        mProgress = null;
    }

	@Override
	public void onResume() {
		super.onResume();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	//handle tap on the facebook icon
    protected void handleFacebookPostClick() {
    }
    
    protected void postToFacebook() {
    }
    
    /**
     * Gets a Twitter OAuth request token from the TwitterUtil singleton off the main thread. Then,
     * on the main thread, it removes the progress dialog, stores the short flight message on the
     * same singleton and opens the token's authentication URL in a browser.
     */
    class TwitterAuthenticateTask extends AsyncTask<String, String, RequestToken> {
        @Override
        protected RequestToken doInBackground(String... args) {
        	return TwitterUtil.getInstance().getRequestToken();
        }
        
        @Override
        protected void onPostExecute(RequestToken requestToken) {
        	//done with auth - destroy progress
            destroyProgress();
            //set the saved message to the operating twitter instance
        	TwitterUtil.getInstance().setSavedMessage(shortFlightMessage());
            //open the authentication URL for oauth verification
			Intent viewbrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL()));
			// The browser is started from the cached activity because this fragment has already
			// been dismissed by the time the token arrives.
			mCtx.startActivity(viewbrowser);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    
    /**
     * Does the same work as the Twitter task, but uses the LinkedInUtil singleton and opens the
     * token's authorization URL in a browser.
     */
    class LinkedInAuthenticateTask extends AsyncTask<String, String, LinkedInRequestToken> {
        @Override
        protected LinkedInRequestToken doInBackground(String... args) {
        	return LinkedInUtil.getInstance().getRequestToken();
        }
        
        @Override
        protected void onPostExecute(LinkedInRequestToken requestToken) {
        	//done with auth - destroy progress
            destroyProgress();
            //set the saved message to the operating linkedin instance
        	LinkedInUtil.getInstance().setSavedMessage(shortFlightMessage());
            //open the authorization URL for oauth verification
			Intent viewbrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationUrl()));
			// The browser is launched from the cached activity for the same reason as in the
			// Twitter task: the share dialog was dismissed when authentication began.
			mCtx.startActivity(viewbrowser);
        }
    }
}
