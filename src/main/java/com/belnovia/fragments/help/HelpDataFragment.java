/*
 * Shows one of six help lists in an expandable list view, and the integer held in mType picks
 * which list. onCreateView takes that type from saved state or from the fragment arguments.
 * loadView then clears the parallel lists mQuestions and mAnswers and refills them through exactly
 * one load method, chosen by a switch. It then builds an HtmlSimpleExpandableListAdapter over
 * those two lists and attaches it to the help_list view. Every group map and every child map keeps
 * its text under the key "data", which the adapter binds to R.id.text in the question and answer
 * layouts. Answers containing '<' are parsed as HTML with tappable links, and the same type is
 * saved for recreation and also selects the analytics screen name.
 */
package com.belnovia.fragments.help;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatFragment;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mType must be settled before loadView runs, because loadView reads it to choose the data and
 * getAnalyticsScreenName reads it to choose the reported screen.
 */
public class HelpDataFragment extends BaseAppCompatFragment {

	public static final String TAG = "helpscreen";

	/**
	 * These values arrive under the "type" key of the arguments or the saved state and are
	 * compared in both switch statements, so each must stay distinct. Any other value, including
	 * the -1 fallback, loads the FAQ list but gives a null analytics name.
	 */
	public static final int TYPE_TIPS = 0;
	public static final int TYPE_ITINTIPS = 1;
	public static final int TYPE_STATUSVALUES = 2;
	public static final int TYPE_TERMS = 3;
	public static final int TYPE_FAAVALUES = 4;
	public static final int TYPE_FAQ = 5;

	/**
	 * The Activity captured in onCreateView, later used as the adapter context and passed to the
	 * Util checks. It is null until onCreateView runs, so the load methods depend on that call
	 * having happened first.
	 */
	protected Activity mCtx = null;
	/**
	 * The selected help list, one of the TYPE_ constants. It is written by setHelpItem and by
	 * onCreateView from state or arguments, and saved under "type" by onSaveInstanceState.
	 */
	protected int mType;
	/**
	 * Replaced on every loadView call by a new adapter built over the same two list objects, not
	 * over copies of them.
	 */
	protected SimpleExpandableListAdapter mAdapter = null;
	/**
	 * Null until the first loadView finds help_list. A later loadView call sees the view from the
	 * previous call and collapses its groups before attaching the new adapter.
	 */
	ExpandableListView mListView = null;
	/**
	 * Group rows of the list. Index i here pairs with index i in mAnswers, so every load method
	 * must add to both lists in step or rows would show the wrong answers.
	 */
	List<Map<String, String>> mQuestions = new ArrayList<Map<String, String>>();
	/**
	 * Child rows per group. Each load method adds a one-element list for every question, so each
	 * group expands to a single answer row.
	 */
	List<List<Map<String, String>>> mAnswers = new ArrayList<List<Map<String, String>>>();

	/**
	 * Inflates help_data without attaching it to the container, settles mType, fills the list, and
	 * returns the view for the framework to attach.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onSavedInstances) {

		View view = inflater.inflate(R.layout.help_data, container, false);

		// Only the first call stores the Activity. If the view is created again for the same
		// fragment instance, the Activity captured earlier is kept.
		if (mCtx == null) {

			mCtx = getActivity();
		}
		// Restores the value onSaveInstanceState wrote under the same "type" key. The -1 default
		// is used only if the key holds no int.
		if (onSavedInstances != null && onSavedInstances.containsKey("type"))
			mType = onSavedInstances.getInt("type", -1);

		// Arguments are read after the saved state, so when both carry a type the argument value
		// wins. If arguments exist but have no "type" key, mType becomes -1, which loadView treats
		// as the FAQ.
		Bundle args = getArguments();
		if(args != null) {
			// This also replaces any value given to setHelpItem before the view was created,
			// whenever an arguments bundle is set.
			mType = args.getInt("type", -1);
		}

		// Must come after mCtx and mType are set, since the load methods and the adapter
		// constructor read both.
		loadView(view);

		return view;
	}

	/**
	 * Stores the type without reloading. The change shows only when loadView next runs, and it is
	 * overridden by onCreateView whenever arguments are present.
	 */
	public void setHelpItem(int type) {
		
		mType = type;
	}
	
	/**
	 * Rebuilds the whole list for the current mType in a fixed order: clear the data, collapse
	 * groups of any earlier list view, append the groups for the type, then build and attach a new
	 * adapter.
	 */
	protected void loadView(View view) {
		
		// Receives the Activity on every rebuild, not only the first, before any list data is
		// produced.
		Util.displayControlMessages(mCtx);
		// The load methods only append. Without these clears, a second loadView with
		// TYPE_FAAVALUES would show ten groups: the five old ones followed by five new ones.
		mQuestions.clear();
		mAnswers.clear();

		// On the first call mListView is still null and this block is skipped. On later calls it
		// holds the previous list view, and its expanded groups are collapsed so none stays open
		// when the new adapter is attached.
		if(mListView != null) {
			for(int i=0;i<mListView.getCount();i++) {
				
				// Logs each index with its expanded flag before any collapse, so the debug log
				// shows which positions were open.
				Log.d("HelpDataFragment", "i=" + i + ",expanded=" + mListView.isGroupExpanded(i));
				if (mListView.isGroupExpanded(i)) {
					Log.d("HelpDataFragment", "Collapsed group: " + i);
					mListView.collapseGroup(i);
				}
			}
		}

		// Each case appends a fixed set of groups. default shares the TYPE_FAQ branch, so -1 or
		// any unknown value shows the FAQ.
		switch (mType) {
			case TYPE_TIPS:
				loadTips();
				break;

			case TYPE_ITINTIPS:
				loadItinTips();
				break;

			case TYPE_STATUSVALUES:
				loadStatusValues();
				break;

			case TYPE_TERMS:
				loadTerms();
				break;

			case TYPE_FAAVALUES:
				loadFAAValues();
				break;

			default:
			case TYPE_FAQ:
				loadFAQ();
				break;
		}

		// Group and child rows both read the "data" key into R.id.text, so every map a load method
		// adds must use that key. A child map without it would hand bindView a null text.
		String[] groupFrom = new String[]{"data"};
		int[] groupTo = new int[]{R.id.text};
		String[] childFrom = new String[]{"data"};
		int[] childTo = new int[]{R.id.text};

		// help_question is passed as both the expanded and the collapsed group layout, so a group
		// row looks the same in either state; answers use help_answer.
		mAdapter = new HtmlSimpleExpandableListAdapter(mCtx,
				mQuestions,
				R.layout.help_question,
				R.layout.help_question,
				groupFrom,
				groupTo,
				mAnswers,
				R.layout.help_answer,
				childFrom,
				childTo);

		// The view is looked up only after the adapter is built. If the layout had no help_list,
		// the adapter would be created but never attached, and mListView would stay null for the
		// next call.
		mListView = (ExpandableListView) view.findViewById(R.id.help_list);
		if(mListView != null)
			mListView.setAdapter(mAdapter);
	}

