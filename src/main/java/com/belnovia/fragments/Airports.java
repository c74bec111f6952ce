package com.belnovia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleAirport;
import com.belnovia.search.SearchType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Airports tab: find an airport and open it. Tapping the find field starts the activity's search;
 * the query comes back through setSearchView and narrows the list of airport search names. A
 * query that matches exactly one airport opens it at once, and a tap on a row opens that airport.
 */
public class Airports extends Fragment implements RecordableScreen {

	private AppCompatActivity mCtx = null;
	private EditText mFindText = null;
	private ListView mList = null;
	private List<String> mAllAirports = null;
	private List<String> mShown = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter = null;
	private String mQuery = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.airports, container, false);
		mCtx = (AppCompatActivity) getActivity();

		if (mAllAirports == null) {
			mAllAirports = new ArrayList<String>();
			AirportDbHelper db = new AirportDbHelper(mCtx);
			db.open();
			List<Map<String, String>> rows = db.fetchAllAirportSearchnamesList();
			db.close();
			if (rows != null) {
				for (Map<String, String> row : rows) {
					if (row.get("searchname") != null)
						mAllAirports.add(row.get("searchname"));
				}
			}
		}

		View.OnClickListener find = new View.OnClickListener() {
			public void onClick(View v) {
				// Search for an airport; the result is routed back by the view id.
				SearchType.setValue(2);
				SearchType.setId(v.getId());
				getActivity().onSearchRequested();
			}
		};
		mFindText = (EditText) view.findViewById(R.id.findairport);
		mFindText.setOnClickListener(find);
		view.findViewById(R.id.findairportcaret).setOnClickListener(find);

		mList = (ListView) view.findViewById(R.id.list);
		mAdapter = new ArrayAdapter<String>(mCtx, R.layout.simple_list_item_1, mShown);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				openAirport(mShown.get(position));
			}
		});

		filter();
		return view;
	}

	/**
	 * Takes a search result for the find field. An empty result (a cancelled search) shows every
	 * airport again.
	 */
	public void setSearchView(int viewId, String search_result) {
		mQuery = (search_result == null) ? "" : search_result.trim();
		if (mFindText == null)
			return;
		filter();
		if (mShown.size() == 1) {
			openAirport(mShown.get(0));
		}
	}

	private void filter() {
		mFindText.setText(mQuery);
		String q = mQuery.toLowerCase(Locale.US);
		mShown.clear();
		for (String name : mAllAirports) {
			if (name.toLowerCase(Locale.US).contains(q))
				mShown.add(name);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens SingleAirport for a search name, whose first three characters are the airport code.
	 */
	protected void openAirport(String searchName) {
		String code = searchName.length() > 3 ? searchName.substring(0, 3).trim() : searchName;
		Intent intent = new Intent(mCtx, SingleAirport.class);
		intent.putExtra("code", code);
		intent.putExtra("offline", false);
		intent.putExtra(SingleAirport.CALLING_PAGE, SingleAirport.PAGE_TOP);
		startActivity(intent);
	}

	public Map<String, String> getDfpTargetingParameters() {
		Map<String, String> targetingParameters = new HashMap<String, String>();
		targetingParameters.put("pageid", "OTH");
		return targetingParameters;
	}

	@Override
	public String getAnalyticsScreenName() {
		return "Airports Main";
	}

	@Override
	public HitInfo getAnalyticsHitInfo() {
		return null;
	}
}
