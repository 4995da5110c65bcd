/*
 * A Button that applies the app's regular font from assets, except on hdpi-or-lower screens, where
 * the default typeface stays. The font is loaded once into a static field that every instance
 * shares. Each constructor ends in init. In the layout editor the font is loaded but not applied.
 */
package com.au.talrevio.tiqbiz.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.au.talrevio.tiqbiz.Constants;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;

public class TBButton extends Button {
    private static Typeface typeFaceCache;

    public TBButton(Context context) {
        super(context);
        init(context);
    }

    public TBButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TBButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(Context context) {
        if (DeviceScreenHelper.isHdpiOrLower(context)) {
            return;
        }

        // Loaded lazily on the first construction above hdpi, so the asset is read only once.
        if (typeFaceCache == null) {
            typeFaceCache = Typeface.createFromAsset(context.getAssets(), Constants.REGULAR_FONT);
        }

        if (!isInEditMode()) {
            setTypeface(typeFaceCache);
        }
    }

}