	/**
	 * Writes mType under "type", the key onCreateView checks when the fragment is recreated, so
	 * the same list comes back after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("type", mType);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// ActionBarHelper gets the first chance at the item, with HelpTopicsFragment.class as its
		// argument.
		boolean handled = ActionBarHelper.onOptionsItemSelected(mCtx, item, HelpTopicsFragment.class);

		// The superclass handles the item only when the helper returned false, and that result is
		// what the caller receives.
		if(!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Adds three groups, each with one plain-text answer. None contains '<', so bindView takes the
	 * plain setText path and keeps the text exactly as written.
	 */
	protected void loadTips() {

		Map<String, String> curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Track by Flight Shortcut");
		mQuestions.add(curGroupMap);
		List<Map<String, String>> children = new ArrayList<Map<String, String>>();
		// Every group follows the same steps: a new group map with the title under "data" goes
		// into mQuestions, then a new child list holding one map with the answer goes into
		// mAnswers. New maps are needed because the lists keep references; reusing one map would
		// make every row show the last text put into it.
		Map<String, String> curChildMap = new HashMap<String, String>();

		// The escaped quotes are Java string quotes, not markup, so this answer stays on the plain
		// path.
		String answer1 = "If you know the airline code and flight number of the flight you want to track, you can enter them together in the Flight Number field. For example, enter \"FL100\" to track Air Tran Flight #100 or \"UA1\" to track United Flight #1.";
		curChildMap.put("data", answer1);
		children.add(curChildMap);
		mAnswers.add(children);	

		// The group, child-list and child-map variables are reassigned to new objects here rather
		// than cleared, so the entries already added keep their own content.
		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Using Time Remaining");
		mQuestions.add(curGroupMap);		
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer2 = "The departure and arrival flight times are always local to the airport. If you are in a different time zone than the arrival airport, 'Remaining' time will help you quickly know when your colleague or family member will be landing.";
		curChildMap.put("data", answer2);
		children.add(curChildMap);
		mAnswers.add(children);	

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Departed vs In Air Status");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// The same wording appears in the FAQ answer about the "Departed" status, apart from one
		// word, so an edit here does not reach that answer.
		String answer3 = "When the status is \"Departed\" flightview has received confirmation from the airline that the aircraft has pushed back from the gate; but, it may or may not be in the air. When the status is \"In Air\", flightview has received confirmation that the flight is in the air. Some international flights only have a status of \"Departed\" even when they are in the air.";
		curChildMap.put("data", answer3);
		children.add(curChildMap);
		mAnswers.add(children);	

	}
	
