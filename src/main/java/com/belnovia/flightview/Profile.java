/*
 * Displays and edits a user profile whose values come from app preferences and from UserDbApi
 * requests. Two parallel sets of fields are kept: "received" values, last known from preferences
 * or the server, and "edited" values, the user's work in progress. mEditMode chooses which set
 * loadView renders and whether the inputs are enabled. onResume loads preferences, starts a
 * repeating timer that calls refresh, and usually calls handleEdit, which opens a contextual save
 * bar and requests a fresh profile for mGetHandler. Airport, airline and home are filled through
 * the system search, and saving sends the view contents to the server, whose reply mUpdateHandler
 * writes back to preferences.
 */
package com.belnovia.flightview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.search.SearchResults;
import com.belnovia.search.SearchType;
import com.belnovia.userdb.UserDbApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Profile extends BaseAppCompatActivity {
    /**
     * Intent action handled in handleIntent; the intent's data string is taken as the chosen
     * lookup value and passed to setLookupSelection.
     */
    public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";
    public static final String LOOKUP_SELECTION = "lookup_selection";

    private static final String TAG = Profile.class.getSimpleName();

    /**
     * Set to this in onCreate before anything else runs; the handlers, the database helpers and
     * the dialogs use it as their Context, and mUpdateHandler casts it back to Profile.
     */
    private Context mCtx = null;

    /**
     * Received values come from preferences in onResume or from a server reply, and are shown
     * whenever mEditMode is false.
     */
    private String mFirstReceived = "";
    private String mLastReceived = "";
    private String mHomeReceived = "";
    private boolean mAllowOffersReceived = false;
    private String mEmailReceived = "";
    private String mAlternatesReceived = "";
    private String mAirportReceived = "";
    private String mAirlineReceived = "";

    /**
     * Chooses edited or received values in loadView and enables the inputs. It is restored from
     * the "editmode" key, set by handleEdit and mGetHandler, and cleared when the action mode
     * closes or an update succeeds.
     */
    private boolean mEditMode = false;

    /**
     * Edited values survive view rebuilds. loadView calls setContentView, which replaces every
     * view, so typed text must be copied here by saveEditedFields before a rebuild or it is lost.
     */
    private String mFirstEdited = "";
    private String mLastEdited = "";
    private String mHomeEdited = "";
    private boolean mAllowOffersEdited = false;
    private String mAirportEdited = "";
    private String mAirlineEdited = "";

    /**
     * View references are rebound on every loadView and stay null until the first one. This is why
     * onResume checks mFirstEdit before calling saveEditedFields.
     */
    private EditText mFirstEdit = null;
    private EditText mLastEdit = null;
    private ToggleButton mAllowOffersToggleButton = null;
    private TextView mEmailText = null;
    private TextView mAlternateEmailsText = null;
    private EditText mAirline = null;
    private EditText mAirport = null;
    private EditText mHome = null;

    /**
     * Non-null while the contextual save bar is open; onDestroyActionMode resets it to null.
     */
    ActionMode mActionMode = null;

    /**
     * One dialog is shared by the read and the update requests. Each handler dismisses it when its
     * result arrives, and onDestroy dismisses it if it is still showing.
     */
    private ProgressDialog mProgress = null;

    /**
     * Kept so that the cancel listener of the matching progress dialog can stop the running
     * request; mSetProfile plays the same role for saveProfileChanges.
     */
    private UserDbApi mGetProfile = null;
    private UserDbApi mSetProfile = null;

    /**
     * Null means no timer is scheduled. createTimer checks this so repeated resumes do not stack
     * timers, and destroyTimer resets it.
     */
    private Timer mTimer = null;

    /**
     * Request code used when handleIntent starts SearchResults.
     */
    private static final int SEARCH_RESULT = 1;

    /**
     * Receives the results of refresh from onResume and the timer. On success it rereads the
     * received values from preferences rather than from the message. In edit mode it first
     * snapshots the inputs, so the rebuilt view keeps what the user typed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UserDbApi.USERDB_RETRIEVEUSERPROFILE) {
                if (mProgress != null)
                    mProgress.dismiss();
                UserDbApi task = (UserDbApi) msg.obj;
                // Only arg1 == 1 on a task that was not cancelled counts as success. A cancelled
                // task goes to the failure branch, where only the two arg2 codes below lead to any
                // action.
                if (msg.arg1 == 1 && !task.isCancelled()) {
                    Util.FVPreferences prefs = Util.readPreferences(mCtx);

                    mFirstReceived = prefs.mFirst;
                    mLastReceived = prefs.mLast;
                    mHomeReceived = prefs.mHome;
                    mAllowOffersReceived = prefs.mAllowOffers;
                    mEmailReceived = prefs.mEmail;
                    mAirportReceived = prefs.mAirport;
                    mAirlineReceived = prefs.mAirline;

                    // The snapshot has to come before loadView, because loadView replaces the
                    // views that hold the typed text.
                    if (mEditMode)
                        saveEditedFields();
                    loadView();
                } else {
                    // A forced logout sends the user to Login with its login dialog, and an
                    // unknown user sends them to Login with the unknown-user dialog. Any other
                    // failure is ignored here, so a background refresh error shows nothing.
                    if (msg.arg2 == UserDbApi.USERDBERR_FORCELOGOUT) {
                        Intent reauthenticateIntent =
                                new Intent(mCtx, Login.class);
                        reauthenticateIntent.putExtra("finish", true);
                        reauthenticateIntent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
                        startActivity(reauthenticateIntent);
                    } else if (msg.arg2 == UserDbApi.USERDBERR_USERDOESNOTEXIST) {
                        Intent relaunchIntent =
                                new Intent(mCtx, Login.class);
                        relaunchIntent.putExtra("finish", true);
                        relaunchIntent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
                        startActivity(relaunchIntent);
                    }
                }
            }
        }
    };

    /**
     * Receives the read started by handleEdit. On success it enters edit mode and seeds both the
     * edited and the received values from preferences, so whatever handleEdit snapshotted from the
     * views is replaced by the stored profile.
     */
    private Handler mGetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UserDbApi.USERDB_RETRIEVEUSERPROFILE) {
                if (mProgress != null)
                    mProgress.dismiss();
                UserDbApi task = (UserDbApi) msg.obj;
                if (msg.arg1 == 1 && !task.isCancelled()) {
                    // Set before loadView so the rebuilt inputs are enabled and show the edited
                    // values.
                    mEditMode = true;
                    Util.FVPreferences prefs = Util.readPreferences(mCtx);

                    mFirstEdited = prefs.mFirst;
                    mFirstReceived = mFirstEdited;
                    mLastEdited = prefs.mLast;
                    mLastReceived = mLastEdited;
                    mHomeEdited = prefs.mHome;
                    mHomeReceived = mHomeEdited;
                    mAllowOffersEdited = prefs.mAllowOffers;
                    mAllowOffersReceived = mAllowOffersEdited;
                    mAirportEdited = prefs.mAirport;
                    mAirportReceived = mAirportEdited;
                    mAirlineEdited = prefs.mAirline;
                    mAirlineReceived = mAirlineEdited;

                    loadView();

                    // Focus is requested only after loadView, because the earlier airport view has
                    // been replaced.
                    mAirport.requestFocus();
                } else {
                    if (msg.arg2 == UserDbApi.USERDBERR_FORCELOGOUT) {
                        Intent reauthenticateIntent =
                                new Intent(mCtx, Login.class);
                        reauthenticateIntent.putExtra("finish", true);
                        reauthenticateIntent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
                        startActivity(reauthenticateIntent);
                    } else if (msg.arg2 == UserDbApi.USERDBERR_USERDOESNOTEXIST) {
                        Intent relaunchIntent =
                                new Intent(mCtx, Login.class);
                        relaunchIntent.putExtra("finish", true);
                        relaunchIntent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
                        startActivity(relaunchIntent);
                    }
                }
            }
        }
    };

    /**
     * Receives the result of saveProfileChanges. On success it reads back, through getParams, the
     * bundle that was sent. It copies each value into the received fields and into preferences,
     * writes preferences once, then shows a confirmation and leaves edit mode.
     */
    private Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UserDbApi.USERDB_UPDATEUSERPROFILE) {
                if (mProgress != null)
                    mProgress.dismiss();
                UserDbApi task = (UserDbApi) msg.obj;
                if (msg.arg1 == 1 && !task.isCancelled()) {
                    Bundle data = task.getParams();

                    Util.FVPreferences prefs = Util.readPreferences(mCtx);

                    mEmailReceived = data.getString("EmailAddress");
                    prefs.mEmail = mEmailReceived;
                    mFirstReceived = data.getString("FirstName");
                    prefs.mFirst = mFirstReceived;
                    mLastReceived = data.getString("LastName");
                    prefs.mLast = mLastReceived;
                    mHomeReceived = data.getString("_Home");
                    prefs.mHome = mHomeReceived;
                    mAllowOffersReceived = false;
                    // Only "y" or "Y" counts as true. For example, "N", "", or a missing key all
                    // leave offers off. saveProfileChanges sends "Y" or "N".
                    String allowOffersValue = data.getString("AllowOffers");
                    if (allowOffersValue != null && !allowOffersValue.equals("") && allowOffersValue.toLowerCase().equals("y"))
                        mAllowOffersReceived = true;
                    prefs.mAllowOffers = mAllowOffersReceived;
                    mAirlineReceived = data.getString("PreferredAirline");
                    prefs.mAirline = mAirlineReceived;
                    mAirportReceived = data.getString("HomeAirport");
                    prefs.mAirport = mAirportReceived;

                    // Preferences are persisted before any UI work, so the next onResume or
                    // refresh reads the saved values even if the activity is finishing.
                    Util.writePreferences(mCtx, prefs);

                    AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
                    builder.setTitle("Update Successful");
                    builder.setMessage("Your profile has been updated.");
                    builder.setNeutralButton("OK", new DialogInterface
                            .OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    // The dialog and the view rebuild happen only while the activity is not
                    // finishing; edit mode is still cleared in either case.
                    if (!((Profile)mCtx).isFinishing()) {
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        // Cleared before loadView so the fields show the newly received values and
                        // are disabled.
                        mEditMode = false;
                        loadView();
                    }
                    mEditMode = false;
                } else {
                    if (msg.arg2 == UserDbApi.USERDBERR_FORCELOGOUT) {
                        Intent reauthenticateIntent =
                                new Intent(mCtx, Login.class);
                        reauthenticateIntent.putExtra("finish", true);
                        reauthenticateIntent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
                        startActivity(reauthenticateIntent);
                    } else if (msg.arg2 == UserDbApi.USERDBERR_USERDOESNOTEXIST) {
                        Intent relaunchIntent =
                                new Intent(mCtx, Login.class);
                        relaunchIntent.putExtra("finish", true);
                        relaunchIntent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
                        startActivity(relaunchIntent);
                    } else {
                        Util.showInfoErrorDialog(
                                Profile.this,
                                "Unable to Update Profile",
                                "Your changes were not successfully saved.  Please try again.");
                    }
                }
            }
        }
    };

    /**
     * java.util.Timer runs this on its own background thread. refresh only constructs the request,
     * and the result comes back through mHandler, which was created with the activity's thread.
     */
    private class ProfileTimerTask extends TimerTask {
        public void run() {
            Log.i(TAG, "refreshing via timer");
            refresh();
        }
    }

    /**
     * Builds the timer only when none exists. The start time passed to Util.createRefreshTimer is
     * one interval in the past; for example, with a 300-second interval, baseTime becomes now
     * minus 300000 ms, and the period is 300000 ms.
     */
    private void createTimer() {
        Log.i(TAG, "create timer - begin");
        if (mTimer == null) {
            Util.FVPreferences prefs = Util.readPreferences(mCtx);
            Date baseTime = new Date();
            baseTime.setTime(baseTime.getTime() - (prefs.mProfileAttemptIntervalMinimumSeconds * 1000));
            mTimer = Util.createRefreshTimer(new ProfileTimerTask(), baseTime, prefs.mProfileAttemptIntervalMinimumSeconds * 1000);
        }
        Log.i(TAG, "create timer - end");
    }

    /**
     * cancel stops future runs, and purge drops the cancelled tasks. Resetting the field to null
     * lets the next createTimer build a fresh timer.
     */
    private void destroyTimer() {
        if (mTimer != null) {
            Log.i(TAG, "stopping timer");
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Restores edit state from a recreation before super.onCreate. Airport and airline were saved
     * as the views' display text and are passed through the display-name lookups here; a null or
     * empty value leaves the edited field as "".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set first, since the database helpers below use it.
        mCtx = this;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("editmode")) {
                mEditMode = savedInstanceState.getBoolean("editmode");
            }
            if (savedInstanceState.containsKey("first")) {
                mFirstEdited = savedInstanceState.getString("first");
            }
            if (savedInstanceState.containsKey("last")) {
                mLastEdited = savedInstanceState.getString("last");
            }
            if (savedInstanceState.containsKey("home")) {
                mHomeEdited = savedInstanceState.getString("home");
            }
            if (savedInstanceState.containsKey("optin")) {
                mAllowOffersEdited = savedInstanceState.getBoolean("optin");
            }
            if (savedInstanceState.containsKey("airport")) {
                String airport = savedInstanceState.getString("airport");
                if (airport != null && !airport.equals("")) {
                    AirportDbHelper helper = new AirportDbHelper(mCtx);
                    helper.open();
                    mAirportEdited = helper.fetchAirportDisplayName(airport);
                    helper.close();
                }
            }
            if (savedInstanceState.containsKey("airline")) {
                String airline = savedInstanceState.getString("airline");
                if (airline != null && !airline.equals("")) {
                    AirlineDbHelper helper = new AirlineDbHelper(mCtx);
                    helper.open();
                    mAirlineEdited = helper.fetchAirlineDisplayName(airline);
                    helper.close();
                }
            }
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Starts a profile read tagged with the caller "ViewProfile". It is called once per onResume
     * and on each timer tick.
     */
    private void refresh() {
        Bundle options = new Bundle();
        options.putString("_Caller", "ViewProfile");
        // The result arrives on mHandler, which acts only on what == USERDB_RETRIEVEUSERPROFILE.
        new UserDbApi(mCtx, mHandler, UserDbApi.USERDB_RETRIEVEUSERPROFILE, options);
    }

    /**
     * The order is: start the timer, load received values from preferences, keep any in-progress
     * edits, rebuild the view, start a background refresh, and possibly enter edit mode.
     */
    @Override
    protected void onResume() {
        createTimer();
        Util.FVPreferences prefs = Util.readPreferences(mCtx);

        mFirstReceived = prefs.mFirst;
        mLastReceived = prefs.mLast;
        mHomeReceived = prefs.mHome;
        mAllowOffersReceived = prefs.mAllowOffers;
        mEmailReceived = prefs.mEmail;
        mAlternatesReceived = prefs.mAlternateEmails;
        if (mAlternatesReceived != null) {
            String[] existingValues = mAlternatesReceived.split(", ");
            List<String> presortList = new ArrayList<String>();
            for (int iIndex=0; iIndex < existingValues.length; iIndex++)
                presortList.add(existingValues[iIndex]);
            Collections.sort(presortList);
            mAlternatesReceived = "";
            for (int iIndex=0; iIndex < presortList.size(); iIndex++) {
                if (iIndex != 0)
                    mAlternatesReceived += ", ";
                mAlternatesReceived += presortList.get(iIndex);
            }
        }
        mAirportReceived = prefs.mAirport;
        mAirlineReceived = prefs.mAirline;

        // The null check covers the first resume, when loadView has not run yet. Otherwise, typed
        // edits are saved before loadView replaces the views.
        if (mEditMode && mFirstEdit != null)
            saveEditedFields();
        loadView();

        refresh();

        // Without an action mode, as on opening or after a recreation while editing, resuming
        // enters edit mode, which starts a profile read.
        if (!mEditMode || mActionMode == null)
            handleEdit();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops the timer so no refresh runs while the activity is paused; onResume starts a new
        // one.
        destroyTimer();

        super.onPause();
    }

    /**
     * Replaces the whole content view, so every field reference and listener is rebound on each
     * call. For each editable field, the edited value is shown in edit mode and the received value
     * otherwise. Email and alternates always show received values.
     */
    private void loadView() {
        setContentView(R.layout.profile);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            setupToolbar(actionBar, "My Profile", true, true);
        }

        mFirstEdit = (EditText) findViewById(R.id.firstname);
        if (mEditMode) {
            mFirstEdit.setText(mFirstEdited);
        } else {
            mFirstEdit.setText(mFirstReceived);
        }

        mLastEdit = (EditText) findViewById(R.id.lastname);
        if (mEditMode) {
            mLastEdit.setText(mLastEdited);
        } else {
            mLastEdit.setText(mLastReceived);
        }

        mAllowOffersToggleButton = (ToggleButton) findViewById(R.id.optin);
        mAllowOffersToggleButton.setEnabled(mEditMode);
        if (mEditMode) {
            mAllowOffersToggleButton.setChecked(mAllowOffersEdited);
        } else {
            mAllowOffersToggleButton.setChecked(mAllowOffersReceived);
        }

        mEmailText = (TextView) findViewById(R.id.email);
        mEmailText.setText(mEmailReceived);

        mAlternateEmailsText = (TextView) findViewById(R.id.alternates);
        mAlternateEmailsText.setText(mAlternatesReceived);

        mAirport = (EditText) findViewById(R.id.airport);
        // Clicking the field or its lookup icon starts the system search only in edit mode.
        // SearchType 2 makes setLookupSelection write the choice into the airport, and the inputs
        // are snapshotted before the search UI takes over.
        mAirport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEditMode) {
                    SearchType.setValue(2);
                    saveEditedFields();
                    onSearchRequested();
                }
            }
        });

        ImageView mAirportLookup = (ImageView) findViewById(R.id.airportLookup);
        // The lookup icon is optional in the layout, hence the null check.
        if (mAirportLookup != null) {
            mAirportLookup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEditMode) {
                        SearchType.setValue(2);
                        saveEditedFields();
                        onSearchRequested();
                    }
                }
            });
        }

        // Built but never attached to a view
        TextView.OnEditorActionListener onAirportListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_NULL) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        ((AutoCompleteTextView) v).setListSelection(0);
                    return true;
                }
                return false;
            }
        };

        // A non-empty stored value is turned into its display form by the airport helper. Null or
        // "" is shown as is, without opening the database.
        String mAirportToDisplay = mAirportReceived;
        if (mEditMode)
            mAirportToDisplay = mAirportEdited;
        if (mAirportToDisplay != null && !mAirportToDisplay.equals("")) {
            AirportDbHelper helper = new AirportDbHelper(mCtx);
            helper.open();
            mAirportToDisplay = helper.fetchAirportDisplayName(mAirportToDisplay);
            helper.close();
        }
        mAirport.setText(mAirportToDisplay);

        mAirline = (EditText) findViewById(R.id.airline);
        // Same flow as the airport field, with SearchType 0 routing the selection to the airline.
        mAirline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEditMode) {
                    SearchType.setValue(0);
                    saveEditedFields();
                    onSearchRequested();
                }
            }
        });

        ImageView mAirlineLookup = (ImageView) findViewById(R.id.airlineLookup);
        if (mAirlineLookup != null) {
            mAirlineLookup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEditMode) {
                        SearchType.setValue(0);
                        saveEditedFields();
                        onSearchRequested();
                    }
                }
            });
        }

        String mAirlineToDisplay = mAirlineReceived;
        if (mEditMode)
            mAirlineToDisplay = mAirlineEdited;
        if (mAirlineToDisplay != null && !mAirlineToDisplay.equals("")) {
            AirlineDbHelper helper = new AirlineDbHelper(mCtx);
            helper.open();
            mAirlineToDisplay = helper.fetchAirlineDisplayName(mAirlineToDisplay);
            helper.close();
        }
        mAirline.setText(mAirlineToDisplay);

        mHome = (EditText) findViewById(R.id.home);
        // Same flow with SearchType 4, routing the selection to home. Unlike airport and airline,
        // the home text is shown without a database lookup.
        mHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEditMode) {
                    SearchType.setValue(4);
                    saveEditedFields();
                    onSearchRequested();
                }
            }
        });

        ImageView mHomeLookup = (ImageView) findViewById(R.id.homeLookup);
        if (mHomeLookup != null) {
            mHomeLookup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEditMode) {
                        SearchType.setValue(4);
                        saveEditedFields();
                        onSearchRequested();
                    }
                }
            });
        }

        String mHomeToDisplay = mHomeReceived;
        if (mEditMode)
            mHomeToDisplay = mHomeEdited;
        mHome.setText(mHomeToDisplay);

        // The email management screen can be opened in both view and edit mode.
        findViewById(R.id.manageemailslayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mCtx, ManageEmails.class);
                startActivity(intent);
            }
        });

        // The change-password row is optional in the layout and is shown only when preferences say
        // a password is defined.
        View changePassword = findViewById(R.id.changepasswordlayout);
        if (changePassword != null) {
            changePassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(mCtx, ChangePassword.class);
                    startActivity(intent);
                }
            });
            Util.FVPreferences prefs = Util.readPreferences(mCtx);
            if (prefs.mPasswordDefined) {
                changePassword.setVisibility(View.VISIBLE);
            } else {
                changePassword.setVisibility(View.GONE);
            }
        }

        // Enabled and focusable state both follow mEditMode, so in view mode the fields can
        // neither be typed in nor take focus.
        if (mFirstEdit != null) {
            mFirstEdit.setEnabled(mEditMode);
            mFirstEdit.setFocusable(mEditMode);
        }
        if (mLastEdit != null) {
            mLastEdit.setEnabled(mEditMode);
            mLastEdit.setFocusable(mEditMode);
        }
        if (mHome != null) {
            mHome.setEnabled(mEditMode);
            mHome.setFocusable(mEditMode);
        }
        if (mAllowOffersToggleButton != null) {
            mAllowOffersToggleButton.setEnabled(mEditMode);
            mAllowOffersToggleButton.setFocusable(mEditMode);
        }
        if (mAirport != null) {
            mAirport.setEnabled(mEditMode);
            mAirport.setFocusable(mEditMode);
        }
        if (mAirline != null) {
            mAirline.setEnabled(mEditMode);
            mAirline.setFocusable(mEditMode);
        }

        if (!mEditMode) {
            mFirstEdit.clearFocus();
            mLastEdit.clearFocus();
            mHome.clearFocus();
            mAllowOffersToggleButton.clearFocus();
            mAirport.clearFocus();
            mAirline.clearFocus();
        }

        // Each rebuild processes any pending search intent. handleIntent clears the intent after
        // acting, so the same search or selection is not replayed by later rebuilds.
        handleIntent(getIntent());

        Util.displayControlMessages(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that a pending request would otherwise leave attached to the
        // destroyed window.
        if (mProgress != null && mProgress.isShowing())
            mProgress.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is stored first so getIntent reflects it; handleIntent then consumes it
        // and clears it again.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Two actions are handled. ACTION_SEARCH forwards the query to SearchResults under request
     * code SEARCH_RESULT, and ACTION_SEARCH_SELECTED applies the data string as the lookup choice.
     * Other actions are left untouched, and a null intent does nothing.
     */
    protected void handleIntent(Intent intent) {
        if (intent == null)
            return;

        Log.d(TAG, "handling intent: " + intent.getAction());
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Intent newIntent = new Intent(this, SearchResults.class);
            newIntent.putExtra(SearchManager.QUERY, query);
            // Clearing the intent marks it consumed, so the next loadView does not start the same
            // search again.
            setIntent(null);
            Log.d(TAG, "starting search results activity with search string: " + query);
            startActivityForResult(newIntent, SEARCH_RESULT);
        } else if (ACTION_SEARCH_SELECTED.equals(intent.getAction())) {
            String selection = intent.getDataString();
            setLookupSelection(selection);
            setIntent(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * SearchType picks the target: 0 is the airline, 2 the airport, 4 home, and any other value
     * changes nothing. Both the edited field and the view are updated, so a later rebuild in edit
     * mode keeps the choice. A null or empty selection changes no field, but the keyboard is still
     * hidden and SearchType is reset.
     */
    protected void setLookupSelection(String selection) {
        Log.d(TAG, "search suggestion selected: " + selection);
        if (selection != null && !selection.equals("")) {
            switch (SearchType.getValue()) {
                case 0:
                    mAirlineEdited = selection;
                    mAirline.setText(selection);
                    break;
                case 2:
                    mAirportEdited = selection;
                    mAirport.setText(selection);
                    break;
                case 4:
                    mHomeEdited = selection;
                    mHome.setText(selection);
                    break;
            }
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The reset runs after every call, so a selection arriving without a new field click goes
        // to the airline.
        SearchType.setValue(0);
    }

    /**
     * Saves what the views currently show, not the edited fields, and so needs loadView to have
     * run. Airport and airline are saved as display text, which onCreate runs through the
     * display-name lookups again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("editmode", mEditMode);
        outState.putString("first", mFirstEdit.getText().toString());
        outState.putString("last", mLastEdit.getText().toString());
        outState.putString("home", mHome.getText().toString());
        outState.putBoolean("optin", mAllowOffersToggleButton.isChecked());
        outState.putString("email", mEmailText.getText().toString());
        outState.putString("airline", mAirline.getText().toString());
        outState.putString("airport", mAirport.getText().toString());

        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the current view contents into the edited fields. It requires bound views and is
     * called before anything that rebuilds the views or leaves the screen.
     */
    void saveEditedFields() {
        mFirstEdited = mFirstEdit.getText().toString();
        mLastEdited = mLastEdit.getText().toString();
        mHomeEdited = mHome.getText().toString();
        mAllowOffersEdited = mAllowOffersToggleButton.isChecked();
        mAirportEdited = mAirport.getText().toString();
        mAirlineEdited = mAirline.getText().toString();
    }

    /**
     * Shows a cancelable "Reading profile" dialog unless the activity is finishing. The cancel
     * listener reads mGetProfile only when cancel happens, so it sees the request that handleEdit
     * assigns after this call.
     */
    private void initGetProfileProgress() {
        if (!isFinishing())
            mProgress = ProgressDialog.show(this, "", "Reading profile", true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mGetProfile != null && mGetProfile.isRunning())
                        mGetProfile.stop();
                }
            });
    }

    /**
     * Same as the read dialog, but cancelling stops mSetProfile.
     */
    protected void initSetProfileProgress() {
        if (!isFinishing())
            mProgress = ProgressDialog.show(this, "", "Updating profile", true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mSetProfile != null && mSetProfile.isRunning())
                        mSetProfile.stop();
                }
            });
    }

    @Override
    public String getAnalyticsScreenName() {
        return getString(R.string.screen_ua_profile);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * ActionBarHelper gets the first chance at the item. The edit-profile item always counts as
     * handled, and super is consulted only if neither handled it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = ActionBarHelper.onOptionsItemSelected(this, item, Settings.class);

        if (item.getItemId() == R.id.menu_edit_profile) {
            handleEdit();
            handled = true;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Enters edit mode and opens the contextual save bar. It starts a profile read answered by
     * mGetHandler, snapshots the current views into the edited fields, and rebuilds the view. When
     * the read succeeds, mGetHandler replaces those edited values with the stored profile.
     */
    protected void handleEdit() {
        mEditMode = true;

        final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

            // Called when the action mode is created; startActionMode() was called
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate a menu resource providing context menu items
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.context_menu_save, menu);
                return true;
            }

            // Called each time the action mode is shown. Always called after onCreateActionMode, but
            // may be called multiple times if the mode is invalidated.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false; // Return false if nothing is done
            }

            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    // Sends the update and closes the bar. Closing triggers onDestroyActionMode,
                    // which leaves edit mode and shows the received values until mUpdateHandler
                    // brings the saved ones.
                    case R.id.context_menu_save:
                        saveProfileChanges();
                        mode.finish(); // Action picked, so close the CAB
                        return true;
                    default:
                        return false;
                }
            }

            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Also runs when the user dismisses the bar without saving. The edits are then
                // dropped from view, since loadView shows the received values.
                mActionMode = null;
                mEditMode = false;
                loadView();
            }
        };

        mActionMode = startSupportActionMode(mActionModeCallback);

        initGetProfileProgress();
        Bundle options = new Bundle();
        options.putString("_Caller", "EditProfile");
        // The result arrives on mGetHandler, which acts only on what == USERDB_RETRIEVEUSERPROFILE.
        mGetProfile = new UserDbApi(mCtx, mGetHandler, UserDbApi.USERDB_RETRIEVEUSERPROFILE, null);

        // The snapshot is taken right after the read starts; the read's result arrives later on
        // mGetHandler.
        mFirstEdited = mFirstEdit.getText().toString();
        mLastEdited = mLastEdit.getText().toString();
        mHomeEdited = mHome.getText().toString();
        mAllowOffersEdited = mAllowOffersToggleButton.isChecked();
        mAirportEdited = mAirport.getText().toString();
        mAirlineEdited = mAirline.getText().toString();

        loadView();

        mAirport.requestFocus();
    }

    /**
     * Builds the update request from the views, plus the CreatedUtc and UpdatedUtc timestamps from
     * preferences. Home text is expanded by Util.createHomeBundle and merged in with putAll, and
     * offers are sent as "Y" or "N". The reply arrives on mUpdateHandler.
     */
    protected void saveProfileChanges() {
        Bundle data = new Bundle();
        Util.FVPreferences prefs = Util.readPreferences(mCtx);
        data.putString("CreatedUtc", prefs.mCreatedUtc);
        data.putString("UpdatedUtc", prefs.mUpdatedUtc);

        if (mFirstEdit != null)
            data.putString("FirstName", mFirstEdit.getText().toString());
        if (mLastEdit != null)
            data.putString("LastName", mLastEdit.getText().toString());

        if (mHome != null) {
            data.putAll(Util.createHomeBundle(mHome.getText().toString()));
        }

        if (mAllowOffersToggleButton != null) {
            if (mAllowOffersToggleButton.isChecked())
                data.putString("AllowOffers", "Y");
            else
                data.putString("AllowOffers", "N");
        }

        if (mEmailText != null)
            data.putString("EmailAddress", mEmailText.getText().toString());
        if (mAirport != null) {
            String airportString = mAirport.getText().toString();
            // Text of three or more characters is cut to its first three and uppercased. For
            // example, "abc Example" becomes "ABC", while shorter text is sent unchanged.
            if (airportString != null && airportString.length() >= 3)
                airportString = airportString.substring(0, 3).toUpperCase();
            data.putString("HomeAirport", airportString);
        }
        if (mAirline != null) {
            String airlineString = mAirline.getText().toString();
            // Text of three or more characters is cut to its first two and uppercased. For
            // example, "xy Example Air" becomes "XY", while text of two characters or fewer is
            // sent unchanged.
            if (airlineString != null && airlineString.length() >= 3)
                airlineString = airlineString.substring(0, 2).toUpperCase();
            data.putString("PreferredAirline", airlineString);
        }

        // The result arrives on mUpdateHandler, which acts only on what == USERDB_UPDATEUSERPROFILE.
        mSetProfile = new UserDbApi(mCtx, mUpdateHandler, UserDbApi.USERDB_UPDATEUSERPROFILE, data);
    }

    /**
     * Asks the input method manager to hide the soft keyboard for the window of each listed view.
     * All of those views must be bound by loadView first.
     */
    protected void closeKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(mFirstEdit.getWindowToken(), 0);
        mgr.hideSoftInputFromWindow(mLastEdit.getWindowToken(), 0);
        mgr.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);
        mgr.hideSoftInputFromWindow(mAirport.getWindowToken(), 0);
        mgr.hideSoftInputFromWindow(mAirline.getWindowToken(), 0);
    }

}
