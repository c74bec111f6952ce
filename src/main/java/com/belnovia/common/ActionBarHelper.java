package com.belnovia.common;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;

public class ActionBarHelper {

	public static void showActionBarTitle(Fragment fragment, boolean show) {
	}
	
	/**
	 * Handles only the Up (home) item and returns true for it; any other item returns false so the
	 * caller can go on handling it.
	 */
	public static boolean onOptionsItemSelected(Activity activity, MenuItem item, Class<?> upTarget) {
        boolean handled = false;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // This is called when the Home (Up) button is pressed
	        // in the Action Bar.
	        Intent parentActivityIntent = new Intent(activity, upTarget);
	        // True when this activity was started in another app's task, so there is no back stack
	        // of this app to return to.
	        if (NavUtils.shouldUpRecreateTask(activity, parentActivityIntent)) {
	            // This activity is NOT part of this app's task, so create a new
	            // task
	            // when navigating up, with a synthesized back stack.
	            TaskStackBuilder
	                    .create(activity)
	                    // Add all of this activity's parents to the back stack
	                    .addNextIntent(parentActivityIntent)
	                    // Navigate up to the closest parent
	                    .startActivities();
	            // Closes this activity so it does not stay behind the rebuilt parent task.
	            activity.finish();
	        } else {
	            // This activity is part of this app's task, so simply
	            // navigate up to the logical parent activity.
	            parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            // CLEAR_TOP brings an existing parent instance forward and drops everything above
	            // it, rather than stacking a new parent copy.
	            NavUtils.navigateUpTo(activity, parentActivityIntent);
	        }
	        handled = true;
	        break;
	    }

	    return handled;
	}	
}