	/**
	 * Adds five groups. Four of the answers carry anchor tags, so bindView parses them with
	 * Html.fromHtml and installs LinkMovementMethod, which makes the mail and web links tappable.
	 */
	protected void loadItinTips() {

		Map<String, String> curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Forwarding Itineraries to flightview");
		mQuestions.add(curGroupMap);
		List<Map<String, String>> children = new ArrayList<Map<String, String>>();
		Map<String, String> curChildMap = new HashMap<String, String>();

		// In HTML mode a line feed counts as whitespace, so the visible breaks come from the br
		// tags. Each "\n" before a tag adds no line of its own.
		String answer1 = "After you create a flightview Account, you can forward your itinerary emails to <a href=\"mailto:itins@airtrack.example\">itins@airtrack.example</a> and view them as trips on airtrack.example as well as in flightview mobile apps for iPhone and Android.\n<br>\n<br>When you book a trip and receive a confirmation itinerary email from your travel provider or booking site, forward the email to <a href=\"mailto:itins@airtrack.example\">itins@airtrack.example</a>.  The email account that you forward it from must be included in your flightview profile, either as the primary email address or an alternative email address. After you forward the itinerary email, you will receive a confirmation response from flightview that your itinerary was processed successfully, at which time you can log into your flightview app or airtrack.example and see it as a new trip in your My Trips page.";
		curChildMap.put("data", answer1);
		children.add(curChildMap);
		mAnswers.add(children);	

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Supported Travel Providers and Booking Sites");
		mQuestions.add(curGroupMap);		
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// The anchor text is what the user sees; the href is used only when the link is tapped,
		// through the movement method set in bindView.
		String answer2 = "flightview automatically uploads itineraries to trips from a number of travel providers and booking sites.  The complete list is provided here:  <a href=\"http://www.airtrack.example/p\">Supported Travel Providers.</a>";
		curChildMap.put("data", answer2);
		children.add(curChildMap);
		mAnswers.add(children);	

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Reasons an Itinerary Did Not Get Uploaded to flightview");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// The four numbered reasons get their line breaks from the br tags. Without them,
		// Html.fromHtml would run all four items together into one paragraph.
		String answer3 = "There are a few possible reasons the itinerary you forwarded to <a href=\"mailto:itins@airtrack.example\">itins@airtrack.example</a> did not get uploaded as a trip to your My Trips list.\n<br>1.  You forwarded it from an email account that is not in your flightview profile.  Please make sure the email address from which you sent your itinerary is either the primary email or an alternate email address in your profile.  After you open the flightview app, tap 'Options' and then 'Settings'.  Once you're logged in, tap the 'My Profile' link to see the list if emails associated with your profile.\n<br>2.  Your itinerary is from a booking site that flightview does not support.  Please review this list of <a href=\"http://www.airtrack.example/p\">Supported Travel Providers</a>.\n<br>3.  Your itinerary email was not formatted as expected so it could not be processed.  Please check the format to make sure it is sensible.\n<br>4.  The flights in the itinerary email were not defined completely enough.  Please check the content of your itinerary email for completeness.";
		curChildMap.put("data", answer3);
		children.add(curChildMap);
		mAnswers.add(children);	

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Viewing Trip Details & Booking Information");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// This answer contains an anchor, so it takes the HTML path, and its plain sentences are
		// shown with whitespace collapsed.
		String answer4 = "After you forward an itinerary email to <a href=\"mailto:itins@airtrack.example\">itins@airtrack.example</a> and it is automatically uploaded to your My Trips list, log into flightview and tap the 'Trips' button.  Your new trip should be in your My Trips list, with a title based on the destination of the first flight in the trip.  Select this trip and navigate to the Trip Details page.  This page shows all the flights that were in your itinerary, listed by departure date. Their scheduled times are listed as well as their status.  Also, you may tap on any flight in the trip and navigate to the Flight Details page.  From there, tap on the 'Info' tab to view Booking Information from your itinerary, including Confirmation #, Booking Site, Booking Site URL, and Record Locator (only those which were in your itinerary email will appear here).";
		curChildMap.put("data", answer4);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Booking Information:  \"Confirmation #\" vs \"Record Locator\"");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// No markup here, so unlike most answers in this list it is set as plain text and no
		// movement method is installed.
		String answer5 = "On the Flight Details page, 'Info' tab, your Booking Information may include both a 'Confirmation #' and a 'Record Locator'.  The Confirmation # is the unique reservation number associated with the travel provider or booking site with whom you made your travel reservations.  The Record Locator is the unique reservation number associated with the Global Distribution System (GDS) where your reservation was executed.  Some GDS's include Sabre, Travelport, and Amadeus.  There may be cases where these values are not available.";
		curChildMap.put("data", answer5);
		children.add(curChildMap);
		mAnswers.add(children);

	}
	
	/**
	 * Adds thirteen plain-text groups, one per status name. The same definitions are repeated
	 * inside a single FAQ answer built by loadFAQ, which orders Expected and Past Flight
	 * differently, so wording changes must be made in both places.
	 */
	protected void loadStatusValues() {

		Map<String, String> curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Scheduled");
		mQuestions.add(curGroupMap);
		List<Map<String, String>> children = new ArrayList<Map<String, String>>();
		Map<String, String> curChildMap = new HashMap<String, String>();

		String answer1 = "Flight is not airborne. Departure and arrival times are according to airline's schedule.";
		curChildMap.put("data", answer1);
		children.add(curChildMap);
		mAnswers.add(children);	

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Delayed");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer2 = "Flight will depart more than 15 minutes after its scheduled departure time.";
		curChildMap.put("data", answer2);
		children.add(curChildMap);
		mAnswers.add(children);	

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Departed");
		mQuestions.add(curGroupMap);		
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer3 = "Flight has left the departure gate but may not be airborne yet.";
		curChildMap.put("data", answer3);
		children.add(curChildMap);
		mAnswers.add(children);	

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "In Air");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// The escaped quotes around wheels up are plain characters; with no '<' anywhere, the text
		// is shown as written.
		String answer4 = "Flight is airborne. Takeoff time is actual takeoff or \"wheels up\" time. The arrival time is estimated. Real-time map is available.";
		curChildMap.put("data", answer4);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Expected");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer5 = "A flightview data source indicates flight is expected to arrive at arrival airport.  Usually an estimated arrival time will be available.";
		curChildMap.put("data", answer5);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Landed");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer6 = "Flight has landed. The landing time is actual touchdown or \"wheels down.\"";
		curChildMap.put("data", answer6);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Arrived");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer7 = "Flight has arrived at its destination gate.";
		curChildMap.put("data", answer7);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Cancelled");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer8 = "Flight has been cancelled.";
		curChildMap.put("data", answer8);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Past Flight");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer9 = "Flight was scheduled to operate sometime in the past.";
		curChildMap.put("data", answer9);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Diverted");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer10 = "Flight has been diverted from its scheduled destination to a different location.";
		curChildMap.put("data", answer10);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Recovery");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer11 = "Flight had departed the diverted location and enroute or landed at the scheduled destination.";
		curChildMap.put("data", answer11);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "No Takeoff Info - Call Airline");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// This answer and the next share most of their wording and differ only in the group title
		// and the word takeoff, so each must be edited separately.
		String answer12 = "The real-time takeoff status of the flight is unavailable. It may have been delayed, cancelled, or the real-time status may not yet be available if the flight is international. Contact the airline for more information.";
		curChildMap.put("data", answer12);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "No Recent Info - Call Airline");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer13 = "The real-time status of the flight is unavailable. It may have been delayed, cancelled, or the real-time status may not yet be available if the flight is international. Contact the airline for more information.";
		curChildMap.put("data", answer13);
		children.add(curChildMap);
		mAnswers.add(children);
	}
	
	/**
	 * Builds the longest list: 33 groups on every build, plus extra groups chosen by Util.isFree
	 * and Util.isElite at three points. Group positions after the first conditional block
	 * therefore differ between builds.
	 */
	protected void loadFAQ() {
		
		Map<String, String> curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "How do I delete a flight or trip on the My Trips page?");
		mQuestions.add(curGroupMap);
		List<Map<String, String>> children = new ArrayList<Map<String, String>>();
		Map<String, String> curChildMap = new HashMap<String, String>();

		// Plain text with "\n\n" separators. Because it has no '<', setText keeps the line feeds,
		// and the two methods show as separate paragraphs.
		String answer1 = "To delete a flight or a trip, go to the \"My Trips\" page. You can navigate to the \"My Trips\" page by pressing the Menu button on your device and choosing \"My Trips\" in the pop-up menu. Once on the \"My Trips\" page, you can delete a flight or trip in one of two ways.\n\nMethod 1:\n1.  Long press (tap and hold) on the bar that contains the name of the flight or trip you want to delete.\n2.  A dialog box will appear giving you the option of deleting the flight/trip or canceling.\n\nMethod 2:\n1.  Tap the Edit button in the top left corner of the \"My Trips\" page.\n2.  Red squares with an 'X' will appear on the right side of each flight/trip bar.\n3.  Tap the red square in the bar for the flight or trip you want to delete.\n4.  A dialog box will appear giving you the option of deleting the flight/trip or cancelling.\n5.  When you are done deleting flights/trips, tap the 'Done' button in the top left corner of the page. ";
		curChildMap.put("data", answer1);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "How do I add a flight to a trip after creating the trip?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer2 = "After you create a trip, go to the \"Trip Details\" page for the trip (it has 2 buttons at the top, \"Trip\" and \"Info\"). You can navigate there by tapping on the trip name in the brown bar on the \"My Trips\" page. Once on the \"Trip Details\" page, follow these steps:\n\n1.  Tap the \"Trip\" button at the top of the \"Trip Details\" page so you are in the \"Trip\" view (note: you may already be there).\n2.  Then tap the green + button in the bottom right corner.\n3.  This will take you to the \"Track a Flight\" page where you can find your flight by entering a flight number or by entering the departure and arrival airports.\n4.  Once you find your flight and are on the flight details page, tap the save/disk button in the bottom right corner to add it to your trip.\n5.  You will be asked if you want to save to the Trip you previously selected.  Choose 'Yes'.  The flight will be added to the trip.";
		curChildMap.put("data", answer2);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Why am I unable to find a flight that is scheduled months from now?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// Plain text; the day count is only wording in the answer and is not checked by any code
		// in this class.
		String answer2a = "Currently you can search for commercial passenger flights that are up to 350 days from today.  There may be cases where a flight close to 350 days from today cannot be found; this is because the airline has not made it available to third party schedule providers yet.  Please check again in a few days as it should be available soon.";
		curChildMap.put("data", answer2a);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Why am I unable to find cargo flights?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer2b = "Currently the app only tracks commercial passenger flights.";
		curChildMap.put("data", answer2b);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Why is there no gate assignment for my flight?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer3 = "The flight data presented in the app is aggregated from various sources including the FAA, airports, airlines, a schedule provider and a weather provider. Sometimes our sources do not provide us with a gate assignment, in which case the app does not show one.  In some cases, a gate assignment has not been made yet.  Some airlines do not publish the gate assignment until the day of travel because they often change at the last minute.";
		curChildMap.put("data", answer3);
		children.add(curChildMap);
		mAnswers.add(children);
		
		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "When my flight's status is 'Departed' has it taken off in the air yet?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// Matches the third answer in loadTips except that it drops the word "international", so
		// the two texts are kept separately.
		String answer3a = "When the status is \"Departed\" flightview has received confirmation from the airline that the aircraft has pushed back from the gate; but, it may or may not be in the air. When the status is \"In Air\", flightview has received confirmation that the flight is in the air. Some flights only have a status of \"Departed\" even when they are in the air.";
		curChildMap.put("data", answer3a);
		children.add(curChildMap);
		mAnswers.add(children);
		
		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "The app says my flight has been Diverted. What does this mean?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer4 = "A diverted flight is one that has been re-routed from its scheduled arrival destination to a new, typically temporary, arrival destination. The leg of the flight that is routed back to the scheduled arrival destination is called the recovery leg.\n\nWhen you are viewing flight information for a diverted flight, you will see the diversion leg. The recovery leg will be displayed only if available.";
		curChildMap.put("data", answer4);
		children.add(curChildMap);
		mAnswers.add(children);
		
		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "What do the different 'flight status' values mean?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// The thirteen status definitions from loadStatusValues joined into one answer and
		// separated by blank lines. It stays on the plain path because it contains no '<'.
		String answer5 = "Scheduled: Flight is not airborne. Departure and arrival times are according to airline's schedule.\n\nDelayed: Flight will depart more than 15 minutes after its scheduled departure time.\n\nDeparted: Flight has left the departure gate but may not be airborne yet.\n\nIn Air: Flight is airborne. Takeoff time is actual takeoff or \"wheels up\" time. The arrival time is estimated. Real-time map is available.\n\nLanded: Flight has landed. The landing time is actual touchdown or \"wheels down.\"\n\nArrived: Flight has arrived at its destination gate.\n\nCancelled: Flight has been cancelled.\n\nDiverted: Flight has been diverted from its scheduled destination to a different location.\n\nRecovery: Flight had departed the diverted location and enroute or landed at the scheduled destination.\n\nNo Takeoff Info - Call Airline: The real-time takeoff status of the flight is unavailable. It may have been delayed, cancelled, or the real-time status may not yet be available if the flight is international. Contact the airline for more information.\n\nNo Recent Info - Call Airline: The real-time status of the flight is unavailable. It may have been delayed, cancelled, or the real-time status may not yet be available if the flight is international. Contact the airline for more information.\n\nExpected: A flightview data source indicates that the flight is expected to arrive at the arrival airport.  Usually an estimated arrival time will be available.\n\nPast Flight: Flight was scheduled to operate sometime in the past.";
		curChildMap.put("data", answer5);
		children.add(curChildMap);
		mAnswers.add(children);
		
		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "What do the green and red airplane images next to each flight mean?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// The colours are described only in text here; nothing in this fragment draws the airplane
		// images.
		String answer6 = "The colored airplane images are one way to quickly determine the general status of a flight.  A flight that has a status of \"Delayed\", \"Cancelled\", \"In Air - Diverted\", \"Landed - Diverted\", \"In Air - Recovery\", \"Landed - Recovery\", \"No Takeoff Info - Call Airline\", or \"No Recent Info - Call Airline\" will have a red airplane image next to it.  A flight that has a status of \"Scheduled\", \"Departed\", \"In Air\", \"Landed\", or \"Arrived\" will have a green airplane image next to it.\n\nA flight that has a status of \"Past Flight\" or \"Flight Unmatched - No Status\" will have a grey airplane image next to it.";
		curChildMap.put("data", answer6);
		children.add(curChildMap);
		mAnswers.add(children);
		
		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "What does the pencil image next to the flights on the \"My Trips\" page mean?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer7 = "There is a pencil image that appears next to a flight on the \"My Trips\" and \"Trip Details\" pages if you have entered Flight Notes in the \"Info\" view on the flight results page.  When you type in notes for future reference, a blue pencil image will appear next to the flight in the \"My Trips\" and \"Trip Details\" pages reminding you of this note.";
		curChildMap.put("data", answer7);
		children.add(curChildMap);
		mAnswers.add(children);
		
		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Why is my flight's status not \"In Air\" yet it was supposed to take off already?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer8 = "Sometimes our data sources do not indicate that a flight has taken off so it is \"In Air\".  They simply indicate that the flight has \"Departed\" or pushed back from the gate; this is why you see a status of \"Departed\".  The flight may be taxiing to the runway or it may be \"In Air\", but at least it has left the gate and is on its way.";
		curChildMap.put("data", answer8);
		children.add(curChildMap);
		mAnswers.add(children);
		
		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Can this app run on my tablet?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer9 = "Yes!  This app is optimized for tablets too so feel free to install it on your tablet.";
		curChildMap.put("data", answer9);
		children.add(curChildMap);
		mAnswers.add(children);
		
		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "What does the message \"No Takeoff Info - Call Airline\" mean?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// Points the reader to the Flight Status Values entry, which is the list loadStatusValues
		// builds when mType is TYPE_STATUSVALUES.
		String answer10 = "The real-time takeoff status of the flight is unavailable and this flight has missed its scheduled takeoff time by more than 15 minutes.  It may have been delayed, cancelled, or the real-time status may not yet be available.  Please contact the airline for more information.\n\nYou can also find more flight status explanations by visiting our Help section and tapping on Options...Help -> Flight Status Values.";
		curChildMap.put("data", answer10);
		children.add(curChildMap);
		mAnswers.add(children);
		
		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Why does my flight say it has departed when the plane is still sitting on the ground?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer11 = "Departed means the flight has left the departure gate but may not be airborne yet.  For most flights, the status will change to \"In Air\" when the plane takes off the ground.\n\nYou can also find more flight status explanations by visiting our Help section and tapping on Options...Help -> Flight Status Values.";
		curChildMap.put("data", answer11);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Is there a way I can share my saved trips with a flightview app on another mobile device?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer12 = "Yes!  Sign up with flightview and create a profile (tap Options button -> Settings -> Sign Up), and then your trips on the first device will be saved to this profile.  Then log in with the same login and password on the second devices and your trips will be downloaded to it.  Go to the Trips tab and you will see them listed!";
		curChildMap.put("data", answer12);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Why isn't the airport associated with my flight listed in the app?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer13 = "flightview covers commercial passenger flights which travel all around the world.  Even if you cannot find an airport in the airport list, you can enter the 3-letter code for the airport in your search and find flights associated with it.";
		curChildMap.put("data", answer13);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "How do I email my flights to myself or someone else?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer14 = "You can email the details of a flight or a set of flights in a trip by tapping the \"Share\" icon in the action bar when you are on the \"Flight Details\" page or the \"Trip Details\" page.  A pop-up window will appear and one of the options on it is 'Email'.  Tap this selection and the email client will open showing a message that's been pre-populated with the selected flight details.  Then you can enter the email address(es) to which you want the information sent.";
		curChildMap.put("data", answer14);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Is there a way to turn off notifications?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer15 = "You may turn off notifications for individual flights.  On the My Trips page, tap the flight for which you do not want to receive notifications and navigate to the flight details page for it.  Tap the \"Info\" button at the top of this page.  You will see an option to 'Send Alerts' and you can switch the button off.";
		curChildMap.put("data", answer15);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "In the Airport Delays Page (for a given airport), how do you define \"On Time\", \"Late\" and \"Very Late\" in the Airport Delay Index?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// The three minute thresholds appear only as text; the delay index itself is not computed
		// in this class.
		String answer16 = "\"On Time\" is the percentage of flights over the last 2 hours that have actual departure[arrival] times no more than 15 minutes after their planned departure[arrival] times.  \"Late\" is the percentage of flights over the last 2 hours that have actual departure[arrival] times more than 15 minutes and less than 45 minutes later than their planned departure[arrival] times.  \"Very Late\" is the percentage of flights over the last 2 hours that have actual departure[arrival] times more than 45 minutes later than their planned departure[arrival] times.";
		curChildMap.put("data", answer16);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "In the Airport Delays Page (for a given airport), is the Airport Delay index related to the FAA Airport programs and FAA status?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer17 = "No, not directly.  The Airport Delay Index values are calculated using a proprietary flightview algorithm based on how late the departing flights in the past 2 hours have been relative to their planned departure times.  The FAA Airport programs and FAA status are defined and issued by the FAA (Federal Aviation Administration).";
		curChildMap.put("data", answer17);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "In the Airport Delay Map, are the delays (red, yellow, green dots) related to the Airport Delay Index for Departures on the Airport Delays Page (for given airport)?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer18 = "They are somewhat related.  They are both based on flights that have departed in the past 2 hours.  The delay dot in the Airport Delay Map is an overall measure of delay for all these departure flights.  The Delay Index is a breakdown of these flights into the 3 index categories.";
		curChildMap.put("data", answer18);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "In the Airport Delay Map, are the delays (red, yellow, green dots) related to the FAA Airport programs and FAA status?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer19 = "No, not directly.  The airport delays in the Airport Delay Map are calculated using a proprietary flightview algorithm based on the departing flights in the past 2 hours and how late they were relative to their planned departure times.  The FAA Airport programs and FAA status are defined and issued by the FAA (Federal Aviation Administration).";
		curChildMap.put("data", answer19);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "How does Signing Up with flightview benefit me?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// A list of benefits that uses br pairs for spacing and one mail anchor. Each "\n" placed
		// before a br collapses to whitespace when the text is parsed as HTML.
		String answer20 = "When you sign up with flightview you will be able to:\n<br>\n<br>- Save trips to your profile and view them in the app on other devices and at airtrack.example\n<br>\n<br>- Edit your trips and see all the changes in the app on other devices and at airtrack.example\n<br>\n<br>- Forward your itinerary confirmation emails to <a href=\"mailto:itins@airtrack.example\">itins@airtrack.example</a> and automatically see them in the My Trips list\n<br>\n<br>- Quickly reference information about your home airport on your Home page";
		curChildMap.put("data", answer20);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "How do I get to the Sign Up Page?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer21 = "Tap the Options button at the top of your screen and there will be a link to \"Settings\".  Tap this link and there will be links for Sign Up and Log In.  Tap the Sign Up link.";
		curChildMap.put("data", answer21);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "How do I get to the Log In Page?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer22 = "Tap the Options button at the top of your screen and there will be a link to \"Settings\".  Tap this link and there will be links for Sign Up and Log In.  Tap the Log In link.";
		curChildMap.put("data", answer22);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Is my User & Password the same for my flightview app and the airtrack.example website?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer23 = "Yes!  You may log in to flightview mobile apps and website with the same user login and password and see the same trips everywhere.";
		curChildMap.put("data", answer23);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Why do I need to add multiple email addresses to my flightview profile?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer24 = "If you want to forward itineraries from different email addresses (perhaps some from your personal email account and some from your work email account), and see them in your My Trips list, you need to include all these email addresses in your flightview profile.  Adding additional email addresses to your profile as alternate emails is easy.  Go to the Profile Page by tapping 'Options' at the bottom of the screen, then 'Settings', then 'My Profile'.  Tap 'Manage Emails' and 'Add Alternate Email'.";
		curChildMap.put("data", answer24);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "What is a 'primary' email address vs. 'alternate' email address?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// The b and i tags make each mention of primary and alternate bold italic. This works only
		// because the text contains '<' and so goes through the HTML branch of bindView.
		String answer25 = "Your <b><i>primary</i></b> email address is where we will send all flightview general correspondence (with 1 exception explained below).  Your <b><i>alternate</i></b> email addresses are additional addresses from which you may forward an itinerary so it is automatically uploaded to your My Trips.  For example, your personal email address may be your <b><i>primary</i></b>, but you may want to forward itineraries from your work email address for business travel (in which case you would add your work email address as an <b><i>alternate</i></b>).\n<br>\n<br>When you first sign up with flightview, the email address you provide as your login will be your <b><i>primary</i></b> email address by default.  After you add <b><i>alternate</i></b> email addresses to your profile, you will be able to designate any one of them as your <b><i>primary</i></b> email address instead of the current <b><i>primary</i></b>.\n<br>\n<br>You cannot delete the email address currently designated as the <b><i>primary</i></b>.  Therefore, in order to delete it, you need to add an <b><i>alternate</i></b> email and assign it to be the <b><i>primary</i></b> instead.  Once the current <b><i>primary</i></b> email is replaced with an <b><i>alternate</i></b>, it will become an <b><i>alternate</i></b> so you may delete it.\n<br>\n<br>There is 1 case where you will receive email correspondence at your <b><i>alternate</i></b> email address:  When you forward an itinerary email from an <b><i>alternate</i></b> email address, you will receive a confirmation email at that address.";
		curChildMap.put("data", answer25);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "What makes a trip show up in the \"Next Trip\" section on my Home page?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer26 = "The trip in the \"Next Trip\" section is either a current trip, if one exists, or it is the next future trip in your My Trips page.  That is, it is a current trip if you have one with a flight currently in the process or completed within the past hour (completed means it has a status of landed, arrived, cancelled, or past flight).  If you have no current trips, then it is the future trip with the flight that has the next earliest you have more than one current trip in you're my Trips page or if you have more than one future trips with flights that depart at the same time on the same date.";
		curChildMap.put("data", answer26);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "What makes a weather icon/button show up in \"Current Weather for My Next Trip\" on my Home page?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer27 = "The weather icon/button gives you a sense of the current weather conditions in your present city or other cities that are in your next trip.  Therefore, the weather icon/button appears in the \"My Next Trip's Current Weather\" section for any city associated with a flight in the trip(s) listed in the \"Next Trips\" section.";
		curChildMap.put("data", answer27);
		children.add(curChildMap);
		mAnswers.add(children);

		// Three groups added only when Util.isFree returns true. They come before the calendar
		// question, so with isFree true and isElite false the calendar group moves from position
		// 30 to 33, and the list ends with 36 groups.
		if(Util.isFree(mCtx)) {
			curGroupMap = new HashMap<String, String>();
			curGroupMap.put("data", "I have been using the free version of your app and just upgraded to the standard or elite version.  Can I transfer my trip information to the new app?");
			mQuestions.add(curGroupMap);
			children = new ArrayList<Map<String, String>>();
			curChildMap = new HashMap<String, String>();

			// Repeats the sign-up steps given in the earlier answer about sharing trips, so the
			// two texts must be changed together.
			String answer28 = "Yes!  Sign up with flightview and create a profile (tap Options button -> Settings -> Sign Up), and then your trips will be saved to this profile.  When you upgrade to the standard or elite version, simply log in and your trips will be downloaded to it.  Go to the Trips tab and you will see them listed!";
			curChildMap.put("data", answer28);
			children.add(curChildMap);
			mAnswers.add(children);
			
			curGroupMap = new HashMap<String, String>();
			curGroupMap.put("data", "What new features are in the standard flightview app that are not in this free version?");
			mQuestions.add(curGroupMap);
			children = new ArrayList<Map<String, String>>();
			curChildMap = new HashMap<String, String>();

			String answer29 = "In the standard version there are no advertisements.";
			curChildMap.put("data", answer29);
			children.add(curChildMap);
			mAnswers.add(children);		

			curGroupMap = new HashMap<String, String>();
			curGroupMap.put("data", "What new features are in the elite flightview app that are not in this free version?");
			mQuestions.add(curGroupMap);
			children = new ArrayList<Map<String, String>>();
			curChildMap = new HashMap<String, String>();

			String answer30 = "In the elite version there are Flight Boards (listing of Arrivals and Departures at top airports).";
			curChildMap.put("data", answer30);
			children.add(curChildMap);
			mAnswers.add(children);	
		}

		// Added on every build. Its position depends only on whether the isFree block above ran.
		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "How do I add a flight or trip to my calendar?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer32 = "You can add the details for a particular flight to your calendar or you can add the details for all flights in a trip to your calendar.  To do this, start on the \"My Trips\" page and either tap on a trip name or tap on a flight.  After navigating to the details of that trip or flight, tap the \"share\" icon in the lower left corner of the screen (above the static navigation tab buttons).  A list of ways to share the flight or trip information is presented to you and one of the choices is \"Calendar\".  Tap the \"Calendar\" choice and the list of calendars available in your calendar app will appear.  Select which calendar to which you would like to add the flight(s).  You will see a popup message informing you that the new calendar entry(ies) has been created.";
		curChildMap.put("data", answer32);
		children.add(curChildMap);
		mAnswers.add(children);

		// One group added only when Util.isElite returns true, which gives 34 groups when isFree
		// is false.
		if(Util.isElite(mCtx)) {
			curGroupMap = new HashMap<String, String>();
			curGroupMap.put("data", "I had the free or standard version of your app and just upgraded to the elite version.  Can I transfer my trip information to the new app?");
			mQuestions.add(curGroupMap);
			children = new ArrayList<Map<String, String>>();
			curChildMap = new HashMap<String, String>();

			String answer31 = "Yes!  Open the free or standard version (whichever you had) and sign up with flightview to create a profile (tap Options button -> Settings -> Sign Up).  Your trips in this version will be saved to this profile.  Then open the elite version and log in - your trips will be downloaded to it.  Go to the Trips tab and you will see them listed!\n\nAlso, if you are upgrading from the standard version of the app and use the in-app upgrade path, which can be found by tapping on More -> Upgrade to flightview Elite, all of your trips and flights will be automatically transferred to the elite version.";
			curChildMap.put("data", answer31);
			children.add(curChildMap);
			mAnswers.add(children);
		}

		// Two groups added when neither check is true, giving 35 groups. The three conditions are
		// checked independently, so if isFree and isElite both returned true, their two blocks
		// would both run.
		if(!Util.isFree(mCtx) && !Util.isElite(mCtx)) {
			curGroupMap = new HashMap<String, String>();
			curGroupMap.put("data", "I had the free version of your app and just purchased the standard version.  Can I transfer my trip information to the new app?");
			mQuestions.add(curGroupMap);
			children = new ArrayList<Map<String, String>>();
			curChildMap = new HashMap<String, String>();

			String answer33 = "Yes!  Open the free version and sign up with flightview to create a profile (tap Options button -> Settings -> Sign Up).  Your trips in this version will be saved to this profile.  Then open the standard version and log in - your trips will be downloaded to it.  Go to the Trips tab and you will see them listed!";
			curChildMap.put("data", answer33);
			children.add(curChildMap);
			mAnswers.add(children);

			curGroupMap = new HashMap<String, String>();
			curGroupMap.put("data", "What new features are in the elite flightview app that are not in this standard version?");
			mQuestions.add(curGroupMap);
			children = new ArrayList<Map<String, String>>();
			curChildMap = new HashMap<String, String>();

			String answer34 = "In the elite version there are Flight Boards (listing of Arrivals and Departures at top airports) for over 1,800 airports worldwide.";
			curChildMap.put("data", answer34);
			children.add(curChildMap);
			mAnswers.add(children);		
		}

		// The last two groups are added on every build, after all conditional ones, so they always
		// close the list.
		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "How do I link my Facebook login with an existing flightview account?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer35 = "If you already have a flightview account but want to log in with your Facebook credentials now, no problem!  Simply tap the 'Log in with Facebook' button on the Login page and enter your Facebook credentials - the Facebook email you log in with should be an email address in your current flightview profile (primary or alternate).  The first time you log in with Facebook, you will be asked for your flightview password for confirmation purposes.  If you have forgotten your flightview password, first tap the 'Forgot Password' link to create a new password which you can then enter in the confirmation step.  After you successfully confirm your flightview password once, you will no longer be asked to enter it when you log in with Facebook.";
		curChildMap.put("data", answer35);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "What if I want to link my Facebook login with my existing flightview account but I don't remember my flightview password to link them?");
		mQuestions.add(curGroupMap);
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer36 = "If you have an existing flightview account, the first time you log in with Facebook you will be asked for your flightview password in order to link your Facebook login to your existing account.  If you have forgotten your flightview password, simply tap the 'Forgot Password' link before logging in with Facebook to reset your flightview password.  Then you will be able to enter it for confirmation purposes when linking your Facebook login to your existing account.";
		curChildMap.put("data", answer36);
		children.add(curChildMap);
		mAnswers.add(children);
	}

	/**
	 * Adds ten plain-text groups, one per time or field label. None of these answers contains
	 * markup.
	 */
	protected void loadTerms() {

		Map<String, String> curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Scheduled");
		mQuestions.add(curGroupMap);
		List<Map<String, String>> children = new ArrayList<Map<String, String>>();
		Map<String, String> curChildMap = new HashMap<String, String>();

		String answer1 = "The departure and arrival time, according to the airline's schedule. Times are local to the departure and arrival cities.";
		curChildMap.put("data", answer1);
		children.add(curChildMap);
		mAnswers.add(children);	

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Estimated");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// Like the other term answers, it keeps the one-group, one-child shape the adapter relies
		// on.
		String answer2 = "The estimated time for leaving the departure gate and pulling up to the arrival gate, provided in local airport times.";
		curChildMap.put("data", answer2);
		children.add(curChildMap);
		mAnswers.add(children);	

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Left Gate");
		mQuestions.add(curGroupMap);		
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer3 = "The actual time the aircraft left the departure gate, provided in local airport time.";
		curChildMap.put("data", answer3);
		children.add(curChildMap);
		mAnswers.add(children);	

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Takeoff");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer4 = "The actual time the aircraft lifted off from the runway, provided in local airport time.";
		curChildMap.put("data", answer4);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Landed");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer5 = "The actual time the aircraft landed on the runway, provided in local airport time.";
		curChildMap.put("data", answer5);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "At Gate");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer6 = "The actual time the aircraft pulled into the gate at the arrival airport, provided in local airport time.";
		curChildMap.put("data", answer6);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Status");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer7 = "Describes the status of the flight at the current time.";
		curChildMap.put("data", answer7);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Remaining");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer8 = "The amount of time remaining until a flight arrives at its destination.";
		curChildMap.put("data", answer8);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Term-Gate");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer9 = "The Terminal and Gate information concatenated together.";
		curChildMap.put("data", answer9);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Baggage");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer10 = "The Baggage Claim for this flight.";
		curChildMap.put("data", answer10);
		children.add(curChildMap);
		mAnswers.add(children);
	}

	/**
	 * Adds five plain-text groups, one per delay status name, and each answer holds one child row.
	 */
	protected void loadFAAValues() {

		Map<String, String> curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Normal");
		mQuestions.add(curGroupMap);
		List<Map<String, String>> children = new ArrayList<Map<String, String>>();
		Map<String, String> curChildMap = new HashMap<String, String>();

		String answer1 = "General Arrival/Departure delays are 15 minutes or less.";
		curChildMap.put("data", answer1);
		children.add(curChildMap);
		mAnswers.add(children);	

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Minor Delays");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		// The minute ranges in these texts are only wording; 15 or less, 16 to 45, and over 45
		// split whole minutes with no overlap.
		String answer2 = "Departures are experiencing taxi delays of 16 to 45 minutes and/or arrivals are experiencing airborne holding delays of 16 to 45 minutes.";
		curChildMap.put("data", answer2);
		children.add(curChildMap);
		mAnswers.add(children);	

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Advisory");
		mQuestions.add(curGroupMap);		
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer3 = "Traffic destined to this airport is being delayed at its departure point. Check your departure airport to see if your flight may be affected.";
		curChildMap.put("data", answer3);
		children.add(curChildMap);
		mAnswers.add(children);	

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Major Delays");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer4 = "Departures are experiencing taxi delays greater than 45 minutes and/or arrivals are experiencing airborne holding delays greater than 45 minutes.";
		curChildMap.put("data", answer4);
		children.add(curChildMap);
		mAnswers.add(children);

		curGroupMap = new HashMap<String, String>();
		curGroupMap.put("data", "Closed");
		mQuestions.add(curGroupMap);	
		children = new ArrayList<Map<String, String>>();
		curChildMap = new HashMap<String, String>();

		String answer5 = "The airport is closed.";
		curChildMap.put("data", answer5);
		children.add(curChildMap);
		mAnswers.add(children);
	}

	/**
	 * Inner subclass of SimpleExpandableListAdapter that replaces only the child binding. Group
	 * rows still go through the superclass binding, so markup in a group title would not be
	 * parsed. As a non-static inner class, each instance holds a reference to the fragment that
	 * created it.
	 */
	public class HtmlSimpleExpandableListAdapter extends SimpleExpandableListAdapter {
		/**
		 * Kept here because the overriding getChildView and bindView need the child data and its
		 * key-to-view mapping. They are the same objects passed to the superclass constructor.
		 */
		private List<? extends List<? extends Map<String, ?>>> mChildData;
		private String[] mChildFrom;
		private int[] mChildTo;

		public HtmlSimpleExpandableListAdapter(Context context,
											   List<? extends Map<String, ?>> groupData, int expandedGroupLayout,
											   int collapsedGroupLayout, String[] groupFrom, int[] groupTo,
											   List<? extends List<? extends Map<String, ?>>> childData,
											   int childLayout, String[] childFrom, int[] childTo) {
			// The superclass receives the same child data, so the child counts it reports match
			// the positions getChildView looks up in mChildData.
			super(context, groupData, expandedGroupLayout, collapsedGroupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);

			// This is the mAnswers list itself, so clearing mAnswers in loadView also empties what
			// this field refers to.
			mChildData = childData;
			mChildFrom = childFrom;
			mChildTo = childTo;
		}

		/**
		 * Reuses convertView when the list offers one, otherwise asks the superclass for a new
		 * child view inflated from childLayout, then fills it through the local bindView.
		 */
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			View v;

			if (convertView == null) {
				// newChildView is the superclass method that inflates help_answer for this
				// adapter.
				v = newChildView(isLastChild, parent);
			} else {
				v = convertView;
			}
			// Looks up child data by group, then child position. Every load method adds one answer
			// per group, so childPosition is 0 for this fragment's data.
			bindView(v, mChildData.get(groupPosition).get(childPosition), mChildFrom, mChildTo);

			return v;
		}

		// Child texts containing markup are rendered as HTML with clickable links
		private void bindView(View view, Map<String, ?> data, String[] from, int[] to) {
			// Walks the parallel from and to arrays up to the length of to, so from must be at
			// least as long. Here both hold one entry: "data" and R.id.text.
			int len = to.length;

			for (int i = 0; i < len; i++) {
				TextView v = (TextView)view.findViewById(to[i]);
				// A target id missing from the row layout is skipped rather than failing.
				if (v != null) {
					// Both the cast and the contains call need a String under the key. A missing
					// key returns null, and contains would then throw NullPointerException.
					String text = (String)data.get(from[i]);
					// A single '<' anywhere switches to HTML, so a plain answer such as "<5
					// minutes" would be parsed as markup. Entities like &amp; are decoded only on
					// this branch; plain text shows them literally.
					if(text.contains("<")) {
						// Html.fromHtml turns anchors into link spans and b or i tags into styles.
						// It collapses line feeds, which is why the markup answers use br tags.
						v.setText(Html.fromHtml(text));
						// Without a movement method, the link spans would be styled but would not
						// respond to taps.
						v.setMovementMethod(LinkMovementMethod.getInstance());
					}
					else
						v.setText(text);
				}
			}
		}
	}

	/**
	 * Maps each type constant to a screen-name string resource. Unlike loadView, which shows the
	 * FAQ for unknown values, a type outside the six constants returns null here.
	 */
	@Override
	public String getAnalyticsScreenName() {

		// Uses the same constants as the loadView switch but has no default branch, so unmatched
		// values fall through to the return after the switch.
		switch(mType) {
			case TYPE_TIPS:
				return getString(R.string.screen_help_flighttrackingtips);

			case TYPE_ITINTIPS:
				return getString(R.string.screen_help_itinmanagementtips);

			case TYPE_STATUSVALUES:
				return getString(R.string.screen_help_flightstatusvalues);

			case TYPE_TERMS:
				return getString(R.string.screen_help_flighttrackingterms);

			case TYPE_FAAVALUES:
				return getString(R.string.screen_help_faadelaystatusvalues);

			case TYPE_FAQ:
				return getString(R.string.screen_help_faq);
		}

		// Reached for -1 or any value that is not one of the six TYPE_ constants.
		return null;
	}
}
