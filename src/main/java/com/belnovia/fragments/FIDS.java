/*
 * Shows an airport's arrivals or departures board: it downloads flight data for one airport and
 * direction, turns each flight into a row of display strings, filters and sorts those rows, and
 * binds them to a list. A refresh starts a FlightQuery that reports back through mHandler. That
 * handler builds mList from the results and starts SortRunnable on a new thread, which filters and
 * sorts mList and then posts to mDisplayHandler to build the adapter on the main thread. The sort
 * choice lives in one preference integer, top bit for direction and low bits for column, shared by
 * the header clicks, the header labels and FIDSComparator. The fragment is retained across
 * configuration changes, so mList, mQuery and the filters survive rotation while the views are
 * looked up again in onResume.
 */
package com.belnovia.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belnovia.analytics.HitInfo;
import com.belnovia.common.BaseAppCompatFragment;
import com.belnovia.common.SimpleAdapter;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.dialog.FIDSFilterDialogFragment;
import com.belnovia.dialog.FIDSSortDialogFragment;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.FlightQueryInfo;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleFlight;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Departures/Arrivals @ Airport display.
 */
public class FIDS extends BaseAppCompatFragment implements FIDSSortDialogFragment.FIDSSortDialogListener,
		FIDSFilterDialogFragment.FIDSFilterDialogListener
{
	/**
	 * Maps lower-case airline codes to logo drawables. populateFIDSList lowercases each flight's
	 * airline code before the lookup, so keys must stay lower case, and any code missing here
	 * falls back to the airline_none drawable. Keys of both two and three characters are present.
	 */
	public static final HashMap<String, Integer> airlineIcons = new HashMap<String, Integer>()
	{
		private static final long serialVersionUID = 4524736836105333528L;
		{
			put("1i", R.drawable.airline_1i);
			put("3m", R.drawable.airline_3m);
			put("3o", R.drawable.airline_3o);
			put("3p", R.drawable.airline_3p);
			put("3u", R.drawable.airline_3u);
			put("4c", R.drawable.airline_4c);
			put("4m", R.drawable.airline_4m);
			put("4n", R.drawable.airline_4n);
			put("4o", R.drawable.airline_4o);
			put("4u", R.drawable.airline_4u);
			put("4y", R.drawable.airline_4y);
			put("5j", R.drawable.airline_5j);
			put("5t", R.drawable.airline_5t);
			put("5w", R.drawable.airline_5w);
			put("5x", R.drawable.airline_5x);
			put("5y", R.drawable.airline_5y);
			put("6e", R.drawable.airline_6e);
			put("7h", R.drawable.airline_7h);
			put("7i", R.drawable.airline_7i);
			put("8i", R.drawable.airline_8i);
			put("8l", R.drawable.airline_8l);
			put("8p", R.drawable.airline_8p);
			put("8q", R.drawable.airline_8q);
			put("9c", R.drawable.airline_9c);
			put("9k", R.drawable.airline_9k);
			put("9l", R.drawable.airline_9l);
			put("9m", R.drawable.airline_9m);
			put("9v", R.drawable.airline_9v);
			put("9w", R.drawable.airline_9w);
			put("a0", R.drawable.airline_a0);
			put("a3", R.drawable.airline_a3);
			put("aa", R.drawable.airline_aa);
			put("ab", R.drawable.airline_ab);
			put("ac", R.drawable.airline_ac);
			put("ad", R.drawable.airline_ad);
			put("af", R.drawable.airline_af);
			put("ai", R.drawable.airline_ai);
			put("ah", R.drawable.airline_ah);
			put("ak", R.drawable.airline_ak);
			put("am", R.drawable.airline_am);
			put("ar", R.drawable.airline_ar);
			put("as", R.drawable.airline_as);
			put("at", R.drawable.airline_at);
			put("av", R.drawable.airline_av);
			put("ay", R.drawable.airline_ay);
			put("az", R.drawable.airline_az);
			put("b2", R.drawable.airline_b2);
			put("b6", R.drawable.airline_b6);
			put("ba", R.drawable.airline_ba);
			put("bb", R.drawable.airline_bb);
			put("bd", R.drawable.airline_bd);
			put("be", R.drawable.airline_be);
			put("bi", R.drawable.airline_bi);
			put("bm", R.drawable.airline_bm);
			put("br", R.drawable.airline_br);
			put("bt", R.drawable.airline_bt);
			put("bw", R.drawable.airline_bw);
			put("by", R.drawable.airline_by);
			put("c6", R.drawable.airline_c6);
			put("ca", R.drawable.airline_ca);
			put("ci", R.drawable.airline_ci);
			put("cm", R.drawable.airline_cm);
			put("co", R.drawable.airline_co);
			put("cx", R.drawable.airline_cx);
			put("cy", R.drawable.airline_cy);
			put("cz", R.drawable.airline_cz);
			put("d1", R.drawable.airline_d1);
			put("de", R.drawable.airline_de);
			put("dl", R.drawable.airline_dl);
			put("dy", R.drawable.airline_dy);
			put("ec", R.drawable.airline_ec);
			put("ei", R.drawable.airline_ei);
			put("eja", R.drawable.airline_eja);
			put("ek", R.drawable.airline_ek);
			put("em", R.drawable.airline_em);
			put("ep", R.drawable.airline_ep);
			put("et", R.drawable.airline_et);
			put("ey", R.drawable.airline_ey);
			put("ez", R.drawable.airline_ez);
			put("f9", R.drawable.airline_f9);
			put("fb", R.drawable.airline_fb);
			put("fi", R.drawable.airline_fi);
			put("fj", R.drawable.airline_fj);
			put("fl", R.drawable.airline_fl);
			put("fm", R.drawable.airline_fm);
			put("fr", R.drawable.airline_fr);
			put("fv", R.drawable.airline_fv);
			put("fx", R.drawable.airline_fx);
			put("fz", R.drawable.airline_fz);
			put("g3", R.drawable.airline_g3);
			put("g4", R.drawable.airline_g4);
			put("g8", R.drawable.airline_g8);
			put("ga", R.drawable.airline_ga);
			put("ge", R.drawable.airline_ge);
			put("gf", R.drawable.airline_gf);
			put("gj", R.drawable.airline_gj);
			put("gr", R.drawable.airline_gr);
			put("gs", R.drawable.airline_gs);
			put("gv", R.drawable.airline_gv);
			put("h2", R.drawable.airline_h2);
			put("ha", R.drawable.airline_ha);
			put("hm", R.drawable.airline_hm);
			put("hu", R.drawable.airline_hu);
			put("hy", R.drawable.airline_hy);
			put("ib", R.drawable.airline_ib);
			put("ig", R.drawable.airline_ig);
			put("ir", R.drawable.airline_ir);
			put("iw", R.drawable.airline_iw);
			put("jd", R.drawable.airline_jd);
			put("jj", R.drawable.airline_jj);
			put("jk", R.drawable.airline_jk);
			put("jl", R.drawable.airline_jl);
			put("jm", R.drawable.airline_jm);
			put("jq", R.drawable.airline_jq);
			put("ju", R.drawable.airline_ju);
			put("jv", R.drawable.airline_jv);
			put("ke", R.drawable.airline_ke);
			put("kk", R.drawable.airline_kk);
			put("kl", R.drawable.airline_kl);
			put("km", R.drawable.airline_km);
			put("kn", R.drawable.airline_kn);
			put("kq", R.drawable.airline_kq);
			put("ku", R.drawable.airline_ku);
			put("kx", R.drawable.airline_kx);
			put("la", R.drawable.airline_la);
			put("lg", R.drawable.airline_lg);
			put("lh", R.drawable.airline_lh);
			put("lo", R.drawable.airline_lo);
			put("lr", R.drawable.airline_lr);
			put("ls", R.drawable.airline_ls);
			put("lt", R.drawable.airline_lt);
			put("lx", R.drawable.airline_lx);
			put("ly", R.drawable.airline_ly);
			put("lym", R.drawable.airline_lym);
			put("ma", R.drawable.airline_ma);
			put("me", R.drawable.airline_me);
			put("mf", R.drawable.airline_mf);
			put("mh", R.drawable.airline_mh);
			put("mk", R.drawable.airline_mk);
			put("ms", R.drawable.airline_ms);
			put("mt", R.drawable.airline_mt);
			put("mu", R.drawable.airline_mu);
			put("mw", R.drawable.airline_mw);
			put("mx", R.drawable.airline_mx);
			put("my", R.drawable.airline_my);
			put("na", R.drawable.airline_na);
			put("nh", R.drawable.airline_nh);
			put("nk", R.drawable.airline_nk);
			put("nw", R.drawable.airline_nw);
			put("nz", R.drawable.airline_nz);
			put("oa", R.drawable.airline_oa);
			put("oh", R.drawable.airline_oh);
			put("ok", R.drawable.airline_ok);
			put("or", R.drawable.airline_or);
			put("os", R.drawable.airline_os);
			put("ou", R.drawable.airline_ou);
			put("oz", R.drawable.airline_oz);
			put("pc", R.drawable.airline_pc);
			put("pd", R.drawable.airline_pd);
			put("pk", R.drawable.airline_pk);
			put("pr", R.drawable.airline_pr);
			put("ps", R.drawable.airline_ps);
			put("q7", R.drawable.airline_q7);
			put("qf", R.drawable.airline_qf);
			put("qr", R.drawable.airline_qr);
			put("rj", R.drawable.airline_rj);
			put("s3", R.drawable.airline_s3);
			put("s4", R.drawable.airline_s4);
			put("s7", R.drawable.airline_s7);
			put("sa", R.drawable.airline_sa);
			put("sc", R.drawable.airline_sc);
			put("se", R.drawable.airline_se);
			put("sg", R.drawable.airline_sg);
			put("si", R.drawable.airline_si);
			put("sj", R.drawable.airline_sj);
			put("sk", R.drawable.airline_sk);
			put("sn", R.drawable.airline_sn);
			put("sq", R.drawable.airline_sq);
			put("st", R.drawable.airline_st);
			put("su", R.drawable.airline_su);
			put("sv", R.drawable.airline_sv);
			put("sx", R.drawable.airline_sx);
			put("sy", R.drawable.airline_sy);
			put("t3", R.drawable.airline_t3);
			put("t5", R.drawable.airline_t5);
			put("ta", R.drawable.airline_ta);
			put("tcx", R.drawable.airline_tcx);
			put("tg", R.drawable.airline_tg);
			put("tk", R.drawable.airline_tk);
			put("tn", R.drawable.airline_tn);
			put("tp", R.drawable.airline_tp);
			put("ts", R.drawable.airline_ts);
			put("tu", R.drawable.airline_tu);
			put("u2", R.drawable.airline_u2);
			put("ua", R.drawable.airline_ua);
			put("uh", R.drawable.airline_uh);
			put("ul", R.drawable.airline_ul);
			put("un", R.drawable.airline_un);
			put("up", R.drawable.airline_up);
			put("us", R.drawable.airline_us);
			put("ut", R.drawable.airline_ut);
			put("ux", R.drawable.airline_ux);
			put("v2", R.drawable.airline_v2);
			put("v7", R.drawable.airline_v7);
			put("v9", R.drawable.airline_v9);
			put("va", R.drawable.airline_va);
			put("ve", R.drawable.airline_ve);
			put("vn", R.drawable.airline_vn);
			put("vs", R.drawable.airline_vs);
			put("vv", R.drawable.airline_vv);
			put("vx", R.drawable.airline_vx);
			put("vy", R.drawable.airline_vy);
			put("w3", R.drawable.airline_w3);
			put("w6", R.drawable.airline_w6);
			put("wf", R.drawable.airline_wf);
			put("wg", R.drawable.airline_wg);
			put("wn", R.drawable.airline_wn);
			put("wp", R.drawable.airline_wp);
			put("ws", R.drawable.airline_ws);
			put("ww", R.drawable.airline_ww);
			put("wx", R.drawable.airline_wx);
			put("wy", R.drawable.airline_wy);
			put("xe", R.drawable.airline_xe);
			put("xl", R.drawable.airline_xl);
			put("xm", R.drawable.airline_xm);
			put("xv", R.drawable.airline_xv);
			put("xy", R.drawable.airline_xy);
			put("y2", R.drawable.airline_y2);
			put("y4", R.drawable.airline_y4);
			put("yx", R.drawable.airline_yx);
			put("zb", R.drawable.airline_zb);
			put("zh", R.drawable.airline_zh);
			put("zk", R.drawable.airline_zk);
			put("zl", R.drawable.airline_zl);
		}
	};
	
	private FlightViewDbHelper mDbHelper = null;
	/**
	 * Which board is shown, FIDS_ARRIVALS or FIDS_DEPARTURES. It picks the URL direction, which
	 * airport and times go into each row, the header labels and the empty-list text. It is set
	 * only through setArguments and stays arrivals when no direction argument is given.
	 */
	private int mDirection = 0;
	/**
	 * Direction values used by mDirection and by the "direction" argument read in setArguments.
	 */
	public final static int FIDS_ARRIVALS = 0;
	public final static int FIDS_DEPARTURES = 1;
	private static final int ACTIVITY_DEFAULT = 0;
	private static final int DISPLAY_RESULTS = 0;
	/**
	 * Filter values compared by exact string match in filterFIDS; null or empty means no filter.
	 * They are kept in saved instance state, not in preferences.
	 */
	private String mAirportFilter = null;
	private String mAirlineFilter = null;
	/**
	 * When false, populateFIDSList leaves out flights with a non-empty codeshare airline. Unlike
	 * the two filters, this one is also written to preferences when the filter dialog is accepted.
	 */
	private boolean mShowCodeshares = true;
	public final static int RESULT_OK_CLEAR = -2;
	/**
	 * The download in progress or the last one finished. refreshFIDS starts a new one only when
	 * this is null or no longer running, and mHandler reads its results.
	 */
	private FlightQuery mQuery = null;
	/**
	 * Parsed results of the last download; each row in mList points back into it by its "position"
	 * value.
	 */
	private FlightResults mFlightResults = null;
	/**
	 * The one progress dialog the fragment tracks. It is replaced on every initProgressDialog call
	 * and set back to null whenever it is dismissed.
	 */
	private ProgressDialog mProgress = null;
	private SwipeRefreshLayout mSwipeRefreshLayout = null;
	private TextView mUpdatingText = null;
	private TextView mUpdatedLabelText = null;
	private TextView mUpdatedText = null;
	private TextView mFilteredText = null;
	private TextView mNoFlightsText = null;
	private ListView mListView = null;
	private TextView mFlightSort = null;
	private TextView mFromToSort = null;
	private TextView mSchedSort = null;
	private TextView mUpdateSort = null;
	private TextView mStatusSort = null;
	private AppCompatActivity mCtx = null;
	/**
	 * Null means not yet read. onCreateView reads it once and the retained fragment keeps it after
	 * that; it is passed on to SingleFlight.
	 */
	private Boolean mOffline = null;
	private Timer mTimer = null;
	private String mAirportCode = null;
	private Date mStart = null;
	/**
	 * The rows shown, one map of display strings per flight. populateFIDSList rebuilds it from
	 * mFlightResults, then SortRunnable replaces it with filtered, sorted copies. It stays null
	 * until the first results arrive, which is how loadView knows it must download.
	 */
	private ArrayList<HashMap<String, String>> mList = null;
	/**
	 * A single shared instance, so its running flag tells loadView whether a sort thread is still
	 * going to post the display itself.
	 */
	private SortRunnable mSortRunnable = new SortRunnable();
	/**
	 * Receives FlightQuery's messages on the main thread: what 0 means results are ready, and what
	 * 1 carries a progress message string in obj.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg == null || msg.what == DISPLAY_RESULTS)
			{
				mFlightResults = mQuery.getResults();
				StringBuilder sb = new StringBuilder();
				if (mFlightResults != null)
				{
					sb.append(mFlightResults.getNumFlights());
					sb.append(" flight");

					if (mFlightResults.getNumFlights() != 1)
					{
						sb.append("s");
					}

					sb.append(" in FIDS data");

					if (mStart != null)
					{
						Date now = new Date();
						long diff = now.getTime() - mStart.getTime();
						long diffMin = diff / (60 * 1000);
						long diffSec = (diff - ((60 * diffMin) * 1000)) / 1000;
						sb.append("\n");
						sb.append(diffMin);
						sb.append(" minute");
						if (diffMin != 1)
						{
							sb.append("s");
						}
						sb.append(", ");
						sb.append(diffSec);
						sb.append(" second");
						if (diffSec != 1)
						{
							sb.append("s");
						}
					}
				}
				else
				{
					sb.append("No flights found");
				}

				// Update display
				mUpdatingText.getRootView().setKeepScreenOn(false);
				// mList is rebuilt here without the airline and airport filters; SortRunnable
				// applies them before anything is displayed.
				populateFIDSList();

				// The download dialog is dismissed before the sorting one is shown, because
				// initProgressDialog replaces mProgress without closing the previous dialog.
				dismissProgressDialog();

				initProgressDialog("Sorting flights...");
				(new Thread(mSortRunnable)).start();
			}
			else if (msg.what == 1)
			{
				// Progress text from the query; it is ignored when no dialog is showing, for
				// example after the user cancelled it.
				String message = (String) msg.obj;
				if (mProgress != null)
				{
					mProgress.setMessage(message);
				}
			}
		}
	};

	/**
	 * Builds the list adapter from mList on the main thread. SortRunnable posts here when it
	 * finishes, and loadView posts here to redisplay an already sorted list. It also sets the
	 * empty text, the footer and the filter timer, and closes the progress dialog.
	 */
	private Handler mDisplayHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int orientation = Util.getOrientation(mCtx);

			String[] keys = null;
			int[] ids = null;
			// The keys name row-map entries and the ids name the row views they fill, pair by
			// pair, so both arrays must keep the same length and order. Wide tablets in landscape
			// show the "Baggage: " labelled value in the baggage column and other landscape
			// screens the bare value; portrait uses the labelled forms for both terminal-gate and
			// baggage.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				if (Util.isTablet(mCtx) && !Util.isLowRes(mCtx))
				{
					keys = new String[] { "airlinelogo", "flight", "fromto", "sched", "update", "status",
							"termgate", "baggage_and_header" };
					ids = new int[] { R.id.airlinelogo, R.id.flight, R.id.fromto, R.id.sched, R.id.update,
							R.id.flightstatus, R.id.termgate, R.id.baggage };
				}
				else
				{
					keys = new String[] { "airlinelogo", "flight", "fromto", "sched", "update", "status", "termgate", "baggage" };
					ids = new int[] { R.id.airlinelogo, R.id.flight, R.id.fromto, R.id.sched, R.id.update,
							R.id.flightstatus, R.id.termgate, R.id.baggage };
				}
			}
			else
			{
				keys = new String[] { "airlinelogo", "flight", "fromto", "sched", "update", "status", "termgate_and_header", "baggage_and_header" };
				ids = new int[] { R.id.airlinelogo, R.id.flight, R.id.fromto, R.id.sched, R.id.update,
						R.id.flightstatus, R.id.termgate, R.id.baggage };
			}

			int fidsRes = R.layout.fids_row;
			if (Util.isStreak(mCtx))
			{
				fidsRes = R.layout.fids_row_streak;
			}

			// Rows come from fids_row or, when Util.isStreak is true, from fids_row_streak; both
			// layouts must contain every id listed above.
			SimpleAdapter adapter = new SimpleAdapter(mCtx, mList, fidsRes, keys, ids);

			// Every value in mList is a string, so the logo arrives as the decimal text of a
			// drawable id and is parsed back here. Returning true tells the adapter the view is
			// already bound.
			adapter.setViewBinder(new android.widget.SimpleAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation)
				{
					if (view instanceof ImageView)
					{
						ImageView iv = (ImageView) view;
						int id = Integer.parseInt(textRepresentation);
						iv.setImageResource(id);
						return true;
					}
					else if (view instanceof TextView)
					{
						TextView tv = (TextView) view;

						// Colors below are chosen from the unmodified text
						String displayText = textRepresentation;

						// The display text is cut down to a fixed phrase when the feed puts extra
						// words around it: a status containing "No Recent Info" shows exactly
						// that. On departures any value containing "Baggage", including the
						// "Baggage: " labelled one, is blanked.
						if (textRepresentation.contains("No Recent Info"))
						{
							displayText = "No Recent Info";
						}
						// Some airport FIDS produce weird status like 'No
						// Takeoff Info'
						else if (textRepresentation.contains("No Takeoff Info"))
						{
							displayText = "No Takeoff Info";
						}
						// No departure baggage either
						else if (mDirection == FIDS.FIDS_DEPARTURES && textRepresentation.contains("Baggage"))
						{
							displayText = "";
						}

						tv.setText(displayText);
						// The color is chosen from the full, uncut value. 1 gives the ARGB color
						// 0xFFFC6C41, 0 and 2 give black, and any other value leaves the view's
						// current color.
						int color = Util.getColorFromStatus(textRepresentation);

						// Text color
						if (color == 0)
						{
							tv.setTextColor(Color.BLACK);
						}
						else if (color == 1)
						{
							tv.setTextColor(0xFFFC6C41);
						}
						else if (color == 2)
						{
							tv.setTextColor(Color.BLACK);
						}

						// Labelled baggage and terminal-gate values are drawn gray whatever their
						// status color, because the last color set wins.
						if (textRepresentation.contains("Baggage") || textRepresentation.contains("Term-Gate"))
						{
							tv.setTextColor(getResources().getColor(R.color.gray));
						}

						return true;
					}
					return false;
				}

			});

			// Header labels are refreshed before the adapter is swapped, so the arrows match the
			// order just applied.
			displaySort();
			mListView.setAdapter(adapter);

			// The click position indexes the filtered, sorted mList; viewSingleResult maps it back
			// to the flight through the row's "position".
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> a, View view, int position, long id)
				{
					viewSingleResult(position);
				}
			});

			// Empty text uses the filtered wording when any filter is active, and otherwise the
			// arrivals or departures wording.
			if (mList != null && mList.size() != 0)
			{
				mNoFlightsText.setVisibility(View.GONE);
			}
			else
			{
				if (isFiltered())
				{
					mNoFlightsText.setText(mCtx.getResources().getString(R.string.nofids_filter));
				}
				else
				{
					if (mDirection == FIDS_ARRIVALS)
					{
						mNoFlightsText.setText(mCtx.getResources().getString(R.string.nofids_arrivals));
					}
					else
					{
						mNoFlightsText.setText(mCtx.getResources().getString(R.string.nofids_departures));
					}
				}
				mNoFlightsText.setVisibility(View.VISIBLE);
			}

			// The footer time is reset on each display. With a filter active the timer then
			// alternates it with the filter text; without one the updated label is shown steadily.
			mUpdatedText.setText(Util.formatUpdatedBottomTime(new Date(), mCtx));
			if (isFiltered())
			{
				createTimer();
			}
			else
			{
				destroyTimer();

				mUpdatingText.setVisibility(View.GONE);
				mUpdatedLabelText.setVisibility(View.VISIBLE);
				mUpdatedText.setVisibility(View.VISIBLE);
				mFilteredText.setVisibility(View.GONE);
			}

			dismissProgressDialog();
		}
	};

	/**
	 * Runs on the main thread for each timer tick and flips the footer. When the filter text is
	 * hidden it shows it, otherwise it shows the updated label again, so with the 3000 ms timer
	 * period each state stays for 3 seconds.
	 */
	private Handler mTimerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (mFilteredText.getVisibility() == View.GONE)
			{
				mUpdatingText.setVisibility(View.GONE);
				mUpdatedLabelText.setVisibility(View.GONE);
				mUpdatedText.setVisibility(View.GONE);
				mFilteredText.setVisibility(View.VISIBLE);

				StringBuilder sb = new StringBuilder();
				sb.append("Filtered by ");
				// Example: airline "AB" and airport "XYZ" give "Filtered by AB & XYZ", and airline
				// "AB" alone gives "Filtered by AB airline".
				boolean hasAirline = mAirlineFilter != null && !mAirlineFilter.equals("");
				boolean hasAirport = mAirportFilter != null && !mAirportFilter.equals("");
				if (hasAirline && hasAirport)
				{
					sb.append(mAirlineFilter + " & " + mAirportFilter);
				}
				else if (hasAirline && !hasAirport)
				{
					sb.append(mAirlineFilter + " airline");
				}
				else if (!hasAirline && hasAirport)
				{
					sb.append(mAirportFilter + " airport");
				}

				mFilteredText.setText(sb.toString());
			}
			else
			{
				mUpdatingText.setVisibility(View.GONE);
				mUpdatedLabelText.setVisibility(View.VISIBLE);
				mUpdatedText.setVisibility(View.VISIBLE);
				mFilteredText.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Used only on the pre-Honeycomb path of onCreateOptionsMenu, which builds its overflow
	 * submenu by hand.
	 */
	private Menu mMenu = null;
	private SubMenu mSubMenu = null;

	/**
	 * Reads the "direction" argument. A missing key yields -1, which leaves mDirection unchanged,
	 * so the board defaults to arrivals.
	 */
	@Override
	public void setArguments(Bundle args)
	{
		super.setArguments(args);

		if (args != null)
		{
			int direction = args.getInt("direction", -1);
			if (direction != -1)
			{
				mDirection = direction;
			}
		}
	}

	/**
	 * Passes an autocomplete result on to the filter dialog, if one has been opened.
	 */
	public void applySearchResult(int viewId, String value) 
	{
		// mFilterDialog is set by handleFilter and not cleared here, so results go to the latest
		// dialog created.
		if(mFilterDialog != null)
		{
			mFilterDialog.applySearchResult(viewId, value);
		}
	}

	/**
	 * Runs each time the view is rebuilt. Because the instance is retained, fields set earlier
	 * such as mOffline, mList and mDbHelper are kept, while the views are looked up later in
	 * loadView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("FIDS", "onCreateView() called");

		mCtx = (AppCompatActivity) getActivity();

		// Retain across orientation changes
		setRetainInstance(true);

		View ret = inflater.inflate(Util.isStreak(mCtx) ? R.layout.fids_streak : R.layout.fids, container, false);
		setHasOptionsMenu(true);

		// Pull to refresh
		mSwipeRefreshLayout = (SwipeRefreshLayout) ret.findViewById(R.id.swipe);
		// Pull-to-refresh is optional in the layout; dismissProgressDialog stops its spinner when
		// the download ends.
		if (mSwipeRefreshLayout != null)
		{
			mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					refreshFIDS();
				}
			});
		}

		// Intent may be null
		Bundle intentExtras = null;

		if (mCtx.getIntent() != null)
		{
			intentExtras = mCtx.getIntent().getExtras();
			// The offline flag is read only the first time. A saved-state value overrides the
			// intent extra because it is read second, and with no intent at all the flag falls
			// back to false below.
			if (mOffline == null)
			{
				if (intentExtras != null)
				{
					mOffline = intentExtras.getBoolean("offline");
				}
				if (savedInstanceState != null)
				{
					mOffline = savedInstanceState.getBoolean("offline");
				}
			}
		}

		if (mOffline == null)
		{
			mOffline = false;
		}
		
		// Codeshare visibility starts from preferences and is overridden by saved state; the
		// airline and airport filters come only from saved state.
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		mShowCodeshares = prefs.mShowCodeshares;

		if (savedInstanceState != null)
		{
			mAirportCode = savedInstanceState.getString("code");
			mAirportFilter = savedInstanceState.getString("airportfilter");
			mAirlineFilter = savedInstanceState.getString("airlinefilter");

			mShowCodeshares = savedInstanceState.getBoolean("showcodeshares");
		}

		// The intent's airport code wins over a saved one because it is read last.
		if (intentExtras != null)
		{
			mAirportCode = intentExtras.getString("code");
		}

		// One database helper serves the fragment's whole life; it is opened here once and closed
		// in onDestroy.
		if (mDbHelper == null)
		{
			mDbHelper = new FlightViewDbHelper(mCtx);
			mDbHelper.open();
		}

		return ret;
	}

	@Override
	public void onDestroy()
	{
		// cleanup detaches the list and button listeners, and destroyTimer stops ticks that would
		// otherwise keep posting to mTimerHandler.
		cleanup();
		destroyTimer();

		if (mDbHelper != null)
		{
			mDbHelper.close();
			mDbHelper = null;
		}

		super.onDestroy();
	}

	/**
	 * Sort preference layout: bit 31 set means descending, and bits 0 to 30 hold the column (0
	 * flight, 1 from/to, 2 scheduled, 3 updated, 4 status). Clicking the current column flips only
	 * the direction bit, so 0x00000002 becomes 0x80000002. Clicking another column keeps the
	 * direction, so 0x80000000 with column 3 becomes 0x80000003.
	 */
	private void updateSort(int column)
	{
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		int ascDesc = prefs.mSortFIDS & 0x80000000;
		int sortColumn = prefs.mSortFIDS & 0x7fffffff;
		if (column == sortColumn)
		{
			if (ascDesc == 0)
			{
				prefs.mSortFIDS |= 0x80000000;
			}
			else
			{
				prefs.mSortFIDS &= 0x7fffffff;
			}
		}
		else
		{
			// Keep the sort order, and put in new sort field
			prefs.mSortFIDS &= 0x80000000;
			// column must stay within 0 to 0x7fffffff, or it would also set the direction bit.
			prefs.mSortFIDS |= column;
		}
		// After the preference is written the board is downloaded again, and SortRunnable applies
		// the new order once the results arrive.
		Util.writePreferences(mCtx, prefs);
		displaySort();
		refreshFIDS();
	}

	/**
	 * Called from onResume. It looks up every view again because the retained instance outlives
	 * its views, wires the header clicks, and either starts the first download or redisplays the
	 * existing rows.
	 */
	private void loadView()
	{
		Util.displayControlMessages(mCtx);

		View fragment = getView();
		if (fragment == null)
			return;

		TextView airportName = (TextView) fragment.findViewById(R.id.airportname);

		// The airport database is opened and closed around this single lookup; an empty or missing
		// name shows the raw airport code instead.
		AirportDbHelper airportDb = new AirportDbHelper(mCtx);
		airportDb.open();
		String name = airportDb.fetchAirportName(mAirportCode);
		airportDb.close();

		if (name != null && !name.equals(""))
		{
			airportName.setText(name);
		}
		else
		{
			airportName.setText(mAirportCode);
		}

		int orientation = Util.getOrientation(mCtx);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// The baggage header exists only in some landscape layouts, hence the null check.
			TextView baggageView = (TextView) fragment.findViewById(R.id.baggage);
			if (baggageView != null)
			{
				// Hide the baggage header on low-res tablets, abbreviate it on
				// narrow screens
				DisplayMetrics metrics = new DisplayMetrics();
				mCtx.getWindowManager().getDefaultDisplay().getMetrics(metrics);

				if (Util.isTablet(mCtx) && Util.isLowRes(mCtx))
				{
					baggageView.setVisibility(View.GONE);
				}
				else
				{
					// The width is in physical pixels, so a screen 800 pixels wide or less gets
					// the short "Bag" label.
					if (metrics.widthPixels <= 800)
					{
						baggageView.setText("Bag");
					}
					baggageView.setVisibility(View.VISIBLE);
				}
			}
		}
		
		mUpdatingText = (TextView) fragment.findViewById(R.id.updating);
		mUpdatingText.setVisibility(View.GONE);

		mFilteredText = (TextView) fragment.findViewById(R.id.filtered);
		mFilteredText.setVisibility(View.GONE);

		mUpdatedLabelText = (TextView) fragment.findViewById(R.id.updatedlabel);
		mUpdatedText = (TextView) fragment.findViewById(R.id.updated);
		mUpdatedText.setText(Util.formatUpdatedBottomTime(new Date(), mCtx));

		mNoFlightsText = (TextView) fragment.findViewById(R.id.nofids);
		mListView = (ListView) fragment.findViewById(R.id.list);

		// The numbers passed to updateSort are the column values stored in the sort preference and
		// decoded by displaySort and FIDSComparator; all three must stay in step.
		mFlightSort = (TextView) fragment.findViewById(R.id.flightsort);
		mFlightSort.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateSort(0);
			}
		});

		mFromToSort = (TextView) fragment.findViewById(R.id.fromtosort);
		mFromToSort.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateSort(1);
			}
		});

		mSchedSort = (TextView) fragment.findViewById(R.id.schedsort);
		mSchedSort.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateSort(2);
			}
		});

		mUpdateSort = (TextView) fragment.findViewById(R.id.updatesort);
		mUpdateSort.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateSort(3);
			}
		});

		mStatusSort = (TextView) fragment.findViewById(R.id.statussort);
		mStatusSort.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateSort(4);
			}
		});

		TextView fromToView = (TextView) fragment.findViewById(R.id.fromtosort);
		if (mDirection == FIDS.FIDS_ARRIVALS)
		{
			fromToView.setText(R.string.from_);
		}
		else
		{
			fromToView.setText(R.string.to_);
		}

		// mList is null only before any results have arrived. Otherwise the existing rows are
		// redisplayed, unless SortRunnable is still running, in which case it posts to
		// mDisplayHandler itself.
		if (mList == null)
		{
			refreshFIDS();
		}
		else
		{
			if (!mSortRunnable.isRunning())
			{
				mDisplayHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Starts a download only when none is in progress, so repeated swipes or menu taps while
	 * loading add nothing. The screen is kept on until mHandler receives the results.
	 */
	private void refreshFIDS()
	{
		// We could be getting a duplicate request for a refresh
		if (mQuery == null || !mQuery.isRunning())
		{
			mUpdatingText.getRootView().setKeepScreenOn(true);
			mUpdatingText.setVisibility(View.VISIBLE);
			mUpdatedLabelText.setVisibility(View.GONE);
			mUpdatedText.setVisibility(View.GONE);

			// Display progress dialog on main thread
			initProgressDialog("Downloading flight data...");

			StringBuilder urlString = new StringBuilder();

			// The URL is the fidsxml_url resource with "DEVICE" replaced by the device string,
			// followed by the app version and then the airport and direction parameters. For
			// departures from ABC it ends in "&apt=ABC&dir=Departures".
			String fidsUrl = getString(R.string.fidsxml_url);

			String deviceString = Util.getDeviceString();
			fidsUrl = fidsUrl.replace("DEVICE", deviceString);

			urlString.append(fidsUrl).append(Util.getAppVersion(mCtx));
			urlString.append("&apt=").append(mAirportCode);
			urlString.append("&dir=");
			if (mDirection == FIDS_ARRIVALS)
			{
				urlString.append("Arrivals");
			}
			else
			{
				urlString.append("Departures");
			}

			Log.i("FIDS", urlString.toString());

			mStart = new Date();

			// FlightQuery is given mHandler, through which the results and progress messages come
			// back.
			mQuery = new FlightQuery(mCtx, urlString.toString(), mHandler, new FlightQueryInfo(true));
		}
	}

	/**
	 * Turns mFlightResults into row maps of strings, in result order. With no results or zero
	 * flights, mList becomes an empty list rather than null, so later steps and loadView treat it
	 * as loaded.
	 */
	private void populateFIDSList()
	{
		if (mFlightResults != null && mFlightResults.getNumFlights() > 0)
		{
			AirportDbHelper adbh = new AirportDbHelper(mCtx);
			adbh.open();

			boolean isTablet = Util.isTablet(mCtx);
			// City names keyed by airport code, fetched once per rebuild rather than once per row.
			HashMap<String, String> airportCities = adbh.fetchAirportCities(isTablet);

			adbh.close();

			mList = new ArrayList<HashMap<String, String>>();
			for (int n = 0; n < mFlightResults.getNumFlights(); ++n)
			{
				Flight f = mFlightResults.getFlight(n);

				// With codeshares hidden, only flights whose codeshare airline is null or empty
				// get a row.
				if (mShowCodeshares || f.getCodeShareAirline() == null || f.getCodeShareAirline().equals(""))
				{
					HashMap<String, String> map = new HashMap<String, String>();
					// Index into mFlightResults, kept so that after filtering and sorting a row
					// can still find its Flight in viewSingleResult.
					map.put("position", Integer.toString(n));

					Integer logo = null;

					String airlineCode = f.getAirlineCode();
					if (airlineCode != null)
					{
						logo = airlineIcons.get(airlineCode.toLowerCase());
					}
					if (logo == null)
					{
						logo = R.drawable.airline_none;
					}
					// Stored as the decimal text of the drawable id because all row values are
					// strings; the ViewBinder parses it back.
					map.put("airlinelogo", logo.toString());
					map.put("flight", f.getAirlineCode() + f.getFlightNumber());
					// Add as separate key, for purposes of filtering
					map.put("airline", f.getAirlineCode());

					map.put("status", f.getFlightStatus());

					// Baggage always comes from the arrival side. The bare value feeds the
					// landscape column and the labelled one the portrait and wide-tablet layouts.
					String baggage = f.getArrival().getBaggage();
					map.put("baggage", baggage);

					if (baggage != null && !baggage.equals(""))
					{
						baggage = "Baggage: " + baggage; 
					}
					map.put("baggage_and_header", baggage);
					
					String otherAirport;
					String tg;
					String sched;
					String updated;
					// Arrivals show where a flight comes from with its arrival gate and times;
					// departures show where it goes with its departure gate and times.
					if (mDirection == FIDS_ARRIVALS)
					{
						otherAirport = f.getDeparture().getAirportCode();
						tg = f.getArrival().getTerminalGate();
						sched = f.getSchedArrive();
						updated = f.getArriveCompare();
					}
					else
					{
						otherAirport = f.getArrival().getAirportCode();
						tg = f.getDeparture().getTerminalGate();
						sched = f.getSchedDepart();
						updated = f.getDepartCompare();
					}

					// "fromtocode" keeps the raw code for airport filtering, while "fromto" shows,
					// and sorts by, the city name when one is known and otherwise the code.
					if (otherAirport != null)
					{
						map.put("fromtocode", otherAirport);
						String city = airportCities.get(otherAirport);
						if (city != null && !city.equals(""))
						{
							otherAirport = city;
						}

						map.put("fromto", otherAirport);
					}

					map.put("termgate", tg);

					// The "Term-Gate: " label is added only when there is a gate, so an empty
					// value stays empty.
					if (tg != null && !tg.equals(""))
					{
						map.put("termgate_and_header", "Term-Gate: " + tg);
					}
					else 
					{
						map.put("termgate_and_header", tg);
					}
					
					String[] sArray = null;
					if (sched != null)
					{
						// The first comma-separated part of the schedule string is the time shown
						// in the column; the full string is parsed below for sorting.
						sArray = sched.split(",");
						if (sArray != null && sArray.length > 0)
						{
							map.put("sched",Util.timeStringLocale(sArray[0], mCtx));
						}

						// Carry along date for sorting purposes
						try
						{
							// If parsing fails the row gets no "schedcompare". FIDSComparator then
							// compares it as an empty string, which sorts first in ascending
							// order.
							Date tmpDate = Flight.SCHEDFORMAT.parse(sched);
							Date now = new Date();
							
							// A January 1 flight seen on December 31 belongs to next year
							if(tmpDate.getMonth() == 0 && tmpDate.getDate() == 1 && 
									now.getMonth() == 11 && now.getDate() == 31)
							{
								// getMonth is 0-based and getYear counts from 1900, matching
								// setYear, so month 0 day 1 is 1 January and month 11 day 31 is 31
								// December. Every other row is forced into the current year.
								tmpDate.setYear(now.getYear() + 1);
								
							} else {
								tmpDate.setYear(now.getYear());
							}
							// The normalized date is written in DATECOMPAREFORMAT, the same format
							// FIDSComparator parses for columns 2 and 3.
							map.put("schedcompare", Flight.DATECOMPAREFORMAT.format(tmpDate));
						} 
						catch (ParseException e)
						{
							e.printStackTrace();
						}
					}

					// "updatecompare" holds the raw value for sorting, and "update" the
					// locale-formatted time for display.
					if (updated != null)
					{
						map.put("updatecompare", updated);
						String updateTime = Util.DateTimeConvert_DateTimeCompare_to_TimeDisplay(updated);
						map.put("update", Util.timeStringLocale(updateTime, mCtx));
					}

					mList.add(map);
				}
			}
		}
		else
		{
			mList = new ArrayList<HashMap<String, String>>();
		}
	}

	/**
	 * Shows a cancelable, indeterminate dialog with an empty title unless the activity is
	 * finishing. Cancelling it restores the updated footer with the current time and stops a
	 * running download.
	 */
	private void initProgressDialog(String message)
	{
		if (!mCtx.isFinishing())
		{
			mProgress = ProgressDialog.show(mCtx, "", message, true, true, new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface di)
				{
					if (mProgress != null && mProgress.isShowing())
					{
						try
						{
							mProgress.dismiss();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						mProgress = null;
					}

					mUpdatingText.setVisibility(View.GONE);
					mUpdatedLabelText.setVisibility(View.VISIBLE);
					mUpdatedText.setVisibility(View.VISIBLE);
					mUpdatedText.setText(Util.formatUpdatedBottomTime(new Date(), mCtx));

					if (mQuery != null && mQuery.isRunning())
					{
						mQuery.stop();
					}
				}
			});
		}
	}

	/**
	 * Leaves the dialog alone when none is showing, but always stops the pull-to-refresh spinner.
	 * A failed dismiss is logged and mProgress is still cleared.
	 */
	private void dismissProgressDialog()
	{
		if (mProgress != null && mProgress.isShowing())
		{
			try
			{
				mProgress.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			mProgress = null;
		}

		if (mSwipeRefreshLayout != null)
		{
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Returns a new list of the rows that match both filters and leaves the input list unchanged.
	 * An empty or null filter matches every row, and matching is exact and case-sensitive. With
	 * airport "ABC" and airline "", only rows whose "fromtocode" is "ABC" remain.
	 */
	ArrayList<HashMap<String, String>> filterFIDS(ArrayList<HashMap<String, String>> list, String airportFilter, String airlineFilter)
	{
		ArrayList<HashMap<String, String>> filteredList = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> item : list)
		{
			boolean include = true;
			if (airportFilter != null && !airportFilter.equals("") && !airportFilter.equals(item.get("fromtocode")))
			{
				include = false;
			}

			if (airlineFilter != null && !airlineFilter.equals("") && !airlineFilter.equals(item.get("airline")))
			{
				include = false;
			}

			if (include == true)
			{
				filteredList.add(item);
			}
		}

		return filteredList;
	}

	/**
	 * Resets every header to its plain label, then gives the one named by the sort preference its
	 * up or down form; a clear top bit means ascending and picks the "up" string.
	 */
	protected void displaySort()
	{
		Util.FVPreferences prefs = Util.readPreferences(mCtx);

		mFlightSort.setText(R.string.flight);
		if (mDirection == FIDS.FIDS_ARRIVALS)
		{
			mFromToSort.setText(R.string.from_);
		}
		else
		{
			mFromToSort.setText(R.string.to_);
		}
		
		int orientation = Util.getOrientation(mCtx);
		boolean isTablet = Util.isTablet(mCtx);
		// Tablets in landscape get the longer "scheduled" wording, with matching up and down forms
		// below.
		boolean isLong = isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE;

		if (isLong)
		{
			mSchedSort.setText(R.string.scheduled);
		}
		else
		{
			mSchedSort.setText(R.string.sched);
		}
		mUpdateSort.setText(R.string.update);

		// The status header can be absent from the layout, so it is checked here and in case 4.
		if (mStatusSort != null)
		{
			mStatusSort.setText(R.string.status);
		}

		// Example: preference 0x80000001 gives ascDesc 0x80000000 and column 1, so the From/To
		// header shows its down form.
		int ascDesc = prefs.mSortFIDS & 0x80000000;
		int sortColumn = prefs.mSortFIDS & 0x7fffffff;
		
		switch(sortColumn)
		{
		case 0:
			if (ascDesc == 0)
			{
				mFlightSort.setText(R.string.flightup);
			}
			else
			{
				mFlightSort.setText(R.string.flightdown);
			}
			break;
			
		case 1:
			if (ascDesc == 0)
			{
				if (mDirection == FIDS.FIDS_ARRIVALS)
				{
					mFromToSort.setText(R.string.from_up);
				}
				else
				{
					mFromToSort.setText(R.string.to_up);
				}
			}
			else
			{
				if (mDirection == FIDS.FIDS_ARRIVALS)
				{
					mFromToSort.setText(R.string.from_down);
				}
				else
				{
					mFromToSort.setText(R.string.to_down);
				}
			}
			break;
			
		case 2:
			if (ascDesc == 0)
			{
				if (isLong)
				{
					mSchedSort.setText(R.string.scheduledup);
				}
				else
				{
					mSchedSort.setText(R.string.schedup);
				}
			}
			else
			{
				if (isLong)
				{
					mSchedSort.setText(R.string.scheduleddown);
				}
				else
				{
					mSchedSort.setText(R.string.scheddown);
				}

			}			
			break;

		case 3:
			if (ascDesc == 0)
			{
				mUpdateSort.setText(R.string.updateup);
			}
			else
			{
				mUpdateSort.setText(R.string.updatedown);
			}
			break;

		case 4:
			if (mStatusSort != null)
			{
				if (ascDesc == 0)
				{
					mStatusSort.setText(R.string.statusup);
				}
				else
				{
					mStatusSort.setText(R.string.statusdown);
				}
			}
			break;
			
		}
	}

	/**
	 * Sorts the list in place with the current preference and returns the same list. The
	 * preference is read again here, so a choice saved elsewhere since the last sort takes effect.
	 */
	ArrayList<HashMap<String, String>> sortFIDS(ArrayList<HashMap<String, String>> list)
	{
		Util.FVPreferences prefs = Util.readPreferences(mCtx);

		Collections.sort(list, new FIDSComparator(prefs.mSortFIDS));
		
		return list;
	}

	/**
	 * resultId is a position in the displayed mList. It is translated through that row's
	 * "position" into mFlightResults, and an out-of-range position or missing results open
	 * nothing.
	 */
	void viewSingleResult(int resultId)
	{
		Intent i = new Intent(mCtx, SingleFlight.class);
		i.putExtra("offline", mOffline);
		i.putExtra("requery", true);
		i.putExtra("calling_page", SingleFlight.PAGE_FIDS);

		if (mList != null && mList.size() > resultId)
		{
			int fidsIndex = Integer.parseInt(mList.get(resultId).get("position"));
			if (mFlightResults != null)
			{
				Flight flight = mFlightResults.getFlight(fidsIndex);

				UtilFlight uf = new UtilFlight(mCtx, flight);

				startActivityForResult(uf.populateIntent(i), ACTIVITY_DEFAULT);
			}
		}

	}

	@Override
	public void onPause()
	{
		// Dismiss the ProgressDialog so its window isn't leaked when the
		// activity is paused, e.g. on orientation change.
		if (mProgress != null && mProgress.isShowing())
		{
			try
			{
				mProgress.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Clearing mProgress makes later dismiss calls see no dialog.
			mProgress = null;
		}

		super.onPause();
	}

	/**
	 * The keys written here are the ones onCreateView reads back. Null values are left out, so
	 * those reads then get null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (mOffline != null)
		{
			outState.putBoolean("offline", mOffline);
		}
		if (mAirportCode != null)
		{
			outState.putString("code", mAirportCode);
		}
		// Use saved filters rather than prefs
		if (mAirportFilter != null)
		{
			outState.putString("airportfilter", mAirportFilter);
		}
		if (mAirlineFilter != null)
		{
			outState.putString("airlinefilter", mAirlineFilter);
		}

		outState.putBoolean("showcodeshares", mShowCodeshares);
	}

	/**
	 * Starts at most one timer, which first ticks after 2000 ms and then every 3000 ms. Each tick
	 * runs on the timer's own thread, so it only posts to mTimerHandler, which changes the views
	 * on the main thread.
	 */
	private void createTimer()
	{
		if (mTimer == null)
		{
			mTimer = new Timer();
			Log.i(getClass().getName(), "setting timer");
			mTimer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					Log.i(getClass().getName(), "refreshing via timer");
					mTimerHandler.sendEmptyMessage(0);
				}
			}, 2000, 3000);

		}
	}

	/**
	 * Cancels and drops the timer so createTimer can start a new one; it runs when filters are
	 * cleared and in onDestroy.
	 */
	private void destroyTimer()
	{
		if (mTimer != null)
		{
			Log.i(getClass().getName(), "stopping timer");
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}

	}

	/**
	 * True when an airline or airport filter is non-empty or codeshares are hidden. Hidden
	 * codeshares count as filtering although filterFIDS doesn't check them, because
	 * populateFIDSList already drops those rows.
	 */
	protected boolean isFiltered()
	{
		return (mAirlineFilter != null && !mAirlineFilter.equals("")) || (mAirportFilter != null && !mAirportFilter.equals(""))
				|| !mShowCodeshares;
	}

	/**
	 * Detaches click listeners and the list adapter from the fragment's views, and returns at once
	 * when the fragment has no view.
	 */
	protected void cleanup()
	{
		View fragment = getView();
		if (fragment == null)
			return;

		View menuButton = fragment.findViewById(R.id.menu);
		if (menuButton != null)
		{
			menuButton.setOnClickListener(null);
		}

		View refreshButton = fragment.findViewById(R.id.refresh);
		if (refreshButton != null)
		{
			refreshButton.setOnClickListener(null);
		}

		View sortButton = (ImageView) fragment.findViewById(R.id.sort);
		if (sortButton != null)
		{
			sortButton.setOnClickListener(null);
		}

		View filterButton = (ImageView) fragment.findViewById(R.id.filter);
		if (filterButton != null)
		{
			filterButton.setOnClickListener(null);
		}

		ListView listView = (ListView) fragment.findViewById(R.id.list);
		if (listView != null)
		{
			listView.setAdapter(null);
			listView.setOnItemClickListener(null);
		}
	}

	/**
	 * The last filter dialog opened by handleFilter, kept so applySearchResult can forward results
	 * to it.
	 */
	FIDSFilterDialogFragment mFilterDialog = null;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Before Honeycomb the items go into a hand-built submenu with the overflow icon; later
		// versions inflate the filter and refresh menus.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			// Rebuild menu using SubMenu wrapper
			mMenu = menu;
			
			mSubMenu = mMenu.addSubMenu("");
			mSubMenu.add(0, R.id.menu_filter, 100, "Filter");
			mSubMenu.add(0, R.id.menu_refresh, 102, "Refresh").setShowAsAction(0);

			// Show the submenu as an overflow icon
			MenuItem item = mSubMenu.getItem();
			item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			super.onCreateOptionsMenu(menu, inflater);
		}
		else
		{
			inflater.inflate(R.menu.filter, menu);
			inflater.inflate(R.menu.refresh, menu);
			
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	/**
	 * Unhandled ids are passed to the superclass; handled ones return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		switch (item.getItemId())
		{
		case R.id.menu_sort:
			handleSort();
			break;

		case R.id.menu_filter:
			handleFilter();
			break;

		case R.id.menu_refresh:
			handleRefresh();
			break;

		default:
			handled=false;
			break;
		}
		
		return !handled ? super.onOptionsItemSelected(item) : handled;
	}

	/**
	 * The dialog gets the current filters and reports back through onFilterDialogPositiveClick.
	 */
	protected void handleFilter()
	{
		mFilterDialog = new FIDSFilterDialogFragment();
		mFilterDialog.setArguments(FIDS.this, mAirportFilter, mAirlineFilter, mShowCodeshares);
		mFilterDialog.show(getFragmentManager(), "fids_filter");
	}

	/**
	 * The sort dialog reports back through onSortDialogPositiveClick.
	 */
	protected void handleSort()
	{
		FIDSSortDialogFragment sortDialog = new FIDSSortDialogFragment();
		sortDialog.setArguments(mDirection, FIDS.this);
		sortDialog.show(getFragmentManager(), "fids_sort");
	}

	/**
	 * Shows the updating text, then calls refreshFIDS, which does nothing if a download is already
	 * running.
	 */
	protected void handleRefresh()
	{
		mUpdatingText.setVisibility(View.VISIBLE);
		mUpdatedLabelText.setVisibility(View.GONE);
		mUpdatedText.setVisibility(View.GONE);

		refreshFIDS();
	}

	/**
	 * loadView runs on every resume, so returning to the screen rebinds the views and, once mList
	 * exists, redisplays without downloading again.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		loadView();
	}

	/**
	 * Compares FIDS rows on the column and order packed into the sort preference.
	 */
	private class FIDSComparator implements Comparator<HashMap<String, String>>
	{
		/**
		 * mKey is the row-map key read for the column, and mSortOrder is 0 for ascending or
		 * Integer.MIN_VALUE for descending.
		 */
		private String mKey;
		private int mSortColumn;
		private int mSort;
		private int mSortOrder;

		/**
		 * Decodes the packed preference. Columns 2 and 3 read "schedcompare" and "updatecompare"
		 * rather than the displayed times, so they can be compared as dates.
		 */
		public FIDSComparator(int sort)
		{
			mSort = sort;

			int column = (mSort & 0x7fffffff);
			switch (column)
			{
			case 0:
				mKey = "flight";
				mSortColumn = 0;
				break;

			case 1:
				mKey = "fromto";
				mSortColumn = 1;
				break;

			case 2:
				mKey = "schedcompare";
				mSortColumn = 2;
				break;

			case 3:
				mKey = "updatecompare";
				mSortColumn = 3;
				break;

			case 4:
				mKey = "status";
				mSortColumn = 4;
				break;
			}

			int ascDesc = (mSort & 0x80000000);
			// As an int, 0x80000000 is Integer.MIN_VALUE, so the masked top bit matches that case
			// directly and mSortOrder mirrors the bit.
			switch (ascDesc)
			{
			case 0:
				mSortOrder = 0;
				break;

			case 0x80000000:
				mSortOrder = Integer.MIN_VALUE;
				break;
			}
		}

		public int compare(HashMap<String, String> a, HashMap<String, String> b)
		{
			// -2 marks "no result yet". The date branch only ever yields -1, 0 or 1, so a -2 left
			// afterwards sends the pair to the text comparison below.
			int result = -2;
			String aStr = "";
			String bStr = "";

			try
			{
				// A missing key throws on the null value; the exception is logged and the value
				// compares as the empty string.
				aStr = a.get(mKey).toLowerCase();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				bStr = b.get(mKey).toLowerCase();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// For date columns both values are parsed in DATECOMPAREFORMAT. If either fails, the
			// ParseException is swallowed, result stays -2 and the lower-cased strings are
			// compared instead. A row without "schedcompare" has aStr "", which fails to parse and
			// so sorts first in ascending order.
			if (mSortColumn == 2 || mSortColumn == 3)
			{
				try
				{
					Date aDate = null;
					Date bDate = null;
					if (aStr != null)
					{
						aDate = Flight.DATECOMPAREFORMAT.parse(aStr);
					}

					if (bStr != null)
					{
						bDate = Flight.DATECOMPAREFORMAT.parse(bStr);
					}

					if (aDate == null && bDate == null)
					{
						result = 0;
					}
					else if (aDate == null)
					{
						result = -1;
					}
					else if (bDate == null)
					{
						result = 1;
					}
					else
					{
						result = aDate.compareTo(bDate);

						// Descending simply negates the date result.
						if (mSortOrder == Integer.MIN_VALUE)
						{
							result *= -1;
						}
					}

					Log.i("COMPARE_DEBUG", "aStr=" + aStr + ",bStr=" + bStr + ", result=" + result);
				}
				catch (ParseException e)
				{
				}
			}

			// Fall back to comparing the text
			if (result < -1)
			{
				// Ascending compares a to b and descending compares b to a, both on lower-cased
				// text, so "ab12" and "AB12" are equal.
				if (mSortOrder == 0)
				{
					result = aStr.compareTo(bStr);
					Log.i("COMPARE_DEBUG", "ASC, aStr=" + aStr + ",bStr=" + bStr + ", result=" + result);
				}
				else if (mSortOrder == Integer.MIN_VALUE)
				{
					result = bStr.compareTo(aStr);
					Log.i("COMPARE_DEBUG", "DESC, bStr=" + bStr + ",aStr=" + aStr + ", result=" + result);
				}
			}

			return result;
		}
	}

	/**
	 * Filters and sorts mList off the main thread, then posts to mDisplayHandler. Each start uses
	 * a new Thread around this one instance.
	 */
	protected class SortRunnable implements Runnable
	{
		protected boolean mRunning = false;

		public boolean isRunning()
		{
			return mRunning;
		}

		public void run()
		{
			// mRunning is true while the work runs, so loadView leaves the display to this thread.
			mRunning = true;

			// An empty list skips both steps but still posts the display, which then shows the
			// no-flights text.
			if (mList.size() > 0)
			{
				// Filtering runs over whatever mList holds at the time; only populateFIDSList
				// supplies a fresh unfiltered list.
				mList = filterFIDS(mList, mAirportFilter, mAirlineFilter);

				if (mList.size() != 0)
				{
					mList = sortFIDS(mList);
				}
			}

			mRunning = false;

			mDisplayHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Re-sorts the rows already in mList with the current sort preference; nothing is downloaded.
	 */
	@Override
	public void onSortDialogPositiveClick(DialogFragment dialog)
	{
		initProgressDialog("Sorting flights...");

		(new Thread(mSortRunnable)).start();
	}

	/**
	 * Stores the new filters and writes the codeshare choice to preferences. If filtering was or
	 * now is active, mList is rebuilt from the full results, since earlier runs removed rows from
	 * it, and SortRunnable filters and sorts it again. Going from unfiltered to unfiltered does
	 * nothing.
	 */
	@Override
	public void onFilterDialogPositiveClick(DialogFragment dialog, String airportFilter, String airlineFilter, boolean showCodeshares)
	{
		boolean oldFiltered = isFiltered();
		mAirportFilter = airportFilter;
		mAirlineFilter = airlineFilter;
		mShowCodeshares = showCodeshares;

		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		prefs.mShowCodeshares = mShowCodeshares;
		Util.writePreferences(mCtx, prefs);

		boolean newFiltered = isFiltered();

		if (oldFiltered || newFiltered)
		{
			if (newFiltered)
			{
				initProgressDialog("Filtering flights...");
				populateFIDSList();
			}
			else
			{
				initProgressDialog("Clearing filter...");
				populateFIDSList();
			}

			(new Thread(mSortRunnable)).start();
		}
	}

	/**
	 * One screen name per direction; any other direction value returns null.
	 */
	@Override
	public String getAnalyticsScreenName()
	{
		switch (mDirection)
		{
		case FIDS_ARRIVALS:
			return getString(R.string.screen_airport_arrival);

		case FIDS_DEPARTURES:
			return getString(R.string.screen_airport_departure);
		}
		return null;
	}

	/**
	 * The airport code is recorded as the departure airport for departures and as the arrival
	 * airport for arrivals; other values leave both unset.
	 */
	@Override
	public HitInfo getAnalyticsHitInfo()
	{
		HitInfo hitInfo = new HitInfo();
		switch (mDirection)
		{
		case FIDS_DEPARTURES:
			hitInfo.setDepartureAirportCode(mAirportCode);
			break;
		case FIDS_ARRIVALS:
			hitInfo.setArrivalAirportCode(mAirportCode);
			break;
		}
		return hitInfo;
	}
}
