/*
 * Shows a static help page: onCreateView inflates the fragment_help_content layout and turns on
 * the options menu, and onStart reports the screen to AnalyticsUtil, which reads its name and hit
 * info through the RecordableScreen methods. The PAGE_ constants give each help list and its
 * detail page a number that the help list fragments pass to their listener.
 */
package com.belnovia.fragments.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belnovia.analytics.AnalyticsUtil;
import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.flightview.R;

public class HelpContentFragment extends Fragment 
    implements RecordableScreen { 

    // Help item page numbers
    public static final int PAGE_HELPTOPICS               = 12;
    /**
     * Numbers from 13 to 24 come in list/details pairs, each list directly followed by its details
     * page; HelpTopicsFragment sends only the list numbers.
     */
    public static final int PAGE_HELPTIPS_LIST            = 13;
    public static final int PAGE_HELPTIPS_DETAILS         = 14;
    public static final int PAGE_HELPITINTIPS_LIST        = 15;
    public static final int PAGE_HELPITINTIPS_DETAILS     = 16;
    public static final int PAGE_HELPVALUES_LIST          = 17;
    public static final int PAGE_HELPVALUES_DETAILS       = 18;
    public static final int PAGE_HELPTERMS_LIST           = 19;
    public static final int PAGE_HELPTERMS_DETAILS        = 20;
    public static final int PAGE_HELPFAADELAYS_LIST       = 21;
    public static final int PAGE_HELPFAADELAYS_DETAILS    = 22;
    public static final int PAGE_HELPFAQ_LIST             = 23;
    public static final int PAGE_HELPFAQ_DETAILS          = 24;

    public static final String TAG = "help_content";

    public HelpContentFragment() {}

    /*************************************************
     * Fragment Lifecycle Methods
     *************************************************/

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState)
    { 
		View result = inflater.inflate(R.layout.fragment_help_content, container, false);
		setHasOptionsMenu(true);
		return result;
	}

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this page records the screen again.
        AnalyticsUtil.getInstance(getActivity()).recordScreen(this);

    }
	
    /* 
     * Implementation of RecordableScreen
     */
    @Override
    public String getAnalyticsScreenName() {
        return getString(R.string.screen_options_main);
    }
    @Override 
    public HitInfo getAnalyticsHitInfo() { return null; }
}
