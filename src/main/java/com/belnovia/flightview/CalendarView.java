package com.belnovia.flightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * This activity allows the user to select a different date other
 * than the default.
 * 
 */
public class CalendarView extends Activity {

	private Context mCtx = null;
	/**
	 * The date shown as selected. It is also returned as the result until the user picks another
	 * day.
	 */
	private Date mDate = null;
	/**
	 * Start of the allowed range, moved to 00:00:00 of its day. Null means there is no lower
	 * bound.
	 */
	private Date mEarliest = null;
	private Date mLatest = null;
	/**
	 * Month shown in the grid. The adapter holds this same Calendar object, so prev/next changes
	 * to it are seen there.
	 */
	private Calendar mVisible = null;

	// These are only used if we have a date range so we can tell the
	// user why they cannot select a specific date (ie. it was too
	// early or too late)
	private String mEarliestMessage = "That date is too early.";
	private String mLatestMessage = "That date is too late.";
	
	private TextView mDepartsText = null;
	private TextView mArrivesText = null;
	private boolean mDepartSelected = true;
	
	private GridAdapter mAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mCtx = this;

		// Information can either come from our saved state OR from
		// the parent intent; the saved state takes precedence
		long date = -1;
		long latest = -1;
		long earliest = -1;
		// -1 marks a value as absent. A real timestamp of -1 ms would also be treated as absent.
		Bundle extras = getIntent().getExtras();
		if (null != extras) {
			if (extras.containsKey("date")) {
				date = extras.getLong("date");
			}
			if (extras.containsKey("earliest")) {
				earliest = extras.getLong("earliest");
			}
			if (extras.containsKey("latest")) {
				latest = extras.getLong("latest");
			}

			if (extras.containsKey("earliest_message")) {
				mEarliestMessage = extras.getString("earliest_message");
			}
			if (extras.containsKey("latest_message")) {
				mLatestMessage = extras.getString("latest_message");
			}
			
			if (extras.containsKey("depart_selected")) {
				mDepartSelected = extras.getBoolean("depart_selected");
			}
		}
		
		long vis = -1;
		// Saved state replaces the intent values wholesale. A key missing from the bundle resets
		// that value to -1, even if the intent supplied it.
		if (null != savedInstanceState) {
			if (savedInstanceState.containsKey("date")) {
				date = savedInstanceState.getLong("date");
			} else {
				date = -1;
			}
			if (savedInstanceState.containsKey("earliest")) {
				earliest = savedInstanceState.getLong("earliest");
			} else {
				earliest = -1;
			}
			if (savedInstanceState.containsKey("latest")) {
				latest = savedInstanceState.getLong("latest");
			} else {
				latest = -1;
			}

			if (savedInstanceState.containsKey("earliest_message")) {
				mEarliestMessage = savedInstanceState.getString("earliest_message");
			}
			if (savedInstanceState.containsKey("latest_message")) {
				mLatestMessage = savedInstanceState.getString("latest_message");
			}
			
			if (savedInstanceState.containsKey("depart_selected")) {
				mDepartSelected = savedInstanceState.getBoolean("depart_selected");
			}
			
			if (savedInstanceState.containsKey("visible")) {
				vis = savedInstanceState.getLong("visible");
			}
		}

		// Setup our date/time
		mDate = new Date();
		if (-1 != date) {
			mDate.setTime(date);
		}
		
		// Clicked cells carry the current time of day, so the bounds are widened to the start and
		// end of their days. This keeps both boundary days selectable.
		if (-1 != earliest) {
			mEarliest = new Date(earliest);
			mEarliest.setHours(0);
			mEarliest.setMinutes(0);
			mEarliest.setSeconds(0);
		}
		
		if (-1 != latest) {
			mLatest = new Date(latest);
			mLatest.setHours(23);
			mLatest.setMinutes(59);
			mLatest.setSeconds(59);
		}

		// With no saved month, the grid opens on the month of the selected date.
		if (-1 == vis) {
			vis = mDate.getTime();
		}
		mVisible = Calendar.getInstance();
		mVisible.setTime(new Date(vis));
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadView();
		
