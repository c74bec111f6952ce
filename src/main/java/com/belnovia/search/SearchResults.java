package com.belnovia.search;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.flightview.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Look-up results for the text in extra SearchManager.QUERY: the airlines (SearchType value 0) or
 * airports (any other value) whose search name contains it. A tap sends the search name back to
 * the screen that started the look-up as action com.belnovia.search.SELECTED with the name as
 * data, which that screen takes in onNewIntent.
 */
public class SearchResults extends BaseAppCompatActivity {
	public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";

	private List<String> mResults = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_results);

		String query = getIntent().getStringExtra(SearchManager.QUERY);
		boolean airlines = (SearchType.getValue() == 0);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			setupToolbar(actionBar, airlines ? "Airlines" : "Airports", true, true);
		}

		List<Map<String, String>> names;
		if (airlines) {
			AirlineDbHelper db = new AirlineDbHelper(this);
			db.open();
			names = db.fetchAllAirlineSearchnamesList();
			db.close();
		} else {
			AirportDbHelper db = new AirportDbHelper(this);
			db.open();
			names = db.fetchAllAirportSearchnamesList();
			db.close();
		}

		String q = (query == null) ? "" : query.trim().toLowerCase(Locale.US);
		if (names != null) {
			for (Map<String, String> row : names) {
				String name = row.get("searchname");
				if (name != null && name.toLowerCase(Locale.US).contains(q)) {
					mResults.add(name);
				}
			}
		}

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_1, mResults));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(mResults.get(position));
			}
		});
		findViewById(R.id.noresults).setVisibility(mResults.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Hands the selection back to the calling screen and closes.
	 */
	protected void select(String selection) {
		Intent intent = new Intent(ACTION_SEARCH_SELECTED, Uri.parse(selection));
		setResult(RESULT_OK, intent);
		ComponentName caller = getCallingActivity();
		if (caller != null) {
			Intent back = new Intent(intent);
			back.setComponent(caller);
			back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(back);
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
