package com.belnovia.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * android.widget.SimpleAdapter that accepts a null list (a look-up that found nothing) and then
 * shows no rows.
 */
public class SimpleAdapter extends android.widget.SimpleAdapter {

	public SimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data != null ? data : new ArrayList<Map<String, ?>>(), resource, from, to);
	}
}
