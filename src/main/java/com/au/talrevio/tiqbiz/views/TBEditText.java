/*
 * An EditText with the same regular-font rule as TBButton, plus a hook for the back key. The font
 * is loaded once into a static shared typeface, skipped on hdpi-or-lower screens, and not applied
 * in edit mode. onKeyPreIme sees the back key before the input method handles it, so a back press
 * that closes the keyboard is still reported to the OnBackPressListener.
 */
package com.au.talrevio.tiqbiz.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.au.talrevio.tiqbiz.Constants;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;

public class TBEditText extends EditText {
    private static Typeface typeFaceCache;

    public static interface OnBackPressListener {
        void onBackPressed();
    }

    private OnBackPressListener onBackPressListener;

    /**
     * Holds one listener; a new one replaces the old, and null turns the callback off.
     */
    public void setOnBackPressListener(OnBackPressListener onBackPressListener) {
        this.onBackPressListener = onBackPressListener;
    }

    public TBEditText(Context context) {
        super(context);
        init(context);
    }

    public TBEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TBEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (DeviceScreenHelper.isHdpiOrLower(context)) {
            return;
        }

        // Shared by all instances, so the asset is read only on the first non-hdpi construction.
        if (typeFaceCache == null) {
            typeFaceCache = Typeface.createFromAsset(context.getAssets(), Constants.REGULAR_FONT);
        }

        if (!isInEditMode()) {
            setTypeface(typeFaceCache);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release counts, so one back press runs the listener once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (onBackPressListener != null)
                onBackPressListener.onBackPressed();
        }

        // Returning false leaves the event unconsumed, so the keyboard still closes and normal
        // back handling goes on.
        return false;
    }
}
