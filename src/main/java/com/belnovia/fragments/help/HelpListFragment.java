/*
 * Shows a list of help rows from an OptionsData and reports a tapped row to the host activity,
 * which must implement HelpEventListener. loadView builds the adapter from getData(), its key
 * column and the row layout, then wires a click listener that ends in handleItemClick; subclasses
 * change the rows and the click result by overriding getData, getPageId and handleItemClick.
 * mLocation picks the panel: the left one gets its own background and keeps a highlighted
 * selection, while only the right one records an analytics screen. updateArguments swaps the data
 * and page id and rebuilds the view.
 */
package com.belnovia.fragments.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belnovia.analytics.AnalyticsUtil;
import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.common.FVSimpleListAdapter;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.fragments.listeners.HelpEventListener;

import java.util.List;
import java.util.Map;

public class HelpListFragment extends Fragment 
    implements RecordableScreen {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public static final String TAG = "help_list";

    protected OptionsData mData;
    protected int mPageId;

    protected ListView            mList = null;
    protected FVSimpleListAdapter mAdapter;
    protected int mLocation = LEFT;
    // Which item is currently selected? -1 means no selection
    protected int mSelectedItem = -1;

    protected HelpEventListener mListener;

    public HelpListFragment() {}

    /*************************************************
     * Fragment Lifecycle Methods
     *************************************************/

    @Override
    public void onAttach(Activity activity) { 
        super.onAttach(activity);
        // A host without the interface fails at attach time with a message naming the activity,
        // rather than on the first click.
        try {
            mListener = (HelpEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement HelpEventListener");
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState)
    { 
		View result = inflater.inflate(R.layout.fragment_help_items, container, false);
		setHasOptionsMenu(true);
        // getView() is still null while the view is being created, so the freshly inflated view is
        // passed in directly.
        loadView(result);
		return result;
	}

    @Override
    public void onStart() {
        super.onStart();
        
        // Only the right-hand panel records an analytics screen
        if (mLocation == RIGHT) {
            // getAnalyticsScreenName returns null for the left panel, so this guard keeps a null
            // name from being recorded.
            AnalyticsUtil.getInstance(getActivity()).recordScreen(this);
        }
    }
	
    public void refresh() {
        // Before onCreateView or after the view is gone getView() is null and loadView returns at
        // once, so updateArguments then only stores the data.
        loadView(getView());
    }

    public void setLocation(int location) {
        // Read in loadView, onStart and on click, so a change after the view exists shows its
        // background only once refresh() runs.
        mLocation = location;
    }

    public void setSelectedItem(int position) {
        // Handed to the adapter by the next loadView, so the highlight survives a rebuild; -1
        // highlights nothing.
        mSelectedItem = position;
    }

    public void clearSelection() {
        mSelectedItem = -1;
        if (mAdapter != null) {
            mAdapter.clearSelection();
        }
    }

    protected OptionsData getData() {
        return mData;
    }
    protected int getPageId() {
        return mPageId;
    }

    public void updateArguments(OptionsData data, int pageId) {
        mData = data;
        mPageId = pageId;
        refresh();
    }

    protected void loadView(View v) {

        if (v == null) { return; }

        // If there is a control message to display, do that
        Util.displayControlMessages(getActivity());
        // Set the background image of this fragment to be an airscape.
        View layout = v.findViewById(R.id.cityscape_layout);
        if (layout != null) {
            // Any value other than LEFT, not only RIGHT, gets the right-hand image.
            if (mLocation == LEFT) {
                layout.setBackgroundResource(R.drawable.airscape_left);
            } else {
                layout.setBackgroundResource(R.drawable.airscape_right);
            }
        }

        mList = (ListView) v.findViewById(R.id.helpitems);
        if (mList != null) {
            OptionsData data = getData();
            List<Map<String,String>> list = null;
            // With null or empty data no adapter or click listener is set, and the list keeps
            // whatever adapter it already had.
            if ((data != null) && (data.getData().size() > 0)) {
                list = data.getData();
                // Each row shows the value stored under the data's key column in the helpitemtext
                // view.
                String[] from = {data.getKey()};
                int[] to = new int[] { R.id.helpitemtext };
                mAdapter = new FVSimpleListAdapter(getActivity(), 
                    list, R.layout.help_items_row, from, to, 
                    mSelectedItem, null, false);
                mList.setAdapter(mAdapter);

                mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v,
                                int position, long id) {
                        // In dual-panel mode, highlight the selected item
                        if (mLocation == LEFT) {
                            // Move the adapter's selection to the new item
                            mAdapter.selectNewItem(mSelectedItem, position);
                            // Remove highlighting on all other items
                            for (int i = 0; i < parent.getChildCount(); i++) {
                                // Only rows currently on screen are children of the list, so this
                                // loop resets just those.
                                parent.getChildAt(i)
                                    .setBackgroundResource(R.drawable.listitem_bg);
                            }
                            // Make this item highlighted
                            v.setBackgroundResource(R.drawable.listitem_selected);
                            mAdapter.setSelectedView(v);
                            // Kept so the next click can tell the adapter which row to move the
                            // selection away from.
                            mSelectedItem = position;
                        }
                        @SuppressWarnings("unchecked")
                        Map<String,String> map = (Map<String,String>)  
                            mList.getItemAtPosition(position);
                        // The right panel skips the highlighting above but still reports the
                        // click.
                        handleItemClick(map,position);
                    }
                });
            }
        }
    }

    /**
     * Default result: the row's "answer" value, sent with this fragment's page id and the row
     * position; a row without that key sends null.
     */
    protected void handleItemClick(Map<String,String> map, int position) {
        // Get the "answer" out of this row
        String answer = map.get("answer");
        // Callback - notify whomever this Fragment is embedded in
        mListener.onHelpItemSelected(getPageId(),answer,position);
    }

    /* 
     * Implementation of RecordableScreen
     */
    @Override
    public String getAnalyticsScreenName() {
        if (mLocation == RIGHT) {
            return getString(R.string.screen_help_menu);
        }
        // The left panel has no screen name; onStart never records it.
        return null;
    }
    @Override 
    public HitInfo getAnalyticsHitInfo() { return null; }
}
