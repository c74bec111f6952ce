/*
 * Builds the two favourites dialogs on top of the activity passed to the constructor: a
 * confirm-before-delete alert and a bottom-sheet form for adding a route. The form fills its two
 * autocomplete fields from the airport database and parses the picked suggestion into one
 * FavouriteRoute shared by the click listeners. On save it hands that route to RealmController,
 * which must already hold an instance, and then notifies the caller. A global-layout listener on
 * the form lifts it while the soft keyboard is open and puts it back when the keyboard closes.
 */
package com.belnovia.favourites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.belnovia.db.AirportDbHelper;
import com.belnovia.flightview.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavouriteDialogUtils {
    /**
     * Context for every dialog, string lookup and database helper this class creates; it is set
     * once by the constructor.
     */
    private Activity activity;

    /**
     * Asks before removing a route. The dialog deletes nothing itself: Delete calls deleteTapped
     * and then dismisses, while Cancel only dismisses.
     */
    void askDeletion(final FavouriteRoute route, final RemoveFavouriteCallback removeFavouriteCallback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle("Delete")
                .setMessage(activity.getString(R.string.delete_favourte, route.getFromAirport(), route.getToAirport()))
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeFavouriteCallback.deleteTapped();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        // Button colours are set in the show listener because AlertDialog creates its buttons when
        // it is shown, so calling getButton before that could return null.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }
        });
        alertDialog.show();
    }

    // Notified after a favourite route has been saved from the dialog.
    public interface OnFavouriteSave {
        public void onFavouriteSaved();
    }

    public FavouriteDialogUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the add-favourite form and wires its listeners; the listener passed in is called only
     * after a route has been stored and the dialog dismissed.
     */
    public void showDialog(final OnFavouriteSave favouriteSaveListener) {
        final Dialog dialog = new Dialog(activity, R.style.BottomSheetDialogTheme);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Because the dialog cannot be cancelled, Back and outside taps do not close the form;
        // apart from saving, the root layout click listener below is the way out.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_add_favourite);
        final AutoCompleteTextView fromField, toField;
        Button button;

        fromField = (AutoCompleteTextView) dialog.findViewById(R.id.edt_departure);
        toField = (AutoCompleteTextView) dialog.findViewById(R.id.edt_arrival);
        button = (Button) dialog.findViewById(R.id.btn_save);

        // The helper is opened for this one query and closed before the adapter is built, so the
        // suggestions are a snapshot taken when the form opens.
        AirportDbHelper dbHelper = new AirportDbHelper(activity);
        dbHelper.open();
        List<Map<String, String>> airportMap = dbHelper.fetchAllAirportSearchnamesList();
        dbHelper.close();

        List<String> airportStrings = new ArrayList<String>();

        // Each row contributes only its searchname value, and both fields then share one adapter
        // over this list.
        for (Map e : airportMap) {
            airportStrings.add((String) e.get("searchname"));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.select_dialog_item, airportStrings);

        // A threshold of 1 shows suggestions as soon as one character is typed.
        fromField.setThreshold(1);
        fromField.setAdapter(adapter);
        toField.setThreshold(1);
        toField.setAdapter(adapter);

        // Both item listeners and the save button capture this one route object, so picking again
        // in a field overwrites that side's values.
        final FavouriteRoute favRoute = new FavouriteRoute();

        fromField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A suggestion is read as code-city,rest: a made-up entry "ABC-Sometown, Land"
                // gives the airport "ABC" and the city "Sometown".
                favRoute.setFromAirport(parent.getItemAtPosition(position).toString().split("-")[0]);
                favRoute.setFromCity(parent.getItemAtPosition(position).toString().split("-")[1].split(",")[0]);
            }
        });

        toField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                favRoute.setToAirport(parent.getItemAtPosition(position).toString().split("-")[0]);
                favRoute.setToCity(parent.getItemAtPosition(position).toString().split("-")[1].split(",")[0]);
            }
        });
        final View rootLayout = dialog.findViewById(R.id.root_layout);
        // Only the inner dialog_layout is moved by the keyboard listener; root_layout stays in
        // place and serves as the tap-to-close area.
        checkKeyboardVisibilityForDialog(dialog.findViewById(R.id.dialog_layout));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Typing text without choosing a suggestion leaves the route fields null, so the
                // tap is ignored until the item listeners have set the fields checked here.
                if (favRoute.getFromAirport() == null || favRoute.getFromCity() == null
                        || favRoute.getToAirport() == null || favRoute.getToAirport() == null)
                    return;

                // addFavouriteRoute assigns the next id before storing, so no id is needed here.
                // The caller is notified after dismissal, when the new entry is already in Realm.
                RealmController.getInstance().addFavouriteRoute(favRoute);
                dialog.dismiss();
                favouriteSaveListener.onFavouriteSaved();
                Log.d("favourite routes", RealmController.getInstance().getFavouriteRoutes().toString());
            }
        });
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The boolean sits in a one-element array so the anonymous listener can change it, and the
     * starting translation is kept for restoring later; the listener stays registered for the life
     * of the view.
     */
    private void checkKeyboardVisibilityForDialog(final View layout) {
        final boolean[] isKeyboardShowing = {false};
        final float layoutTransY = layout.getTranslationY();
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                layout.getWindowVisibleDisplayFrame(r);
                int screenHeight = layout.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // Example: a root height of 2000 px and a visible bottom of 1200 px give an 800 px
                // keypad, which is above the 300 px cut-off, so the keyboard counts as open.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    if (!isKeyboardShowing[0]) {
                        isKeyboardShowing[0] = true;
                        // The expression equals -0.2 times the keypad height, so an 800 px keypad
                        // lifts the layout by 160 px; the flag makes the lift happen once per
                        // opening rather than on every layout pass.
                        layout.setTranslationY((float) (keypadHeight * -1 + keypadHeight * 0.8));
                    }
                } else {
                    // keyboard is closed
                    if (isKeyboardShowing[0]) {
                        isKeyboardShowing[0] = false;
                        // Restores the translation captured at registration, undoing the lift.
                        layout.setTranslationY(layoutTransY);
                    }
                }
            }
        });
    }

    /**
     * Implemented by the caller of askDeletion, which does the actual removal when Delete is
     * tapped.
     */
    interface RemoveFavouriteCallback {
        void deleteTapped();
    }
}
