package com.au.talrevio.tiqbiz.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * TBEditText with a clear control at its end, shown while the field holds text. Tapping it
 * empties the field and tells the OnClearedTextListener.
 */
public class TBClearableEditText extends TBEditText {

    public interface OnClearedTextListener {
        void onClearedText();
    }

    private Drawable clearDrawable;
    private OnClearedTextListener onClearedTextListener;

    public TBClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // One line high, so the control doesn't make the field taller.
        clearDrawable.setBounds(0, 0, getLineHeight(), getLineHeight());
        updateClearControl();
    }

    public void setOnClearedTextListener(OnClearedTextListener onClearedTextListener) {
        this.onClearedTextListener = onClearedTextListener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearControl();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean onClearControl = getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getCompoundPaddingRight();

        if (onClearControl && event.getAction() == MotionEvent.ACTION_UP) {
            setText("");
            if (onClearedTextListener != null) {
                onClearedTextListener.onClearedText();
            }
            return true;
        }

        return super.onTouchEvent(event);
    }

    private void updateClearControl() {
        // TextView reports the XML text before init has loaded the drawable.
        if (clearDrawable == null) {
            return;
        }

        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? clearDrawable : null, drawables[3]);
    }
}
