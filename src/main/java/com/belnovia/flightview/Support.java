/*
 * Builds a two-tab support screen: selecting a tab swaps that tab's fragment into the root
 * container. The starting tab comes from the saved state if there is one, else the notification
 * tab when the intent carries AlertsError "true", else the info tab. A later intent with that
 * extra switches to the notification tab, and the selected position is saved for the next
 * onCreate.
 */
package com.belnovia.flightview;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.fragments.SupportInfo;
import com.belnovia.fragments.SupportNotification;
import com.google.android.material.tabs.TabLayout;

/**
 * Support screen with two tabs: device and data versions (SupportInfo) and push notification
 * diagnostics (SupportNotification). The alerts-error notification opens it with extra
 * AlertsError "true", which starts on the notification tab.
 */
public class Support extends BaseAppCompatActivity {
	public static final int TAB_INFO = 0;
	public static final int TAB_NOTIFICATIONS = 1;

	/**
	 * Indexed by tab position, so the order must match TAB_INFO and TAB_NOTIFICATIONS.
	 */
	private static final String[] TAGS = { "support_info", "support_notification" };

	private TabLayout mTabLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.support_tabs);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			setupToolbar(actionBar, "Support", true, true);
		}

		mTabLayout = (TabLayout) findViewById(R.id.tabs);
		// Tabs are added unselected, so none is selected before the listener exists; the select()
		// at the end of onCreate then reaches onTabSelected and shows the first page.
		mTabLayout.addTab(mTabLayout.newTab().setText("Info"), false);
		mTabLayout.addTab(mTabLayout.newTab().setText("Notifications"), false);
		mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				showPage(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		// A restored state wins over the extra, so rotating after arriving from an alert keeps the
		// tab the user last chose.
		int tab = TAB_INFO;
		if (savedInstanceState != null) {
			tab = savedInstanceState.getInt("tab", TAB_INFO);
		} else if ("true".equals(getIntent().getStringExtra("AlertsError"))) {
			tab = TAB_NOTIFICATIONS;
		}
		mTabLayout.getTabAt(tab).select();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if ("true".equals(intent.getStringExtra("AlertsError"))) {
			// If that tab is already selected, onTabReselected runs and does nothing, so the
			// current page stays.
			mTabLayout.getTabAt(TAB_NOTIFICATIONS).select();
		}
	}

	/**
	 * Shows the fragment of the tab, reusing one the fragment manager already holds.
	 */
	protected void showPage(int position) {
		// Fragments restored after recreation keep their tags, so the existing instance is reused
		// rather than a second one being built.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAGS[position]);
		if (fragment == null) {
			fragment = (position == TAB_INFO) ? new SupportInfo() : new SupportNotification();
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.root, fragment, TAGS[position])
				.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under "tab" in onCreate.
		outState.putInt("tab", mTabLayout.getSelectedTabPosition());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the helper does not handle fall through to the default handling.
		boolean retval = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if (!retval)
			return super.onOptionsItemSelected(item);
		return retval;
	}
}
