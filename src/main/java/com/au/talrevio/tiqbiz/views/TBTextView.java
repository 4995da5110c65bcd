/*
 * A TextView that switches to the app's regular, bold or icon font, each loaded lazily into its
 * own static Typeface shared by all instances. On creation, init keeps the bold or regular choice
 * from the style the super constructor applied from XML. Callers can switch later with the public
 * setters. On hdpi-or-lower screens the regular and bold setters fall back to the system typeface
 * in the matching style. setIconTypeFace uses the icon font at every density. Asset fonts are not
 * applied in edit mode.
 */
package com.au.talrevio.tiqbiz.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.Constants;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;

public class TBTextView extends TextView {
    private static Typeface regularTypeFaceCache;
    private static Typeface boldTypeFaceCache;
    private static Typeface iconTypeFaceCache;

    public TBTextView(Context context) {
        super(context);
        init(context);
    }

    public TBTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TBTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(Context context) {
        // getTypeface reflects any textStyle from the layout, so XML bold maps to the bold asset
        // font; a null typeface counts as regular.
        if (getTypeface() != null && getTypeface().isBold()) {
            setBoldTypeFace(context);
        } else {
            setRegularTypeFace(context);
        }
    }

    public void setRegularTypeFace(Context context) {
        if (DeviceScreenHelper.isHdpiOrLower(context)) {
            // A null family with a style selects the default typeface in that style.
            setTypeface(null, Typeface.NORMAL);
            return;
        }

        Typeface typeface = getRegularTypeFace(context);
        if (!isInEditMode()) {
            setTypeface(typeface);
        }
    }

    public void setBoldTypeFace(Context context) {
        if (DeviceScreenHelper.isHdpiOrLower(context)) {
            setTypeface(null, Typeface.BOLD);
            return;
        }

        Typeface typeface = getBoldTypeFace(context);
        if (!isInEditMode()) {
            setTypeface(typeface);
        }
    }

    /**
     * Unlike the other setters this has no density check, so the icon font is used on every
     * screen.
     */
    public void setIconTypeFace(Context context) {
        Typeface typeface = getIconTypeFace(context);
        if (!isInEditMode()) {
            setTypeface(typeface);
        }
    }

    private Typeface getRegularTypeFace(Context context) {
        if (regularTypeFaceCache == null) {
            regularTypeFaceCache = Typeface.createFromAsset(context.getAssets(), Constants.REGULAR_FONT);
        }

        return regularTypeFaceCache;
    }

    private Typeface getBoldTypeFace(Context context) {
        if (boldTypeFaceCache == null) {
            boldTypeFaceCache = Typeface.createFromAsset(context.getAssets(), Constants.BOLD_FONT);
        }

        return boldTypeFaceCache;
    }

    /**
     * Like the other getters, this creates its font at most once and reuses it afterwards.
     */
    private Typeface getIconTypeFace(Context context) {
        if (iconTypeFaceCache == null) {
            iconTypeFaceCache = Typeface.createFromAsset(context.getAssets(), Constants.ICON_FONT);
        }

        return iconTypeFaceCache;
    }

}
