/*
 * Image view that draws its content clipped to a rounded rectangle with 30dp corners;
 * MigrationActivity uses it for the avatar preview. The clip path is rebuilt from the view's
 * current size on every draw.
 */
package com.au.talrevio.tiqbiz.activities.migration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;

public class MigrationAvatarImageView extends ImageView {
    public MigrationAvatarImageView(Context context) {
        super(context);
    }

    public MigrationAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MigrationAvatarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        float radius = DeviceScreenHelper.convertDpToPx(getContext(), 30);
        Path clipPath = new Path();
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The clip is set before super.onDraw, so the image itself is cut to the rounded shape.
        canvas.clipPath(clipPath);

        super.onDraw(canvas);
    }
}
