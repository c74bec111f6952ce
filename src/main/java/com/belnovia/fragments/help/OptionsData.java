package com.belnovia.fragments.help;

import android.content.Context;

import com.belnovia.flightview.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows for a help list: each row is a map, and getKey names the column the list shows.
 */
public class OptionsData {
    private List<Map<String,String>> mData;
    private String mKey;

    public OptionsData(List<Map<String,String>> data, String key) {
        mData = data;
        mKey = key;
    }

    public List<Map<String,String>> getData() {
        return mData;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * The six help topics, with "id" "1".."6" in the order HelpTopicsFragment maps them.
     */
    public static OptionsData getTopicsData(Context ctx) {
        int[] titles = { R.string.flighttrackingtips, R.string.itinerarymanagementtips,
                R.string.flightstatusvalues, R.string.flighttrackingterms,
                R.string.faadelaystatusvalues, R.string.frequentlyaskedquestions };
        List<Map<String,String>> rows = new ArrayList<Map<String,String>>();
        for (int i = 0; i < titles.length; i++) {
            Map<String,String> row = new HashMap<String,String>();
            row.put("id", Integer.toString(i + 1));
            row.put("title", ctx.getString(titles[i]));
            rows.add(row);
        }
        return new OptionsData(rows, "title");
    }
}
