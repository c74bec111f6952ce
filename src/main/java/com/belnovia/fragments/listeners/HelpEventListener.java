package com.belnovia.fragments.listeners;

/**
 * Implemented by the activity that hosts the help list fragments; told which help item was picked.
 */
public interface HelpEventListener {
	void onHelpItemSelected(int pageId, String answer, int position);
}