		// A result is set before any click, so leaving with back still returns RESULT_OK with the
		// unchanged date and tab.
		Intent result = new Intent();
		result.putExtra("date", mDate.getTime());
		// "both" is added only when neither bound is set.
		if (null == mEarliest && null == mLatest) {
			result.putExtra("both", true);
		}
		result.putExtra("depart_selected", mDepartSelected);
		setResult(RESULT_OK, result);
	}
	
	/**
	 * setVisible recomputes the row offset, so this must run after every change to mVisible.
	 */
	private void populateAdapter() {
		if (null == mAdapter) {			
			mAdapter = new GridAdapter(mCtx);
		}
		mAdapter.setDate(mDate);
		mAdapter.setVisible(mVisible);		
	}
	
	private void loadView() {
		// The layout is inflated again on every call, so all listeners and the tab colors are
		// rebound here.
		setContentView(R.layout.calendar);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(Util.getMonthAbbrev(mVisible.get(Calendar.MONTH)) + " "
				+ mVisible.get(Calendar.YEAR));

		// Set up the previous and next buttons
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This changes the Calendar shared with the adapter. populateAdapter then
				// refreshes the offset before the grid is rebuilt.
				mVisible.add(Calendar.MONTH, 1);

				populateAdapter();
				loadView();
			}
		});
		findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mVisible.add(Calendar.MONTH, -1);

				populateAdapter();
				loadView();
			}
		});
		
		GridView grid = (GridView) findViewById(R.id.grid);

		populateAdapter();
		grid.setAdapter(mAdapter);
		grid.invalidate();

		// Listen for when the user clicks on a date
		grid.setOnItemClickListener(new GridView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Don't let people click on the headers of the days
				if (position < 7) {
					return;
				}
				
				// Get the calendar of the position and return the
				// date if the field is valid
				Calendar clicked = mAdapter.getPositionCalendar(position);
				// The lower bound is checked before the upper one. A day out of range opens a
				// dialog and keeps this activity open.
				if (null != mEarliest && 
						clicked.getTime().before(mEarliest)) {
					Intent intent = new Intent(mCtx, ModalDialog.class);
					intent.putExtra(ModalDialog.MESSAGE, mEarliestMessage);
					intent.putExtra(ModalDialog.BUTTON, "OK");
					mCtx.startActivity(intent);
					
					return;
				}
				else if (null != mLatest && 
						clicked.getTime().after(mLatest)) {					
					Intent intent = new Intent(mCtx, ModalDialog.class);					
					intent.putExtra(ModalDialog.MESSAGE, mLatestMessage);
					intent.putExtra(ModalDialog.BUTTON, "OK");
					mCtx.startActivity(intent);
					
					return;
				}
				
				Intent result = new Intent();
				result.putExtra("date", clicked.getTime().getTime());				
				if (null == mEarliest && null == mLatest) {
					result.putExtra("both", true);
				}
				result.putExtra("depart_selected", mDepartSelected);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		
		mDepartsText = (TextView) findViewById(R.id.departs);
		mDepartsText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Switching tabs updates the pending result but does not finish the activity.
				if (!mDepartSelected) {
					mDepartSelected = true;
					mDepartsText.setTextColor(getResources().getColor(android.R.color.white));
					mDepartsText.setBackgroundResource(R.drawable.trackflight_tab_rounded);
					mArrivesText.setTextColor(getResources().getColor(R.color.tablet_orange));
					mArrivesText.setBackgroundResource(android.R.color.transparent);
					
					Intent result = new Intent();
					result.putExtra("date", mDate.getTime());
					if (null == mEarliest && null == mLatest) {
						result.putExtra("both", true);
					}
					result.putExtra("depart_selected", mDepartSelected);
					setResult(RESULT_OK, result);
				}
				
				return;
			}
		});
		mArrivesText = (TextView) findViewById(R.id.arrives);
		mArrivesText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mDepartSelected) {
					mDepartSelected = false;
					mDepartsText.setTextColor(getResources().getColor(R.color.tablet_orange));
					mDepartsText.setBackgroundResource(android.R.color.transparent);
					mArrivesText.setTextColor(getResources().getColor(android.R.color.white));
					mArrivesText.setBackgroundResource(R.drawable.trackflight_tab_rounded);
					
					Intent result = new Intent();
					result.putExtra("date", mDate.getTime());
					if (null == mEarliest && null == mLatest) {
						result.putExtra("both", true);
					}
					result.putExtra("depart_selected", mDepartSelected);
					setResult(RESULT_OK, result);
				}
				
				return;
			}
		});

		// Set the selectors for the departs/arrives tabs
		if (mDepartSelected) {
			mDepartsText.setTextColor(getResources().getColor(android.R.color.white));
			mDepartsText.setBackgroundResource(R.drawable.trackflight_tab_rounded);
			mArrivesText.setTextColor(getResources().getColor(R.color.tablet_orange));
			mArrivesText.setBackgroundResource(android.R.color.transparent);
		}
		else {
			mDepartsText.setTextColor(getResources().getColor(R.color.tablet_orange));
			mDepartsText.setBackgroundResource(android.R.color.transparent);
			mArrivesText.setTextColor(getResources().getColor(android.R.color.white));
			mArrivesText.setBackgroundResource(R.drawable.trackflight_tab_rounded);
		}
		
		return;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Bounds are stored only when set, so a restore without them falls back to -1 (no bound).
		state.putLong("date", mDate.getTime());
		
		if (null != mEarliest) {
			state.putLong("earliest", mEarliest.getTime());
		}
		if (null != mLatest) {
			state.putLong("latest", mLatest.getTime());
		}
		
		state.putString("earliest_message", mEarliestMessage);
		state.putString("latest_message", mLatestMessage);
		
		state.putLong("visible", mVisible.getTime().getTime());

		state.putBoolean("depart_selected", mDepartSelected);
	}

	/**
	 * Shows 49 cells. Positions 0-6 are day-name headers, and 7-48 are six week rows. It is an
	 * inner class so it can read the outer bounds and resources.
	 */
	public class GridAdapter extends BaseAdapter {

		private Context mCtx = null;
		private Date mSetDate = null;
		private Calendar mVisible = null;
		private int mOffset = 0;
		
		public GridAdapter(Context context) {
			mCtx = context;
			mSetDate = new Date();
			mVisible = Calendar.getInstance();
		}
		
		public void setDate(Date date) {
			mSetDate = date;
		}
		
		public void setVisible(Calendar visible) {
			mVisible = visible;
			// a hack to split the difference between a 5-row and
			// 6-row month
			mOffset = 0;
			// The last cell is always in the next month, since its raw day is 43 minus the first
			// weekday, which is at least 36. If more than 8 next-month days would trail,
			// everything shifts down one row. Example: a 30-day month starting on Sunday trails 12
			// days. With -7 it shows a leading week of the previous month and trails 5.
			int last = Integer.parseInt(getItem(getCount()-1).toString());
			if (8 < last) {
				mOffset = -7;
			}
		}
				
		/**
		 * Returns -1, 0 or 1 for a cell in the previous, visible or next month. It must use the
		 * same day formula as getItem.
		 */
		public int getMonthOffset(int position) {
			Calendar tmp = Calendar.getInstance();
			tmp.set(Calendar.MONTH, mVisible.get(Calendar.MONTH));
			tmp.set(Calendar.YEAR, mVisible.get(Calendar.YEAR));
			tmp.set(Calendar.DAY_OF_MONTH, 1);
			
			// DAY_OF_WEEK runs 1 (Sunday) to 7. If the 1st is a Sunday and the offset is 0,
			// position 7 gives day 1.
			int day = position - 5 - tmp.get(Calendar.DAY_OF_WEEK) + mOffset;
			if (day < 1) {
				// in prev month
				return -1;
			}
			
			tmp.add(Calendar.MONTH, 1);
			tmp.add(Calendar.DAY_OF_MONTH, -1);
			
			if (day > tmp.get(Calendar.DAY_OF_MONTH)) {
				return 1;
			}
			
			return 0;
		}
		
		/**
		 * Get the item at a particular grid position.
		 */
		public Object getItem(int position) {
			// Days ...
			if (position < 7) {
				return Util.getDayOfWeekAbbrev(position + 1);
			}
			
			Calendar tmp = Calendar.getInstance();
			// All three fields are set before any read, so today's day of month cannot roll the
			// month over.
			tmp.set(Calendar.MONTH, mVisible.get(Calendar.MONTH));
			tmp.set(Calendar.YEAR, mVisible.get(Calendar.YEAR));
			tmp.set(Calendar.DAY_OF_MONTH, 1);
			
			// For dates that are in the prev/next months
			int day = position - 5 - tmp.get(Calendar.DAY_OF_WEEK) + mOffset;
			if (day < 1) {
				// Adds the previous month's length. Example: day -2 with a 31-day previous month
				// gives 29.
				tmp.add(Calendar.DAY_OF_MONTH, -1);
				return day + tmp.get(Calendar.DAY_OF_MONTH);
			}
			
			// Moves from the 1st to the last day of the visible month, so DAY_OF_MONTH becomes its
			// length.
			tmp.add(Calendar.MONTH, 1);
			tmp.add(Calendar.DAY_OF_MONTH, -1);
			
			if (day > tmp.get(Calendar.DAY_OF_MONTH)) {				
				return day - tmp.get(Calendar.DAY_OF_MONTH);
			}
			
			return day;			
		}
		
		public Calendar getPositionCalendar(int position) {
			Calendar tmp = Calendar.getInstance();
			tmp.set(Calendar.YEAR, mVisible.get(Calendar.YEAR));
			tmp.set(Calendar.MONTH, mVisible.get(Calendar.MONTH));
			// The day is set to 1 before adding the month offset, so a long month cannot overflow
			// into the month after.
			tmp.set(Calendar.DAY_OF_MONTH, 1);

			tmp.add(Calendar.MONTH, getMonthOffset(position));
			
			// Only valid for positions of 7 or more. Header names do not parse as integers. The
			// time of day stays the current time.
			tmp.set(Calendar.DAY_OF_MONTH, Integer.parseInt(getItem(position).toString()));
					
			return tmp;
		}
		
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = null;
			// New views get padding and centering once. Recycled views keep theirs.
			if (null == convertView) {
				view = new TextView(mCtx);
				view.setPadding(0, 10, 0, 10);
				view.setGravity(Gravity.CENTER);
			} else {
				view = (TextView) convertView;
			}
			
			// Days ...
			if (position < 7) {
				view.setTextColor(Color.BLACK);
			}
			else {
				// Color dates that are out of range differently and
				// color the currently selected date.
				Calendar tmp = getPositionCalendar(position);
								
				// Is the date out of range?
				boolean valid = true;
				if (null != mEarliest && 
						tmp.getTime().before(mEarliest)) {
					valid = false;
				}
				else if (null != mLatest && 
						tmp.getTime().after(mLatest)) {
					valid = false;
				}
				
				// If it's valid then either make it white or a slightly
				// difference background color to tell people it's either
				// part of a different month or that it's OK to click on
				// it.
				if (valid) {
					view.setTextColor(0xff3f3f3f);
					if (tmp.get(Calendar.MONTH) == mVisible.get(Calendar.MONTH)) {
						view.setBackgroundColor(Color.WHITE);
					}
					else {
						view.setBackgroundColor(0xffefefff);
					}
					
					// Give the currently selected date a different color
					if (tmp.get(Calendar.MONTH) == mSetDate.getMonth() && 
							tmp.get(Calendar.DATE) == mSetDate.getDate() &&
							tmp.get(Calendar.YEAR) == (mSetDate.getYear() + 1900)) {
						view.setTextColor(0xff7f0000);
						view.setBackgroundColor(getResources().getColor(R.color.fv_orange));
					}
				}
				else {
					// The background should be grey so people can
					// tell which ones are clickable and which
					// are not
					view.setBackgroundColor(0xff7f7f7f);
					view.setTextColor(0xff9f9f9f);
				}				
			}
			
			view.setText(getItem(position).toString());

			return view;
		}

		/**
		 * Return 49 so we always have a 7x7 grid perfectly.
		 */
		public int getCount() {
			// 7 header cells plus 6 rows of 7 days.
			return 49;
		}
		
		/** 
		 * Returns TRUE if a particular item in the grid can be
		 * clicked on or not.
		 */
		public boolean isEnabled(int position) {
			// Header cells are never clickable.
			if (position < 7) {
				return false;
			}
			
			return true;
		}
	}
	
	@Override
	protected void onPause() {
		// Listeners are removed on pause. onResume rebinds them through loadView.
		cleanup();
		super.onPause();
	}
	
	/**
	 * Call to clean up any listeners and whatnot to free any
	 * memory we can.
	 */
	protected void cleanup() {
		GridView grid = (GridView) findViewById(R.id.grid);
		if (null != grid) {
			grid.setOnItemClickListener(null);
		}
		
		View next = findViewById(R.id.next);
		if (null != next) {
			next.setOnClickListener(null);
		}
		
		View prev = findViewById(R.id.prev);
		if (null != prev) {
			prev.setOnClickListener(null);
		}
	}
}
