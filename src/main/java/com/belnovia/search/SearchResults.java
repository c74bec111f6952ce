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
import com.belnovia.flightview.R;

import java.util.List;

/**
 * Look-up results for the text in extra SearchManager.QUERY: the airlines (SearchType value 0),
 * home regions (4) or airports (any other value) whose search name contains it, as
 * SuggestionsProvider.find gives them. A tap sends the search name back to the screen that started
 * the look-up as action com.belnovia.search.SELECTED with the name as data, which that screen
 * takes in onNewIntent.
 */
public class SearchResults extends BaseAppCompatActivity {
	public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";

	private List<String> mResults;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_results);

		String query = getIntent().getStringExtra(SearchManager.QUERY);
		int type = SearchType.getValue();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			setupToolbar(actionBar, type == 0 ? "Airlines" : (type == 4 ? "Home" : "Airports"), true, true);
		}

		mResults = SuggestionsProvider.find(this, type, query);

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
