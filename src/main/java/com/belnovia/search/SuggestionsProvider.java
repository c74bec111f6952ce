package com.belnovia.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.flightview.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The search dialog's suggestions (res/xml/searchable.xml names this provider): the search names
 * that match the typed text, for the look-up SearchType holds. A picked suggestion reaches the
 * searching screen as action com.belnovia.search.SELECTED with the search name as data.
 */
public class SuggestionsProvider extends ContentProvider {
	private static final String[] COLUMNS = { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA };

	/**
	 * The search names that contain the trimmed query, case aside: airlines for SearchType value 0,
	 * home regions for 4, airports otherwise.
	 */
	public static List<String> find(Context ctx, int type, String query) {
		List<String> names = new ArrayList<String>();
		List<Map<String, String>> rows = null;
		if (type == 0) {
			AirlineDbHelper db = new AirlineDbHelper(ctx);
			db.open();
			rows = db.fetchAllAirlineSearchnamesList();
			db.close();
		} else if (type == 4) {
			names.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.home_regions)));
		} else {
			AirportDbHelper db = new AirportDbHelper(ctx);
			db.open();
			rows = db.fetchAllAirportSearchnamesList();
			db.close();
		}
		if (rows != null) {
			for (Map<String, String> row : rows) {
				names.add(row.get("searchname"));
			}
		}

		String q = (query == null) ? "" : query.trim().toLowerCase(Locale.US);
		List<String> found = new ArrayList<String>();
		for (String name : names) {
			if (name != null && name.toLowerCase(Locale.US).contains(q)) {
				found.add(name);
			}
		}
		return found;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * The dialog's query: searchable.xml's selection makes the typed text selectionArgs[0].
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		List<String> names = find(getContext(), SearchType.getValue(), selectionArgs[0]);
		for (int i = 0; i < names.size(); i++) {
			cursor.addRow(new Object[] { i, names.get(i), names.get(i) });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
