/*
 * Collects view and dialog utilities: colour tinting and darkening, keyboard hiding,
 * required-field markers, spinner and swipe-refresh setup, a one-field input dialog that reports
 * back through CustomAlertListener, convert-view tag checks for list adapters, progress dialogs,
 * and a view-ID generator. The only mutable shared state is the AtomicInteger behind
 * generateViewId. The other methods act only on the objects passed to them.
 */
package com.au.talrevio.tiqbiz.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * View-related helpful methods.
 *
 */
public class ViewHelper {
    private static final String TAG = ViewHelper.class.getCanonicalName();

    public static int getTbGreenColor() {
        // An opaque colour from red 139, green 195, blue 74, rebuilt on each call.
        return Color.argb(255, 139, 195, 74);
    }

    public static void tintTbGreen(ImageButton imageButton) {
        imageButton.setColorFilter(getTbGreenColor());
    }

    public static void tintThinButtonBorder(Context context, LayerDrawable buttonDrawable, int color) {
        // The layer with id border_item must be a GradientDrawable, otherwise the cast fails.
        GradientDrawable shape = (GradientDrawable) buttonDrawable.findDrawableByLayerId(R.id.border_item);
        // The stroke is 1dp wide, converted to pixels for the device density.
        shape.setStroke(DeviceScreenHelper.convertDpToPx(context, 1), color);
    }

    public static int darkenColor(int color, float fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the HSV value is scaled. Example: a value of 0.8 with fraction 0.25 becomes 0.6. A
        // fraction of 0 leaves the colour unchanged, and 1 gives black.
        hsv[2] *= (1f - fraction);
        return Color.HSVToColor(hsv);
    }

    public static void hideSoftKeyboard(Activity activity) {
        // getCurrentFocus can be null; the overload below handles that after updating the window
        // mode.
        hideSoftKeyboard(activity, activity.getCurrentFocus());
    }

    public static void hideSoftKeyboard(Activity activity, View rootView) {
        // The window's soft-input mode is set even when no view is given, so the keyboard stays
        // hidden when focus changes.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (rootView == null) {
            return;
        }

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the window token of the given view.
        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    public static void setTextViewAsRequired(TextView... textViews) {
        for (TextView textView : textViews) {
            String existingText = textView.getText().toString();
            // The existing text goes through Html.fromHtml, so any markup in it is parsed. Calling
            // this twice on the same view appends a second asterisk.
            textView.setText(Html.fromHtml(existingText + " <font color='red'>*</font>"));
        }
    }

    public static void createSpinner(Context context, Spinner spinner, String[] spinnerValues, AdapterView.OnItemSelectedListener onItemSelectedListener) {
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                context,
                R.layout.tiqbiz_spinner,
                spinnerValues);
        // The dropdown rows use their own layout, separate from the closed spinner's layout.
        spinnerAdapter.setDropDownViewResource(R.layout.tiqbiz_spinner_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(onItemSelectedListener);
    }

    public static void setWelcomeButtonEnabled(Context context, Button button, boolean enabled) {
        // With no context, resources cannot be loaded, so the button is left unchanged.
        if (context == null) {
            return;
        }

        button.setEnabled(enabled);
        if (enabled) {
            button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_green_thin));
            button.setTextColor(context.getResources().getColor(R.color.tiqbiz_green));
        } else {
            button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_grey_thin));
            button.setTextColor(context.getResources().getColor(R.color.text_light_grey));
        }
    }

    public static void configureSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        // Set Tiqbiz colors
        swipeRefreshLayout.setColorSchemeResources(R.color.tiqbiz_green,
                R.color.text_light_grey);
    }

    public static void showSwipeRefreshLayout(final SwipeRefreshLayout swipeRefreshLayout) {
        // Posting defers setRefreshing until the view's queue runs, after it has been attached and
        // laid out; a direct call before then may not show the indicator.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
    }

    public interface CustomAlertListener {
        /**
         * Receives the EditText itself, so the callback reads the entered text and can set errors
         * on it.
         */
        void onSaveClicked(EditText valueEditText);
    }

    public static void showCustomAlert(final Context context, String title, String body, final String buttonText, String defaultValue, final CustomAlertListener listener) {
        // Inflated with no parent because the AlertDialog hosts the view through setView.
        View customAlertView = LayoutInflater.from(context).inflate(R.layout.alert_custom, null);
        final TextView titleTextView = customAlertView.findViewById(R.id.title_text_view);
        final TextView bodyTextView = customAlertView.findViewById(R.id.body_text_view);
        final EditText valueEditText = customAlertView.findViewById(R.id.value_edit_text);

        titleTextView.setText(title);

        // An empty or null body hides the body view so it takes no space.
        if (!TextUtils.isEmpty(body)) {
            bodyTextView.setText(body);
            bodyTextView.setVisibility(View.VISIBLE);
        } else {
            bodyTextView.setVisibility(View.GONE);
        }

        valueEditText.setText(defaultValue);

        new AlertDialog.Builder(context)
                .setView(customAlertView)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button reaches the listener; Cancel just dismisses the
                        // dialog.
                        listener.onSaveClicked(valueEditText);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * True only when the tag is an Integer equal to tagId. Example: a null view, a missing tag or
     * a String tag each give false.
     */
    public static boolean convertViewHasTag(View convertView, int tagId) {
        if (convertView == null) {
            return false;
        }

        if (convertView.getTag() == null) {
            return false;
        }

        Object convertViewTag = convertView.getTag();

        if (!(convertViewTag instanceof Integer)) {
            return false;
        }

        int convertViewTagId = ((Integer) convertViewTag).intValue();

        return convertViewTagId == tagId;
    }

    /**
     * Returns the dialog unshown, with a determinate horizontal bar capped at max. The caller
     * shows it and advances the progress.
     */
    public static ProgressDialog createIndeterminateProgressDialog(Context context, String title, String body, int max) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(body);
        progressDialog.setMax(max);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return progressDialog;
    }

    public static void dismissProgressDialog(ProgressDialog progressDialog) {
        // A null dialog, or one that is not currently showing, is skipped.
        if (progressDialog == null || !progressDialog.isShowing()) {
            return;
        }

        try {
            // dismiss can throw if the dialog's window is already gone; the failure is only logged
            // as a warning.
            progressDialog.dismiss();
        } catch (Exception e) {
            Log.w(TAG, "Could not dismiss ProgressDialog", e);
        }
    }

    /**
     * Starts at 1, so the first generated ID is 1.
     */
    private static final AtomicInteger nextGeneratedViewId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {@link View#setId(int)}. This value will not collide with
     * ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // Compare-and-set retry loop: if another thread changes the counter between get and
        // compareAndSet, the loop reads it again.
        for (; ; ) {
            final int result = nextGeneratedViewId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            // Example: when the counter holds 0x00FFFFFF, that value is returned and 1 is stored,
            // so IDs stay within 1 to 0x00FFFFFF.
            if (nextGeneratedViewId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
