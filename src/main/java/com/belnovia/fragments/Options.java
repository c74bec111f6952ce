/*
 * Shows the app's options as a list and opens the activity that matches the tapped row.
 * onCreateView picks the regular or the elite string array, depending on Util.isElite, and
 * installs this fragment as the list's click listener. onItemClick turns the row position into one
 * of the position constants and starts the activity for that case. The fragment also supplies
 * fixed ad-targeting parameters and an analytics screen name.
 */
package com.belnovia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.flightview.AboutFlightView;
import com.belnovia.flightview.EliteUpgrade;
import com.belnovia.flightview.Help;
import com.belnovia.flightview.PrivacyPolicy;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Settings;
import com.belnovia.flightview.Support;
import com.belnovia.flightview.TermsOfUse;
import com.belnovia.flightview.Util;

import java.util.HashMap;
import java.util.Map;

public class Options extends Fragment implements AdapterView.OnItemClickListener, RecordableScreen {

    /**
     * Set in onCreateView; onItemClick uses it to start activities, so it relies on the view
     * having been created.
     */
    protected AppCompatActivity mCtx = null;

    /**
     * The switch in onItemClick reads these as row positions, so they follow the order of the
     * entries in R.array.options.
     */
    protected static final int HELP = 0;
    protected static final int SUPPORT = 1;
    protected static final int SETTINGS = 2;
    protected static final int TERMS = 3;
    protected static final int PRIVACYPOLICY = 4;
    protected static final int ABOUTFV = 5;
    protected static final int ELITE = 6;

    private static String TAG = Options.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.options, container, false);

        mCtx = (AppCompatActivity) getActivity();
        setHasOptionsMenu(true);

        int optionsArray = R.array.options;
        // Elite users get a separate string array, which onItemClick accounts for by shifting
        // positions.
        if(Util.isElite(mCtx)){
            optionsArray = R.array.options_elite;
        }
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mCtx, optionsArray, R.layout.simple_list_item_1);
        ListView optionsList = (ListView)view.findViewById(R.id.options_list);
        if(optionsList != null){
            optionsList.setAdapter(adapter);
            optionsList.setOnItemClickListener(this);
            // Add the footer.  This is used to ensure that the last options are not too close to the bottom of the screen.
            TextView footer = new TextView(mCtx);
            // Passing true makes the footer selectable, so a tap on it reaches onItemClick with
            // the position just after the last entry.
            optionsList.addFooterView(footer, null, true);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // For elite users every position from ELITE on is moved up by one, so the ELITE case is
        // never chosen for them; for example, row 6 becomes 7 and matches no case.
        if(position >= ELITE && Util.isElite(mCtx)){
            position++;
        }
        Class<?> activityClass = null;
        switch (position) {
            case HELP:
                activityClass = Help.class;
                break;
            case SUPPORT:
                activityClass = Support.class;
                break;
            case SETTINGS:
                activityClass = Settings.class;
                break;
            case TERMS:
                activityClass = TermsOfUse.class;
                break;
            case PRIVACYPOLICY:
                activityClass = PrivacyPolicy.class;
                break;
            case ABOUTFV:
                activityClass = AboutFlightView.class;
                break;
            case ELITE:
                activityClass = EliteUpgrade.class;
                break;
            default:
                // Do nothing
                break;
        }

        // Stays null when no case matched, such as a footer tap, so nothing is launched.
        if (activityClass != null) {
            Intent i = new Intent(mCtx, activityClass);
            mCtx.startActivity(i);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Shows the action bar title while this fragment provides the menu.
        ActionBarHelper.showActionBarTitle(this, true);
    }

    /**
     * Builds a new map on every call, holding the single pair "pageid" → "OTH".
     */
    public Map<String, String> getDfpTargetingParameters() {
        Map<String, String> targetingParameters = new HashMap<String, String>();
        targetingParameters.put("pageid", "OTH");

        Log.d(TAG, "DFP = " + targetingParameters.toString());
        return targetingParameters;
    }


    @Override
    public String getAnalyticsScreenName() {
        return getString(R.string.screen_options_main);
    }

    @Override
    public HitInfo getAnalyticsHitInfo() {
        // Supplies no hit details for this screen; callers receive null, not an empty HitInfo.
        return null;
    }
}
