/*
 * Detects the soft keyboard by comparing the window's visible height with the full root height on
 * each global layout. The constructor registers the listener with the view tree observer, so
 * creating one is enough to start callbacks. The first layout calls initializeFragments once.
 * Later layouts report shown or hidden only when the computed keyboard height changes.
 */
package com.au.talrevio.tiqbiz.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;

public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface OnLayoutChangedListener {
        void onKeyboardShown(int totalScreenHeight, int keyboardHeight);
        void onKeyboardHidden(int totalScreenHeight, int keyboardHeight);
        void initializeFragments();
    }

    private final Context context;
    private final View rootView;
    private final OnLayoutChangedListener listener;
    private boolean viewLaidOut = false;

    private int previousKeyboardHeight = 0;

    public LayoutListener(Context context, View rootView, OnLayoutChangedListener listener) {
        this.context = context;
        this.rootView = rootView;
        this.listener = listener;
        this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        if (!viewLaidOut) {
            listener.initializeFragments();
            viewLaidOut = true;
        }

        Rect visibleFrame = new Rect();
        //visibleFrame will be populated with the coordinates of your view that are still visible.
        rootView.getWindowVisibleDisplayFrame(visibleFrame);

        int screenHeight = rootView.getRootView().getHeight();
        // For example, a 1920 px root with a visible frame from 0 to 1200 gives 720 px; any system
        // bar outside the frame is counted too.
        int keyboardHeight = screenHeight - (visibleFrame.bottom - visibleFrame.top);

        // previousKeyboardHeight starts at 0, so the first layout reports only a nonzero height,
        // and repeated layouts at the same height report nothing.
        if (keyboardHeight == previousKeyboardHeight) {
            return;
        }

        // Heights up to 100 dp count as hidden, so a small gap such as a system bar is not taken
        // for a keyboard.
        if (keyboardHeight > DeviceScreenHelper.convertDpToPx(context, 100)) {
            listener.onKeyboardShown(screenHeight, keyboardHeight);
        } else {
            listener.onKeyboardHidden(screenHeight, keyboardHeight);
        }

        previousKeyboardHeight = keyboardHeight;
    }
}
