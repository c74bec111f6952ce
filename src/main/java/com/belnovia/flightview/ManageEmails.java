/*
 * Lets the user pick a primary email from the stored alternates plus the current primary, and
 * delete alternates from a list. Preferences supply the addresses, and loadView rebuilds the whole
 * screen from them, both on resume and after each server reply. Changing the primary and deleting
 * an email each use their own progress dialog, UserDbApi request and Handler. The dialog's cancel
 * listener stops that request, and the handler closes the dialog, reads the JSON "Success" flag
 * and shows the outcome. mLoading keeps the spinner's own initial selection from sending a change
 * request.
 */
package com.belnovia.flightview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.userdb.UserDbApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageEmails extends BaseAppCompatActivity {

    private Context mCtx = null;

    // API handlers
    private ProgressDialog mProgress = null;
    /**
     * Request for changing the primary email; paired with mProgress and stopped when that dialog
     * is cancelled.
     */
    private UserDbApi mChangePrimaryApi = null;

    private ProgressDialog mProgressDelete = null;
    /**
     * Request for deleting an email; paired with mProgressDelete and stopped when that dialog is
     * cancelled.
     */
    private UserDbApi mDeleteEmailApi = null;

    /**
     * Holds the sorted alternates plus the primary. onItemSelected maps a position to an address
     * through it, and the touch listener reads its count.
     */
    ArrayAdapter<String> mSpinnerAdapter = null;
    EmailListAdapter mListAdapter = null;

    /**
     * Set around the selection made by loadView so the item-selected listener sends no request for
     * it.
     */
    private boolean mLoading = false;

    /*================================================
        onCreate
    ================================================*/
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCtx = this;
    }

    /*================================================
        onResume
    ================================================*/
    @Override
    protected void onResume() {
        // finish() only schedules closing, so this method still goes on to loadView and
        // super.onResume.
        Util.FVPreferences appPrefs = Util.readPreferences(mCtx);
        if (appPrefs.mEmail.equals(""))
            finish();           // exit activity

        loadView();

        super.onResume();
    }

    /*================================================
        loadView
    ================================================*/
    private void loadView() {
        // Called from onResume and from both handlers, so every reply redraws the spinner and list
        // from the current preferences.
        setContentView(R.layout.manageemails);
        
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            setupToolbar(actionbar, getString(R.string.manageemails), true, true);
        }

        // Spinner
        Spinner spinner = (Spinner) findViewById(R.id.primaryspinner);

        Util.FVPreferences appPrefs = Util.readPreferences(mCtx);

        // Get and sort alternate emails
        String[] emails = (appPrefs.mAlternateEmails).split(", ");
        List<String> content = new ArrayList<>();
        List<String> spinnerContent = new ArrayList<>();
        for (int ii=0; ii < emails.length; ii++) {
            if (!emails[ii].equals(""))
                content.add(emails[ii]);
        }
        // The spinner copy is taken before the list is sorted; the primary is then added only to
        // the spinner.
        spinnerContent.addAll(content);

        Collections.sort(content);

        // Add primary email and sort both emails
        spinnerContent.add(appPrefs.mEmail);
        Collections.sort(spinnerContent);

        mSpinnerAdapter = new ArrayAdapter<>(mCtx,
                R.layout.simple_spinner_item, spinnerContent);
        mSpinnerAdapter.setDropDownViewResource(R.layout.spinnerblack);
        spinner.setAdapter(mSpinnerAdapter);

        // Selects the stored primary. If it is not found, the spinner stays on its default entry.
        for (int xx=0; xx < spinnerContent.size(); xx++) {
            if (spinnerContent.get(xx).equals(appPrefs.mEmail)) {
                mLoading = true;
                spinner.setSelection(xx);
                mLoading = false;
                break;
            }
        }


        // Mark onItemSelected for spinner
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {

                if (mLoading)
                    return;

                // Create bundle object and add params
                Bundle bundle = new Bundle();
                try {
                    // A request is sent only when the picked address differs from the stored
                    // primary. Any exception here is printed and no request is made.
                    final String newPrimaryEmail = mSpinnerAdapter.getItem(position);

                    // if same email, do nothing
                    Util.FVPreferences appPrefs = Util.readPreferences(mCtx);
                    if (!newPrimaryEmail.equals(appPrefs.mEmail)) {
                        bundle.putString("EmailAddress", newPrimaryEmail);
                        // The dialog is shown before mChangePrimaryApi is assigned, so its cancel
                        // listener checks for null.
                        initProgress();
                        // Change primary email request
                        mChangePrimaryApi = new UserDbApi(mCtx,
                                mHandler, UserDbApi.USERDB_CHANGEPRIMARYEMAIL, bundle);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean returnValue = false;

                // With only the primary in the spinner, the touch is consumed so the dropdown
                // never opens. The hint dialog shows only on ACTION_DOWN, so one tap shows it
                // once.
                if (mSpinnerAdapter.getCount() == 1) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Util.showInfoErrorDialog(ManageEmails.this,
                                "Add Alternate Email",
                                "To choose a new primary email address, " +
                                        "add an alternate email first.");
                    }
                    returnValue = true;
                }

                return returnValue;
            }
        });

        // The list holds only the alternates; the primary appears in it only if the stored
        // alternates contain it.
        mListAdapter = new EmailListAdapter(mCtx, R.layout.email_list_item, content);

        // List view
        ListView listview = (ListView)findViewById(R.id.emailaddresses);
        listview.setAdapter(mListAdapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Util.FVPreferences appPrefs = Util.readPreferences(mCtx);
                String emailAddress = mListAdapter.getItem(position);

                // Clicked addresses are checked in order. The primary is refused, then any address
                // in the ", "-joined Facebook list is refused, and every other address goes to the
                // delete confirmation.
                if (appPrefs.mEmail.equals(emailAddress)) {
                    Util.showInfoErrorDialog(ManageEmails.this,
                            "Primary Email",
                            "Primary email address can't be deleted.");
                    return;
                }

                boolean matches = false;

                if (appPrefs.mFacebookEmails != null) {
                    String[] facebookEmails = (appPrefs.mFacebookEmails).split(", ");
                    for (int ii=0; ii < facebookEmails.length; ii++) {
                        if (facebookEmails[ii].equals(emailAddress)) {
                            matches = true;
                            Util.showInfoErrorDialog(ManageEmails.this,
                                    "Facebook Email",
                                    "Facebook email address can't be deleted.");
                            return;
                        }
                    }
                }

                if (!matches)
                    showDeleteDialog(emailAddress);
            }
        });


        View alternateSeparator = findViewById(R.id.alternateseparator);
        if (alternateSeparator != null) {
            // The separator is hidden for exactly one alternate and shown for zero or several.
            if (content.size() == 1) {
                alternateSeparator.setVisibility(View.GONE);
            }
            else {
                alternateSeparator.setVisibility(View.VISIBLE);
            }
        }

        View addAlternate = findViewById(R.id.addalternatelayout);
        if (addAlternate != null) {
            addAlternate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // No result is awaited; the next onResume rebuilds the view from preferences.
                    Intent intent = new Intent(mCtx, AddEmail.class);
                    startActivity(intent);
                }
            });
        }

        Util.displayControlMessages(this);
    }

    /*================================================
        showDeleteDialog
    ================================================*/
    protected void showDeleteDialog(final String emailToDelete) {
        // Create custom layout view
        final View layout = getLayoutInflater().inflate(R.layout.dialog_info_error, null);

        // Populate custom view
        if (layout != null) {
            final AlertDialog.Builder alertBox = new AlertDialog.Builder(ManageEmails.this);

            TextView title = (TextView)layout.findViewById(R.id.titlebar);
            TextView message = (TextView)layout.findViewById(R.id.textMessage);

            // Populate layout
            if (title != null)
                title.setText("Delete email?");
            if (message != null)
                message.setText("Would you like to delete " + emailToDelete + "?");

            alertBox.setView(layout);

            alertBox.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The handler reads "EmailAddress" back from these params to name the address
                    // in its result message.
                    Bundle bundle = new Bundle();
                    bundle.putString("EmailAddress", emailToDelete);
                    initProgressDelete(emailToDelete);
                    // Delete email request
                    mDeleteEmailApi = new UserDbApi(mCtx,
                            mDeleteHandler, UserDbApi.USERDB_DELETEEMAIL, bundle);

                    // Dismiss self
                    dialog.dismiss();
                }
            });

            alertBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel only closes the confirmation; nothing is sent.
                    dialog.cancel();
                }
            });

            alertBox.show();
        }
    }

    /*================================================
        initProgress
    ================================================*/
    private void initProgress() {
        if (!isFinishing()) {
            // The dialog is cancelable, and cancelling stops the change request if it is still
            // running.
            mProgress = ProgressDialog.show(ManageEmails.this, "",
                "Changing primary email address", true, true, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if ( (mChangePrimaryApi != null) && (mChangePrimaryApi.isRunning()) ) {
                            mChangePrimaryApi.stop();
                        }
                    }
            });
        }
    }

    /*================================================
        mHandler
    ================================================*/
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Dismiss progress dialog
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }

            // Change primary email response
            if ( (msg.what == UserDbApi.USERDB_CHANGEPRIMARYEMAIL) ) {
                UserDbApi api = (UserDbApi) msg.obj;
                boolean isSuccess = false;

                // Success requires arg1 of 1, a request that was not cancelled, and a true
                // "Success" in the JSON; a parse error counts as failure.
                if ((msg.arg1 == 1) && (!api.isCancelled())) {
                    // successful response

                    // Create JSON response object
                    String jsonString = api.getResponse();

                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        boolean success = jsonObject.getBoolean("Success");

                        if (success)
                            isSuccess = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Both outcomes show a dialog and then redraw the view from preferences.
                if (isSuccess) {
                    Util.showInfoErrorDialog(ManageEmails.this,
                            "Primary Email Changed",
                            "You have successfully changed your primary email.");

                    // Reload view
                    loadView();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(api.getResponse());
                    } catch (Exception ex) {
                    }
                    Util.showInfoErrorDialog(ManageEmails.this,
                            "Unable to Change Primary Email",
                            "Your primary email address could not be changed.");

                    // Reload view
                    loadView();
                }
            }
        }
    };

    /*================================================
        initProgressDelete
    ================================================*/
    private void initProgressDelete(final String emailAddress) {
        if (!isFinishing()) {
            // The dialog names the address being deleted, and cancelling stops the delete request
            // if it is still running.
            mProgressDelete = ProgressDialog.show(ManageEmails.this, "",
                    "Deleting " + emailAddress, true, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if ( (mDeleteEmailApi != null) && (mDeleteEmailApi.isRunning()) ) {
                        mDeleteEmailApi.stop();
                    }
                }
            });
        }
    }

    /*================================================
        mDeleteHandler
    ================================================*/
    private Handler mDeleteHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Dismiss progress dialog
            if (mProgressDelete != null && mProgressDelete.isShowing()) {
                mProgressDelete.dismiss();
                mProgressDelete = null;
            }

            boolean isSuccess = false;

            // Delete email response
            if ( (msg.what == UserDbApi.USERDB_DELETEEMAIL) ) {
                UserDbApi api = (UserDbApi) msg.obj;

                // Success is judged the same way as for the primary change: arg1 of 1, not
                // cancelled, and a true "Success".
                if ((msg.arg1 == 1) && (!api.isCancelled())) {
                    // successful response

                    // Create JSON response object
                    String jsonString = api.getResponse();

                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        boolean success = jsonObject.getBoolean("Success");

                        if (success)
                            isSuccess = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The address for the message is taken from the request's own params, not from the
                // response.
                Bundle bundle = api.getParams();
                final String emailAddress = bundle.getString("EmailAddress");

                if (isSuccess) {
                    Util.showInfoErrorDialog(ManageEmails.this,
                            "Email address deleted",
                            "You have successfully deleted " + emailAddress + ".");
                } else {
                    String errorMsg = "Could not delete " + emailAddress;

                    try {
                        JSONObject jsonObject = new JSONObject(api.getResponse());
                    } catch (Exception ex) {
                    }

                    // The failure dialog always shows "Could not delete" followed by the address.
                    Util.showInfoErrorDialog(ManageEmails.this,
                            "Unable to Delete email",
                            errorMsg);
                }
            }

            // Redraw screen
            loadView();
        }
    };

    /*================================================
        onDestroy
    ================================================*/
    protected void onDestroy() {
        // Both dialogs are dismissed so neither window outlives the activity.
        if (mProgress != null && mProgress.isShowing())
            mProgress.dismiss();
        if (mProgressDelete != null && mProgressDelete.isShowing())
            mProgressDelete.dismiss();
        super.onDestroy();
    }

    /*================================================
        onOptionsItemSelected
    ================================================*/
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean returnVal = ActionBarHelper.onOptionsItemSelected(this, item, Profile.class);
        if (!returnVal)
            returnVal = super.onOptionsItemSelected(item);
        return returnVal;
    }

    /*================================================
        EmailListAdapter
    ================================================*/
    public class EmailListAdapter extends ArrayAdapter<String> {
        private Context mCtx = null;
        private int mLayoutRes = 0;
        List <String> mObjects = null;

        public EmailListAdapter(Context ctx, int layoutRes,
                                List <String> objects) {
            super(ctx, layoutRes, objects);
            mCtx = ctx;
            mLayoutRes = layoutRes;
            mObjects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            // Single item uses the caret layout
            if (position == 0 && position == (mObjects.size() - 1)) {
                view = LayoutInflater.from(mCtx).inflate(R.layout.link_with_caret, null, true);
            }
            else {
                view = LayoutInflater.from(mCtx).inflate(mLayoutRes, null, true);
            }
            // Both layouts must contain a TextView with android.R.id.text1, or setText fails on
            // null.
            TextView title = ((TextView)view.findViewById(android.R.id.text1));
            title.setText(mObjects.get(position));

            return view;
        }
    }
}
