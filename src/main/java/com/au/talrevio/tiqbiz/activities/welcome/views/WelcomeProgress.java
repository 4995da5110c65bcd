/*
 * Swaps a button's label for a progress bar while work runs. show blanks and disables the button
 * and shows the bar, and dismiss restores the label, re-enables the button and hides the bar.
 */
package com.au.talrevio.tiqbiz.activities.welcome.views;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

public class WelcomeProgress {

    private final Button button;
    private final ProgressBar progress;

    /**
     * Label captured at construction; dismiss puts this text back.
     */
    private final String originalButtonText;

    public WelcomeProgress(Button button, ProgressBar progress) {
        this.button = button;
        this.progress = progress;
        originalButtonText = button.getText().toString();
    }

    public void show() {
        button.setText("");
        button.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        button.setText(originalButtonText);
        button.setEnabled(true);
        progress.setVisibility(View.GONE);
    }
}
