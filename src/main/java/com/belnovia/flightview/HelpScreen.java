/*
 * Shows one help topic inside a HelpDataFragment. The topic title comes from the "type" extra sent
 * by Help, or from saved state, and becomes the toolbar title. getHelpType turns that title into a
 * HelpDataFragment constant. The constant is given to the fragment before it is placed in
 * R.id.root, and it also picks the analytics screen name. The constructor sets skipAdActions
 * before any lifecycle callback runs.
 */
package com.belnovia.flightview;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.fragments.help.HelpDataFragment;

public class HelpScreen extends BaseAppCompatActivity {
	
	/**
	 * Starts empty so the equals calls in getHelpType have a non-null receiver; the check at 137
	 * puts this back if a Bundle lookup returned null.
	 */
	private String mType = "";
	HelpDataFragment mDataFragment = null;
 	public HelpScreen()
	{
		super();
		// Skip Ads for this activity
		skipAdActions = true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_screen);
		
		if ( getIntent().hasExtra("type") ) {
			Bundle bundle = getIntent().getExtras();
			mType = bundle.getString("type");
		}
		
		// This runs after the intent check, so a saved "type" wins over the intent extra when both
		// are present.
		if ( savedInstanceState != null && savedInstanceState.containsKey("type") ) {
			mType = savedInstanceState.getString("type");
		}
		
		if ( mType == null )
			mType = "";
		
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null )
			setupToolbar(actionBar, mType, true, true);
		
		// A new activity instance starts with this field null, so each onCreate, including one
		// after recreation, builds a new fragment. The replace with tag "helpdata" then swaps out
		// whatever fragment the manager restored into R.id.root.
		if(mDataFragment==null)
			mDataFragment = new HelpDataFragment();

		int type = getHelpType();
		// The help item is set before the transaction is committed, so the fragment has it before
		// it is attached.
		mDataFragment.setHelpItem(type);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.root, mDataFragment, "helpdata");
		ft.commit();
		
		Util.displayControlMessages(this);
	}
	

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, Help.class);
		if (!result)
			return super.onOptionsItemSelected(item);
		else
			return result;
	}


	@Override
	public String getAnalyticsScreenName() {
		// Stays null when getHelpType returns -1, because -1 matches no case.
		String screenName = null;
		int type = getHelpType();
		switch (type) {
			case HelpDataFragment.TYPE_TIPS: {
				screenName = this.getString(R.string.screen_help_flighttrackingtips);
				break;
			}
			case HelpDataFragment.TYPE_ITINTIPS: {
				screenName = this.getString(R.string.screen_help_itinmanagementtips);
				break;
			}
			case HelpDataFragment.TYPE_STATUSVALUES: {
				screenName = this.getString(R.string.screen_help_flightstatusvalues);
				break;
			}
			case HelpDataFragment.TYPE_TERMS: {
				screenName = this.getString(R.string.screen_help_flighttrackingterms);
				break;
			}
			case HelpDataFragment.TYPE_FAAVALUES: {
				screenName = this.getString(R.string.screen_help_faadelaystatusvalues);
				break;
			}
			case HelpDataFragment.TYPE_FAQ: {
				screenName = this.getString(R.string.screen_help_faq);
				break;
			}
		}
		return screenName;
	}

	// Maps the selected help title to the help item index shown by the fragment, -1 if unknown.
	private int getHelpType() {
		// Comparison is exact and case-sensitive against the strings of the current resources, and
		// the first match wins; for example, a title equal to
		// getString(R.string.frequentlyaskedquestions) gives TYPE_FAQ.
		int type = -1;
		if ( mType.equals(getString(R.string.flighttrackingtips)) ) {
			type = HelpDataFragment.TYPE_TIPS;
		} else if ( mType.equals(getString(R.string.itinerarymanagementtips)) ){
			type = HelpDataFragment.TYPE_ITINTIPS;
		} else if ( mType.equals(getString(R.string.flightstatusvalues)) ) {
			type = HelpDataFragment.TYPE_STATUSVALUES;
		} else if ( mType.equals(getString(R.string.flighttrackingterms)) ) {
			type = HelpDataFragment.TYPE_TERMS;
		} else if ( mType.equals(getString(R.string.faadelaystatusvalues)) ) {
			type = HelpDataFragment.TYPE_FAAVALUES;
		} else if ( mType.equals(getString(R.string.frequentlyaskedquestions)) ) {
			type = HelpDataFragment.TYPE_FAQ;
		}
		return type;
	}
	
}
