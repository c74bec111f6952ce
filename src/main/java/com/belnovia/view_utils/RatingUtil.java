/*
 * Shows the in-app rating dialog and routes the user by score. One second after the last star
 * change, four stars or more reveal a store prompt and anything lower reveals a comment box. Both
 * paths end on a thank-you panel that closes on tap, and the comment path also hides the keyboard
 * and posts the text through APIClient. The score and the "show_review_dialog" flag are kept
 * through SharedPreferencesUtil, and the flag is also cleared on every dismissal.
 */
package com.belnovia.view_utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnovia.fcm.SharedPreferencesUtil;
import com.belnovia.flightview.R;
import com.belnovia.review_request_retrofit.APIClient;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RatingUtil {
    Activity activity;
    /**
     * The preferences wrapper that stores the chosen score and the dialog flag.
     */
    SharedPreferencesUtil sharedPreferencesUtil;

    public RatingUtil(Activity activity) {
        this.activity = activity;
        sharedPreferencesUtil = new SharedPreferencesUtil(activity);
    }

    /**
     * Each call builds a new dialog; the rating, store, comment and thank-you steps are panels
     * switched by visibility inside one content view.
     */
    public void showRatingDialog(View view) {
        final Dialog ratingDialog = new Dialog(activity, R.style.BottomSheetDialogTheme);
        ratingDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ratingDialog.setContentView(R.layout.rating_dialog);

        // A one-element array so the delayed runnable can record the chosen score.
        final float[] score = {0.f};

        RatingBar ratingBar = ratingDialog.findViewById(R.id.ratingBar);
        final LinearLayout layoutComment = ratingDialog.findViewById(R.id.layout_comment);
        TextView txtNotNow = ratingDialog.findViewById(R.id.txt_not_now);
        TextView notRightNow = ratingDialog.findViewById(R.id.not_right_now);
        final LinearLayout layoutRedirectPlayStore = ratingDialog.findViewById(R.id.layout_redirect_playstore);
        final LinearLayout layoutStar = ratingDialog.findViewById(R.id.layout_star);
        TextView yesButton = ratingDialog.findViewById(R.id.yes);
        final Button button = ratingDialog.findViewById(R.id.submit_button);
        final LinearLayout layoutThankYou = ratingDialog.findViewById(R.id.layout_thank_you);
        final View popup = ratingDialog.findViewById(R.id.popup);
        final ScrollView dialogScroll = ratingDialog.findViewById(R.id.dialog_scroll);
        final EditText edtComment = ratingDialog.findViewById(R.id.edt_feedback);

        // Looks up the same id as layoutRedirectPlayStore, so both names point at one view: the
        // one the rating reveals and the Yes button hides.
        final LinearLayout layoutRedirectPlayStore2 = ratingDialog.findViewById(R.id.layout_redirect_playstore);

        TextView txtNotRightNow = ratingDialog.findViewById(R.id.txt_not_right_now);

        txtNotRightNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingDialog.dismiss();
            }
        });

        // Handler on the creating thread's looper, used to debounce star changes.
        final Handler ratingHandler = new Handler();
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, final float rating, boolean fromUser) {

                // Dropping pending runnables means only the last change within 1000 ms takes
                // effect: tapping 2 and then 5 stars inside a second acts only on 5.
                ratingHandler.removeCallbacksAndMessages(null);
                ratingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutStar.setVisibility(View.GONE);
                        score[0] = rating;
                        // A rating of 4.0 or above goes to the store prompt, while 3.5 shows the
                        // comment box.
                        if (rating >= 4.f) layoutRedirectPlayStore2.setVisibility(View.VISIBLE);
                        else layoutComment.setVisibility(View.VISIBLE);

                        // The score is saved and the flag cleared as soon as a rating takes
                        // effect, not only when the dialog is dismissed.
                        sharedPreferencesUtil.putFloat("rating", rating);
                        sharedPreferencesUtil.putBoolean("show_review_dialog", false);
                        layoutStar.setVisibility(View.GONE);
                    }
                }, 1000);
            }
        });

        txtNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingDialog.dismiss();
            }
        });

        notRightNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingDialog.dismiss();
            }
        });

        // Switches to the thank-you panel before opening the store page, and only from then does a
        // tap on popup close the dialog.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutRedirectPlayStore.setVisibility(View.GONE);
                layoutThankYou.setVisibility(View.VISIBLE);
                popup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ratingDialog.dismiss();
                    }
                });

                // ACTION_VIEW on a market URI is handled by whichever store app claims that
                // scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belnovia.flightview_free"));
                activity.startActivity(intent);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The thank-you panel is shown before the request is sent, and the UI never reacts
                // to its outcome.
                layoutComment.setVisibility(View.GONE);
                layoutThankYou.setVisibility(View.VISIBLE);
                // hideKeyboard works from the activity's focused view; the next line hides the
                // keyboard again using the comment field's window token, since that field lives in
                // the dialog's own window.
                hideKeyboard();
                ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edtComment.getWindowToken(), 0);
                postReview(edtComment.getText().toString());
                popup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ratingDialog.dismiss();
                    }
                });
            }
        });
        // The rating bar is measured, the comment layout moved and the scroll view scrolled.
        checkKeyboardVisibilityForDialog(ratingBar, layoutComment, dialogScroll, view);
        ratingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs however the dialog closes, including the not-now links and popup taps.
                sharedPreferencesUtil.putBoolean("show_review_dialog", false);
            }
        });
        ratingDialog.show();
    }

    /**
     * With nothing focused, a fresh View stands in so that there is still an object to ask for a
     * window token.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        if (focusedView == null) {
            focusedView = new View(activity);
        }
        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    /**
     * Sends {"text": comment} asynchronously. Both callbacks only print an empty line, so success
     * and failure look the same to the user.
     */
    private void postReview(String text) {
        APIClient.APIInterface apiInterface = APIClient.getClient().create(APIClient.APIInterface.class);

        HashMap<String, String> map = new HashMap<>();
        map.put("text", text);

        Call<Object> call = apiInterface.postReview(map);
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                System.out.println();
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                System.out.println();
            }
        });
    }

    /**
     * Uses the same open-keyboard test as the favourites dialog; the baseline translation is read
     * from view, the rating bar, when the listener is registered.
     */
    private void checkKeyboardVisibilityForDialog(final View view, final View layout, final ScrollView scrollView, final View popup) {
        final boolean[] isKeyboardShowing = {false};
        final float layoutTransY = view.getTranslationY();
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                int screenHeight = view.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    if (!isKeyboardShowing[0]) {
                        isKeyboardShowing[0] = true;
                        // Lifts the comment layout by 20% of the keypad height and scrolls the
                        // dialog to its end, once per keyboard opening.
                        layout.setTranslationY((float) (keypadHeight * -1 + keypadHeight * 0.8));
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                } else {
                    // keyboard is closed
                    if (isKeyboardShowing[0]) {
                        isKeyboardShowing[0] = false;
                        // Sets layout back to the baseline that was read from view.
                        layout.setTranslationY(layoutTransY);
                    }
                }
            }
        });
    }
}
