package com.belnovia.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belnovia.flightview.R;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter for lists with one selected row (the help topics in dual-panel mode). The row
 * views are reused, so the highlight is set again on every getView when highlightSelected is on.
 */
public class FVSimpleListAdapter extends SimpleAdapter {
	private int mSelectedItem;
	private View mSelectedView;
	private final boolean mHighlightSelected;

	public FVSimpleListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, int selectedItem, View selectedView, boolean highlightSelected) {
		super(context, data, resource, from, to);
		mSelectedItem = selectedItem;
		mSelectedView = selectedView;
		mHighlightSelected = highlightSelected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		if (mHighlightSelected) {
			v.setBackgroundResource(position == mSelectedItem ? R.drawable.listitem_selected
					: R.drawable.listitem_bg);
			if (position == mSelectedItem)
				mSelectedView = v;
		}
		return v;
	}

	/** No row is selected afterwards; the row that was highlighted loses its highlight. */
	public void clearSelection() {
		mSelectedItem = -1;
		if (mSelectedView != null) {
			mSelectedView.setBackgroundResource(R.drawable.listitem_bg);
			mSelectedView = null;
		}
	}

	/** Moves the selection from oldPosition to newPosition; the old row loses its highlight. */
	public void selectNewItem(int oldPosition, int newPosition) {
		if (mSelectedView != null && mSelectedItem == oldPosition)
			mSelectedView.setBackgroundResource(R.drawable.listitem_bg);
		mSelectedView = null;
		mSelectedItem = newPosition;
	}

	public void setSelectedView(View v) {
		mSelectedView = v;
	}
}
