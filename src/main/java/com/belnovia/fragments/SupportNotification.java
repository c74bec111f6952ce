/*
 * Shows a support screen of push-notification diagnostics and lets the user refresh it, email it,
 * re-register for push, or toggle push on and off. onCreateView inflates the layout and captures
 * the activity in mCtx, and onResume calls loadView, which reads registration state, build data
 * and alert-enabled flights into the m...Str fields and the on-screen text views.
 * generateEmailMessage later reuses those same fields, so it depends on loadView having run first.
 * Menu items and a tap on the push-status line lead to dialogs whose confirm buttons change push
 * settings or launch an email chooser, and the push-changing paths that succeed call loadView
 * again so the screen shows the new state.
 */
package com.belnovia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovia.common.APIHelper;
import com.belnovia.common.BaseAppCompatFragment;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fcm.FcmEventHistory;
import com.belnovia.fcm.FcmMessages;
import com.belnovia.fcm.FcmUtil;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.gcm.CleanupAlertsRunner;
import com.belnovia.receivers.FlightStatusIntentService;

import java.util.List;

public class SupportNotification extends BaseAppCompatFragment {

    protected static final String TAG = SupportNotification.class.getSimpleName();
    /**
     * Activity captured in onCreateView; every helper call, toast and dialog below uses it, so
     * none of these methods can work before onCreateView has run.
     */
    private Activity mCtx;

    private View mView;
    /**
     * These labeled strings are filled by loadView and read back by generateEmailMessage. The
     * account, intent, app version, device and carrier strings are never put on screen here and
     * exist only for the email.
     */
    protected String mPushStr;
    protected String mTokenStr;
    protected String mTokenTimeStr;
    protected String mErrorStr;
    protected String mVersionStr;
    protected String mErrorTimeStr;
    protected String mIntentStr;
    protected String mAccountStr;
    protected String mAppVerStr;
    protected String mAlertStr;
    protected String mCarrierStr;
    protected String mDeviceStr;

