/*
 * Base dialog fragment whose instances are retained across configuration changes.
 */
package com.belnovia.dialog;

import androidx.fragment.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment { 
	
	public BaseDialogFragment() {
		setRetainInstance(true);
	}

}
