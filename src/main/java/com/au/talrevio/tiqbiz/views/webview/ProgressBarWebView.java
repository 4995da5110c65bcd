/*
 * Callback contract for refreshing a web screen's navigation buttons.
 */
package com.au.talrevio.tiqbiz.views.webview;

public interface ProgressBarWebView {
    void updateActionBarButtons();
}
