/*
 * Top-level help menu: a HelpListFragment whose rows come from OptionsData.getTopicsData rather
 * than updateArguments, with page id -1, and whose click turns a row's "id" into the matching list
 * page number from HelpContentFragment.
 */
package com.belnovia.fragments.help;

import java.util.Map;

public class HelpTopicsFragment extends HelpListFragment { 

    public static final String TAG = "help_topics";
    public static final String LOG_TAG = HelpTopicsFragment.class.getSimpleName();

    public HelpTopicsFragment() {}

    @Override
    protected OptionsData getData() {
        // Fetched anew on each loadView, so data set through updateArguments is not shown here.
        return OptionsData.getTopicsData(getActivity());
    }
    @Override
    protected int getPageId() {
        return -1;
    }

    @Override
    protected void handleItemClick(Map<String,String> map, int position) {
        // Get the "id" out of this row
        String id = map.get("id");
        // Callback - notify whomever this Fragment is embedded in
        if (id.equals("1")) {
            // Ids "1" to "6" map to list pages 13, 15, 17, 19, 21 and 23; answer is null because a
            // topic opens a list, and any other id sends nothing.
            mListener.onHelpItemSelected(HelpContentFragment.PAGE_HELPTIPS_LIST,
                                         null, position);
        }  else if (id.equals("2")) {
            mListener.onHelpItemSelected(HelpContentFragment.PAGE_HELPITINTIPS_LIST, 
                                         null, position);
        }  else if (id.equals("3")) {
            mListener.onHelpItemSelected(HelpContentFragment.PAGE_HELPVALUES_LIST, 
                                         null, position);
        }  else if (id.equals("4")) {
            mListener.onHelpItemSelected(HelpContentFragment.PAGE_HELPTERMS_LIST, 
                                         null, position);
        }  else if (id.equals("5")) {
            mListener.onHelpItemSelected(HelpContentFragment.PAGE_HELPFAADELAYS_LIST, 
                                         null, position);
        }  else if (id.equals("6")) {
            mListener.onHelpItemSelected(HelpContentFragment.PAGE_HELPFAQ_LIST, 
                                         null, position);
        } 
    }
}