    /**
     * Assigned only on the pre-Honeycomb branch of onCreateOptionsMenu; newer builds leave both
     * null.
     */
    private Menu                  mMenu = null;
    private SubMenu               mSubMenu = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment returns the view and the container attaches
        // it. setHasOptionsMenu is needed for onCreateOptionsMenu and onOptionsItemSelected to be
        // called at all.
        mView = inflater.inflate(R.layout.notification_support, container, false);
        setHasOptionsMenu(true);
        mCtx = getActivity();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume keeps the values current after the user changes settings
        // elsewhere and comes back.
        loadView();
    }

    protected void loadView() {
        // This one flag picks both the label value and which branch below sets the message text
        // and color.
        boolean pushCapable = Util.isFcmCapable(mCtx);

        TextView pushAvailable = (TextView) mView.findViewById(R.id.pushEnabled);
        if (pushAvailable != null) {
            mPushStr = getString(R.string.pushenabled) + " " + Boolean.toString(pushCapable);
            pushAvailable.setText(mPushStr);
            // Tapping the push-status line opens the confirm dialog in togglePush rather than
            // changing anything directly.
            pushAvailable.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    togglePush();
                }
            });
        }

        int version = Build.VERSION.SDK_INT;
        String versionRelStr = Build.VERSION.RELEASE;
        // For example, release "4.4" with SDK level 19 gives the label followed by " 4.4(19)".
        mVersionStr =  getString(R.string.androidversion) + " " + versionRelStr + "(" + version + ")";

        if (pushCapable) {
            // Show msg with push requirement status
            TextView pushMessage = (TextView)  mView.findViewById(R.id.pushMessage);
            pushMessage.setTextColor(getResources().getColor(android.R.color.black));

            String msg = FcmMessages.getMessage("PUSH_ENABLED");
            // A missing message leaves the view blank instead of passing null to setText.
            if (msg == null) {
                msg = "";
            }

            pushMessage.setText(msg);
        } else {
            TextView pushMessage = (TextView)  mView.findViewById(R.id.pushMessage);
            pushMessage.setTextColor(getResources().getColor(R.color.red));

            String msg = "";
            // A manual disable takes precedence, so the version-based messages are only reached
            // when the user has not turned push off.
            if (FcmUtil.getPushDisabled(mCtx)) {
                msg = FcmMessages.getMessage("PUSH_MANUAL_DISABLE_DIALOG");
            } else {
                // The version is compared against FROYO. At FROYO or above the
                // missing-requirements message is shown; below it, the not-supported message. This
                // branch is reached only when push is not manually disabled.
                if (version >= Build.VERSION_CODES.FROYO) {
                    msg = FcmMessages.getMessage("PUSH_REQUIREMENTS_MISSING");
                } else {
                    msg = FcmMessages.getMessage("PUSH_VERSION_NOT_SUPPORTED");
                }
            }

            if (msg == null) {
                msg = "";
            }
            pushMessage.setText(msg);
        }

        TextView token = (TextView) mView.findViewById(R.id.deviceToken);
        String tok = FcmUtil.getRegistrationId(mCtx);
        // A null or empty token is shown as INVALID here, while generateEmailMessage re-reads it
        // and writes NONE instead.
        if ((tok == null) || tok.equals("")) {
            tok = "INVALID";
        }

        mTokenStr = getString(R.string.devicetoken) + " " + tok;
        token.setText(mTokenStr);

        TextView tokenTime = (TextView) mView.findViewById(R.id.registrationTime);
        mTokenTimeStr = getString(R.string.registrationtime) + " " + FcmUtil.getRegistrationIdTime(mCtx);
        tokenTime.setText(mTokenTimeStr);

        TextView tokenError = (TextView) mView.findViewById(R.id.registrationError);
        String err = FcmUtil.getRegistrationError(mCtx);
        // Both the error and its time fall back to the word None when nothing is stored.
        if ((err != null) && !err.equals("")) {
            mErrorStr = getString(R.string.registrationerror) + " " + err;
        } else {
            mErrorStr = getString(R.string.registrationerror) + " None";
        }
        tokenError.setText(mErrorStr);

        TextView errorTime = (TextView) mView.findViewById(R.id.errorTime);
        String errorTimeS =  FcmUtil.getRegistrationErrorTime(mCtx);
        if ((errorTimeS != null) && !errorTimeS.equals("")) {
            mErrorTimeStr = getString(R.string.errortime) + " " + errorTimeS ;
        } else {
            mErrorTimeStr = getString(R.string.errortime) + " None";
        }
        errorTime.setText(mErrorTimeStr);

        TextView errorMsg = (TextView) mView.findViewById(R.id.errorMessage);
        // err is passed even when it is null or empty, and whatever lookup result comes back null
        // becomes an empty text.
        String errmsg = FcmMessages.getErrorMessage(err);
        if (errmsg == null) {
            errmsg = "";
        }
        errorMsg.setText(errmsg);

        TextView alertsEnabled = (TextView) mView.findViewById(R.id.alertsEnabled);
        // The database is opened and closed around the single fetch, so the flight list is built
        // from data already in memory.
        FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
        db.open();
        List<UtilFlight> flights = db.fetchAllFlightsWithAlert();
        db.close();
        int count = 0;
        StringBuilder flightSB = new StringBuilder();
        // count works only as a first-item flag: the separator goes before every flight except the
        // first, so flights AA 12 and UA 5 give "AA12, UA5", and an empty list leaves just the
        // label and a trailing space.
        for (UtilFlight flight : flights) {
            if (count == 0) {
                count = 1;
            } else {
                flightSB.append(", ");
            }

            flightSB.append(flight.mAirline + flight.mFlightNumber);
        }
        mAlertStr = getString(R.string.alertsenabled) + " " + flightSB.toString();
        alertsEnabled.setText(mAlertStr);

        APIHelper apiHelper = APIHelper.getInstance();
        String[] accounts = apiHelper.getGoogleAccounts(mCtx);
        // Only the number of accounts is reported, never their names.
        mAccountStr = getString(R.string.googleaccounts) + " " + Integer.toString(accounts.length);

        boolean hasIntent = Util.findRegistrationIntent(mCtx);
        mIntentStr = getString(R.string.pushintent) + " " + Boolean.toString(hasIntent);

        // No space is inserted between the label and the version, unlike the other lines.
        mAppVerStr = getString(R.string.appversion) + Util.getAppVersion(mCtx);
        mDeviceStr = getString(R.string.deviceid) + " " + Build.MODEL;
        mCarrierStr = getString(R.string.carrier) + " " + Build.BRAND;
    }

    /**
     * Builds the plain-text support report from the strings cached by loadView plus a few values
     * read fresh. When full is false the event log is left out but its heading is still written.
     */
    protected String generateEmailMessage(boolean full) {
        StringBuilder builder = new StringBuilder();

        builder.append(mPushStr);
        builder.append("\n");

        builder.append("Push Manually Disabled: ");
        // Read live rather than from a cached field, so it reflects the preference at send time.
        boolean disabled = FcmUtil.getPushDisabled(mCtx);
        builder.append(disabled);
        builder.append("\n");

        builder.append(mVersionStr);
        builder.append("\n");
        builder.append(mAccountStr);
        builder.append("\n");
        builder.append(mIntentStr);
        builder.append("\n");
        // The token is fetched again instead of using mTokenStr, so the report can show NONE where
        // the screen shows INVALID.
        String tok = FcmUtil.getRegistrationId(mCtx);
        if ((tok == null) || tok.equals("")) {
            tok = "NONE";
        }

        builder.append(getString(R.string.devicetoken));
        builder.append(" ");
        builder.append(tok);
        builder.append("\n");

        builder.append(mTokenTimeStr);
        builder.append("\n");
        builder.append(mErrorStr);
        builder.append("\n");
        builder.append(mErrorTimeStr);
        builder.append("\n");
        builder.append(mAppVerStr);
        builder.append(" ");
        // Free is tested before Elite, so a build for which both checks are true is reported as
        // Free.
        if (Util.isFree(mCtx)) {
            builder.append("Free");
            builder.append("\n");
        } else if (Util.isElite(mCtx)) {
            builder.append("Elite");
            builder.append("\n");
        } else {
            builder.append("Standard");
            builder.append("\n");
        }

        builder.append(mDeviceStr);
        builder.append("\n");
        builder.append(mCarrierStr);
        builder.append("\n");
        builder.append(mAlertStr);
        builder.append("\n");
        builder.append("\n");
        // The heading is always written; the event entries follow it only when full is true.
        builder.append("Push Event Log:\n");

        if (full) {
            String[] events = FcmEventHistory.getEventHistory(mCtx);
            for (String event : events) {
                builder.append(event);
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Below Honeycomb the three actions are added to one untitled submenu with ids refresh,
        // send and reset in orders 100 to 102, and its item gets the overflow icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // create submenu and add items
            this.mMenu = menu;
            mSubMenu = menu.addSubMenu("");
            mSubMenu.add(0, R.id.menu_refresh, 100, "Refresh");
            mSubMenu.add(0, R.id.menu_send, 101, "Send Email");
            mSubMenu.add(0, R.id.menu_reset, 102, "Reset Push");

            // get submenu item, set icon, and set it to always appear in
            // the action bar
            MenuItem item = mSubMenu.getItem();
            item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            super.onCreateOptionsMenu(menu, inflater);
        } else {
            // Inflate each API menu
            inflater.inflate(R.menu.refresh, menu);
            inflater.inflate(R.menu.support_email_phone, menu);
            inflater.inflate(R.menu.support_reset_push, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean retValue = false;

        switch (id) {
        case R.id.menu_refresh:
            handleRefresh();
            retValue = true;
            break;
        // Both ids lead to the same email flow: menu_send comes from the submenu and menu_email
        // from the inflated resources.
        case R.id.menu_email:
        case R.id.menu_send:
            handleEmail();
            retValue = true;
            break;
        case R.id.menu_reset:
            handlePushReregistration();
            retValue = true;
            break;
        default:
            break;
        }
        // Any id not handled above is passed to the superclass so other menu owners still get it.
        if (!retValue) {
            return super.onOptionsItemSelected(item);
        }

        return retValue;

    }


    protected void handleRefresh() {
        loadView();
        // The toast confirms the reload; it is also shown after the toggle dialog finishes.
        Toast.makeText(mCtx, "Refresh complete", Toast.LENGTH_LONG).show();
    }

    protected void showCreateEmailDialog() {

        // Use the LayoutInflater to inflate the dialog UI
        LayoutInflater inflater = mCtx.getLayoutInflater();
        // A null root is passed because the dialog, not a parent view, hosts this layout.
        View dialogView = inflater.inflate(R.layout.dialog_info_error, null);
        if ( dialogView != null ) {
            AlertDialog.Builder builder=new AlertDialog.Builder(mCtx);

            TextView titleTV = (TextView) dialogView.findViewById(R.id.titlebar);
            TextView detailsTV = (TextView) dialogView.findViewById(R.id.textMessage);
            // The dialog is shown only when both text views exist; if either is missing the tap
            // does nothing.
            if ( titleTV != null && detailsTV != null ) {

                titleTV.setText("Create Email");

                Resources res = getResources();
                String emailMsg =  res.getString(R.string.pushemail);

                detailsTV.setText(emailMsg);

                builder.setView(dialogView);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {

                        // ACTION_SEND with text/plain lets any app that handles plain-text sharing
                        // receive the report.
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");

                        /* Fill it with Data */
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@helpdesk.example" });

                        StringBuilder sb = new StringBuilder();
                        // The subject is the app name, the tier word padded with spaces, and the
                        // version, so a Standard build with version 3.2 gives the name followed by
                        // " Standard 3.2".
                        sb.append("FlightView");

                        if (Util.isFree(mCtx)) {
                            sb.append(" Free ");
                        } else if (Util.isElite(mCtx)) {
                            sb.append(" Elite ");
                        } else {
                            sb.append(" Standard ");
                        }
                        sb.append(Util.getAppVersion(mCtx));

                        String subject = sb.toString();

                        //put the Subject in the intent
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

                        // Passing true includes the stored push event history in the body.
                        String theMsg = generateEmailMessage(true);

                        //put the message in the intent
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, theMsg);

                        // The chooser lets the user pick which app sends the message.
                        startActivity(Intent.createChooser(emailIntent, "Send email"));

                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        // Cancel only dismisses the dialog; nothing is saved or sent.
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        }
    }

    /**
     * Kept as a separate hook so the menu handler calls one method for both email ids.
     */
    protected void handleEmail() {
        showCreateEmailDialog();
    }

    protected void handlePushReregistration() {
        if (Util.isFcmCapable(mCtx)) {
            // The event is logged first so the reset appears in the emailed history, and the
            // upgrade flag is cleared before registering.
            FcmEventHistory.addEvent(mCtx, "Manual Push Reset");
            FcmUtil.setPushUpgradeComplete(mCtx, false);
            FcmUtil.register(mCtx);

            Toast.makeText(mCtx, "Registration service started successfully...refresh page for result", Toast.LENGTH_LONG).show();
            // loadView runs right away, so it shows whatever registration state is stored at that
            // moment; the toast asks for a later refresh to see the result.
            loadView();

        } else {
            Toast.makeText(mCtx, "Your device does not support push or it is disabled", Toast.LENGTH_LONG).show();
        }
    }


    protected void togglePush() {
        // The current preference only picks the prompt wording here; the Yes handler reads it
        // again.
        boolean disabled = FcmUtil.getPushDisabled(mCtx);
        String msg = null;

        if (disabled) {
            msg = mCtx.getString(R.string.togglepushon_dialog);
        } else {
            msg = mCtx.getString(R.string.togglepushoff_dialog);
        }

        // Use the LayoutInflater to inflate the dialog UI
        LayoutInflater inflater = mCtx.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_info_error, null);
        if ( dialogView != null ) {
            AlertDialog.Builder builder=new AlertDialog.Builder(mCtx);

            TextView titleTV = (TextView) dialogView.findViewById(R.id.titlebar);
            TextView detailsTV = (TextView) dialogView.findViewById(R.id.textMessage);
            if ( titleTV != null && detailsTV != null ) {
                titleTV.setText("Toggle Push Notifications");
                detailsTV.setText(msg);

                builder.setView(dialogView);

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        // Re-read at click time so the action matches the preference as it stands
                        // when the user confirms, not when the dialog opened.
                        boolean disabled = FcmUtil.getPushDisabled(mCtx);

                        if (disabled) {
                            Log.d(TAG, "Manual Push Enable");
                            FcmUtil.setPushDisabled(mCtx, false);

                            Log.d(TAG, "Registering for Push and setting preference to register saved flights with FV server");
                            // Turning push back on registers again and starts CleanupAlertsRunner
                            // on a new background thread so that work stays off the UI thread.
                            FcmUtil.register(mCtx);
                            new Thread(new CleanupAlertsRunner(mCtx)).start();
                        } else {
                            Log.d(TAG, "Manual Push Disable");
                            FcmUtil.setPushDisabled(mCtx, true);
                            // Kick off alarm to do polling
                            Log.d(TAG, "Enabling polling service for flight status updates");
                            // With push off, flight status has to be polled instead, so the next
                            // update alarm is scheduled here.
                            FlightStatusIntentService.setAlarmForNextUpdate(mCtx);
                        }
                        // Reloads the screen so the push line and messages show the new state, and
                        // shows the refresh toast.
                        handleRefresh();

                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        }
    }
}
