/*
 * Keeps the migration form usable while the soft keyboard is open. On each global layout it
 * estimates the keyboard height from the window's visible frame. Above a 100dp threshold it slides
 * the root layout up and shrinks it; below the threshold it puts the layout back in place.
 * MigrationActivity.onCreate registers it on the root layout.
 */
package com.au.talrevio.tiqbiz.activities.migration;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;

public class MigrationLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final MigrationActivity activity;

    private LinearLayout rootLayout;
    private final RelativeLayout headerLayout;

    private int previousKeyboardHeight = 0;

    public MigrationLayoutListener(MigrationActivity activity) {
        this.activity = activity;

        this.rootLayout = activity.findViewById(R.id.migration_root_layout);
        this.headerLayout = activity.findViewById(R.id.header_layout);
    }

    @Override
    public void onGlobalLayout() {
        Rect visibleFrame = new Rect();
        rootLayout.getWindowVisibleDisplayFrame(visibleFrame);
        int screenHeight = rootLayout.getRootView().getHeight();
        // Screen height minus visible frame height; for example, a 1920px screen with a 1120px
        // visible frame gives 800. Any bar area outside the frame is counted too.
        int keyboardHeight = screenHeight - (visibleFrame.bottom - visibleFrame.top);

        // Skips repeated passes, including the layout pass that setLayoutParams in
        // resizeRootLayout itself causes.
        if (keyboardHeight == previousKeyboardHeight) {
            return;
        }

        if (keyboardHeight > DeviceScreenHelper.convertDpToPx(activity, 100)) {

            // Moves the layout up so only 48dp of the header stays on screen. For example, a 400px
            // header with 48dp equal to 144px gives y = -256, and the height becomes 1920 + 256 -
            // 800 = 1376, so the bottom ends at 1120.
            int headerOffset = -(headerLayout.getHeight() - DeviceScreenHelper.convertDpToPx(activity, 48));

            moveRootLayout(headerOffset);
            resizeRootLayout(screenHeight + -headerOffset - keyboardHeight);
        } else {
            moveRootLayout(0);
            resizeRootLayout(screenHeight - keyboardHeight);
        }

        previousKeyboardHeight = keyboardHeight;
    }

    private void moveRootLayout(int yValue) {
        rootLayout.setY(yValue);
    }

    private void resizeRootLayout(int height) {
        final ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
        layoutParams.height = height;
        rootLayout.setLayoutParams(layoutParams);
    }
}
