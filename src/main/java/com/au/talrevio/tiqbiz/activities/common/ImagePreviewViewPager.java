package com.au.talrevio.tiqbiz.activities.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * ViewPager for the zoomable image pages. A pinch that lifts one finger can leave the pager with a
 * pointer index the event no longer holds; that gesture is dropped instead of crashing the app.
 */
public class ImagePreviewViewPager extends ViewPager {
    private static final String TAG = ImagePreviewViewPager.class.getCanonicalName();

    public ImagePreviewViewPager(Context context) {
        super(context);
    }

    public ImagePreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Dropped a multi-touch event", e);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Dropped a multi-touch event", e);
            return false;
        }
    }
}
