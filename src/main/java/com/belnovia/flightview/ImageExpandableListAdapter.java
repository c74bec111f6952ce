/*
 * Replaces the group and child view binding of SimpleExpandableListAdapter with its own bindView,
 * while rows are still created by the superclass's newGroupView and newChildView. It keeps its own
 * references to the same data lists and key arrays it passes to the superclass. Image views get
 * the value parsed as a resource id, text views get the value or empty text, and views of any
 * other type are left unchanged.
 */
package com.belnovia.flightview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A SimpleExpandableListAdapter that also binds image views: their value is a drawable id as
 * text, and "0" or no value hides the image.
 */
public class ImageExpandableListAdapter extends SimpleExpandableListAdapter {
	private ArrayList<HashMap<String, String>> mGroups;
	private String[] mGroupFrom;
	private int[] mGroupTo;
	private ArrayList<ArrayList<HashMap<String, String>>> mChildren;
	private String[] mChildFrom;
	private int[] mChildTo;

	public ImageExpandableListAdapter(Context context,
			ArrayList<HashMap<String, String>> groupData, int groupLayout, String[] groupFrom, int[] groupTo,
			ArrayList<ArrayList<HashMap<String, String>>> childData, int childLayout, String[] childFrom, int[] childTo) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
		mGroups = groupData;
		mGroupFrom = groupFrom;
		mGroupTo = groupTo;
		mChildren = childData;
		mChildFrom = childFrom;
		mChildTo = childTo;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row is rebound in full; a new row is inflated by the superclass from the
		// group layout.
		View v = (convertView != null) ? convertView : newGroupView(isExpanded, parent);
		bindView(v, mGroups.get(groupPosition), mGroupFrom, mGroupTo);
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View v = (convertView != null) ? convertView : newChildView(isLastChild, parent);
		bindView(v, mChildren.get(groupPosition).get(childPosition), mChildFrom, mChildTo);
		return v;
	}

	private void bindView(View row, Map<String, String> data, String[] from, int[] to) {
		for (int i = 0; i < to.length; i++) {
			View v = row.findViewById(to[i]);
			// Ids in the to array that the row's layout lacks are skipped.
			if (v == null)
				continue;
			String value = data.get(from[i]);
			if (v instanceof ImageView) {
				// A value of "0", an empty value or a missing value hides the image, so the row
				// takes no space for it.
				if (value == null || value.equals("0") || value.equals("")) {
					v.setVisibility(View.GONE);
				} else {
					// VISIBLE is set again because a recycled row may still be hidden from the
					// item it showed before.
					v.setVisibility(View.VISIBLE);
					((ImageView) v).setImageResource(Integer.parseInt(value));
				}
			} else if (v instanceof TextView) {
				((TextView) v).setText(value == null ? "" : value);
			}
		}
	}
}
