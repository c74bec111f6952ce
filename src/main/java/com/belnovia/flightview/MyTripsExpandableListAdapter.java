/*
 * Inflates group and child rows itself, binds every mapped view, then uses the row's deletebutton
 * view as a check box backed by one of two sets of _id values, one for trips and one for flights.
 * A click on a shown box toggles the row's _id in its set, updates the box and calls the
 * listener's onTripOrFlightChecked. getSelectedTrips and getSelectedFlights walk the current data
 * in order and keep the entries whose _id is in the matching set. The data lists are stored as
 * given by the constructor, not copied.
 */
package com.belnovia.flightview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnovia.fragments.listeners.TripFlightOnCheckedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Trips (groups) and their flights (children) for the trips list, bound like
 * SimpleExpandableListAdapter: each "from" key goes to the view of the same index in "to". Image
 * views take a drawable id as text, "0" or no value hiding them. In multi-select mode each trip
 * row shows its check box, and in delete mode each flight row too (its "deletemode" value); the
 * checks are kept by the rows' "_id" values, so they survive sorting.
 */
public class MyTripsExpandableListAdapter extends BaseExpandableListAdapter {
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, String>> mGroups;
	private int mGroupLayout;
	private String[] mGroupFrom;
	private int[] mGroupTo;
	private ArrayList<ArrayList<HashMap<String, String>>> mChildren;
	private int mChildLayout;
	private String[] mChildFrom;
	private int[] mChildTo;
	private TripFlightOnCheckedListener mListener;
	private boolean mDeleteMode;
	private boolean mMultiSelect;

	/**
	 * An _id that is no longer in the data can stay in a set, but the getters never return it
	 * because they walk the data rather than the sets.
	 */
	private Set<String> mSelectedTrips = new HashSet<String>();
	private Set<String> mSelectedFlights = new HashSet<String>();

	public MyTripsExpandableListAdapter(AppCompatActivity ctx,
			ArrayList<HashMap<String, String>> groups, int groupLayout, String[] groupFrom, int[] groupTo,
			ArrayList<ArrayList<HashMap<String, String>>> children, int childLayout, String[] childFrom, int[] childTo,
			TripFlightOnCheckedListener listener, boolean deleteMode, boolean multiSelect) {
		mInflater = LayoutInflater.from(ctx);
		mGroups = groups;
		mGroupLayout = groupLayout;
		mGroupFrom = groupFrom;
		mGroupTo = groupTo;
		mChildren = children;
		mChildLayout = childLayout;
		mChildFrom = childFrom;
		mChildTo = childTo;
		mListener = listener;
		mDeleteMode = deleteMode;
		mMultiSelect = multiSelect;
	}

	/**
	 * The checked trips, in list order.
	 */
	public List<Map<String, String>> getSelectedTrips() {
		List<Map<String, String>> trips = new ArrayList<Map<String, String>>();
		for (HashMap<String, String> group : mGroups) {
			if (mSelectedTrips.contains(group.get("_id")))
				trips.add(group);
		}
		return trips;
	}

	/**
	 * The "_id" values of the checked flights, in list order.
	 */
	public List<String> getSelectedFlights() {
		List<String> flights = new ArrayList<String>();
		// A flight _id that appears under two trips is returned twice, once for each trip.
		for (ArrayList<HashMap<String, String>> group : mChildren) {
			for (HashMap<String, String> child : group) {
				if (mSelectedFlights.contains(child.get("_id")))
					flights.add(child.get("_id"));
			}
		}
		return flights;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChildren.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildren.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, and hasStableIds returns false, so the list does not track rows
		// across data changes by these ids.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = (convertView != null) ? convertView : mInflater.inflate(mGroupLayout, parent, false);
		HashMap<String, String> group = mGroups.get(groupPosition);
		bindView(v, group, mGroupFrom, mGroupTo);
		// Trip boxes depend only on multi-select mode, not on any per-row value.
		bindCheck(v, group.get("_id"), mSelectedTrips, mMultiSelect);
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View v = (convertView != null) ? convertView : mInflater.inflate(mChildLayout, parent, false);
		HashMap<String, String> child = mChildren.get(groupPosition).get(childPosition);
		bindView(v, child, mChildFrom, mChildTo);
		// A flight box shows only when the adapter is in delete mode and the row's "deletemode"
		// value is exactly the string "true".
		bindCheck(v, child.get("_id"), mSelectedFlights, mDeleteMode && "true".equals(child.get("deletemode")));
		return v;
	}

	private void bindView(View row, Map<String, String> data, String[] from, int[] to) {
		for (int i = 0; i < to.length; i++) {
			View v = row.findViewById(to[i]);
			// deletebutton is skipped even when it is in the to array, so only bindCheck sets its
			// visibility.
			if (v == null || v.getId() == R.id.deletebutton)
				continue;
			String value = data.get(from[i]);
			if (v instanceof ImageView) {
				if (value == null || value.equals("0") || value.equals("")) {
					v.setVisibility(View.GONE);
				} else {
					v.setVisibility(View.VISIBLE);
					((ImageView) v).setImageResource(Integer.parseInt(value));
				}
			} else if (v instanceof TextView) {
				((TextView) v).setText(value == null ? "" : value);
			}
		}
	}

	/**
	 * Shows the row's check box when the row can be checked, and keeps its state in selected.
	 */
	private void bindCheck(View row, final String id, final Set<String> selected, boolean checkable) {
		View v = row.findViewById(R.id.deletebutton);
		if (v == null)
			return;
		// Visibility is set on every bind because a recycled row may have shown its box for an
		// earlier item.
		v.setVisibility(checkable ? View.VISIBLE : View.GONE);
		if (!checkable)
			return;
		if (v instanceof CompoundButton)
			((CompoundButton) v).setChecked(selected.contains(id));
		// A new listener on each bind captures this row's id and set, replacing the one left from
		// the row's earlier use.
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// remove returns false when the id is absent, so this one statement toggles the
				// id: an absent id is added and a present id is removed.
				if (!selected.remove(id))
					selected.add(id);
				if (view instanceof CompoundButton)
					((CompoundButton) view).setChecked(selected.contains(id));
				// The listener is called on every toggle, so it must not be null whenever a box
				// can be shown.
				mListener.onTripOrFlightChecked();
			}
		});
	}
}
