/*
 * Recolours the filled shape inside a badge view's layered background.
 */
package com.au.talrevio.tiqbiz.activities.home.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import com.au.talrevio.tiqbiz.R;

public class PostComponentHelper {

    public static void setBadgeBackgroundColour(Activity activity, View view, int colour) {
        // mutate() keeps the colour change from reaching other views that share the drawable's
        // state. The background must be a LayerDrawable whose background_item layer is a
        // GradientDrawable, or the casts throw.
        LayerDrawable layerDrawable = (LayerDrawable) view.getBackground().mutate();
        tintPostComponentBackground(activity, layerDrawable, colour);
        view.setBackgroundDrawable(layerDrawable);
    }

    private static void tintPostComponentBackground(Context context, LayerDrawable layerDrawable, int colour) {
        GradientDrawable shape = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background_item);
        shape.setColor(colour);
    }

}
