package com.belnovia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;

/**
 * Metric/imperial picker. Save writes the choice to preferences, then notifies the listener.
 */
public class UnitsDialogFragment extends BaseDialogFragment {
	private RadioButton mUnitsMetric = null; 				//the radio button for metric
	private RadioButton mUnitsImperial = null; 				//the radio button for imperial
	
	protected Activity mCtx = null;
	public interface UnitsDialogListener {
        public void onUnitsDialogPositiveClick(DialogFragment dialog);
    }

	protected UnitsDialogListener mListener = null;
	
	/**
	 * Must be set before the user can press Save, which calls the listener with no null check.
	 */
	public void setListener(UnitsDialogListener listener) {
		mListener = listener;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mCtx = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        // Get the layout inflater
        LayoutInflater inflater = mCtx.getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_units, null);
        if(view != null) {
            loadView(view);
            builder.setView(view);
            // Add action buttons
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Send the positive button event back to the listener
                	setUnits(view);
                	mListener.onUnitsDialogPositiveClick(UnitsDialogFragment.this);
                	dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        return builder.create();
    }
    
    //load the UI components
    protected void loadView(View view) {
    	
        //find the radio buttons
        mUnitsMetric = (RadioButton) view.findViewById(R.id.radio_unitsmetric);
        mUnitsImperial = (RadioButton) view.findViewById(R.id.radio_unitsimperial);
        
        setCurrentUnits(view);
    }
    
    //sets the prior saved units (from preferences)
    protected void setCurrentUnits(View view) {
    	//get the units
        Util.FVPreferences prefs = Util.readPreferences(mCtx);
		// true means imperial, false means metric.
		boolean imperial = prefs.mUnits;
		// Both buttons are cleared first so exactly one ends up checked.
		mUnitsMetric.setChecked(false);
		mUnitsImperial.setChecked(false);
		if(imperial) {
			mUnitsImperial.setChecked(true);
		} else {
			mUnitsMetric.setChecked(true);
		}
    }
    
    //save the user selection of units
    protected void setUnits(View view) {
        // Read-modify-write: only mUnits changes, and the other stored preferences are written
        // back unchanged.
        Util.FVPreferences prefs = Util.readPreferences(mCtx);
		prefs.mUnits = mUnitsImperial.isChecked();
        Util.writePreferences(mCtx, prefs);
    }
}
