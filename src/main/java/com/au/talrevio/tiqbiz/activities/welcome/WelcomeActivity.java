/*
 * Hosts the login and sign-up screens, swapping one of two fragments into the content area and
 * sliding a selector under the matching header button. Both fragments are built fresh in onCreate
 * and handed any saved bundle. The tag of the selected button is saved and read back, so
 * initializeFragments can reopen the same fragment. A LayoutListener on the root layout reports
 * the keyboard, and the root is shifted up and resized so the form stays above it. Ten taps on the
 * logo open a dialog that switches between staging and production servers and reloads the country
 * and language data.
 */
package com.au.talrevio.tiqbiz.activities.welcome;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.managers.CountryLanguageManager;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;
import com.au.talrevio.tiqbiz.views.LayoutListener;

public class WelcomeActivity extends TBActivity implements LayoutListener.OnLayoutChangedListener {

    /**
     * Tag of the button that was selected when state was saved. Empty means no restore is pending,
     * and initializeFragments clears it after use.
     */
    private String restoreFragment = "";
    private LoginFragment loginFragment;
    private SignUpFragment signUpFragment;
    private LayoutListener layoutListener;

    private LinearLayout welcomeRootLayout;
    private RelativeLayout headerLayout;
    private LinearLayout headerButtonsLayout;
    private View welcomeSelector;
    private Button selectedWelcomeButton, loginButton, signUpButton;

    /**
     * Counts logo taps toward the server switch dialog and is reset to zero each time the dialog
     * opens.
     */
    private int tiqbizLogoTapCounter = 0;

    public static Intent newIntent(Context context) {
        return new Intent(context, WelcomeActivity.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenName("Welcome Screen");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        hideStatusBar();
        welcomeSelector = findViewById(R.id.welcome_selector);
        loginButton = findViewById(R.id.welcome_login_button);
        signUpButton = findViewById(R.id.welcome_sign_up_button);

        loginFragment = new LoginFragment();
        loginFragment.setWelcomeActivity(WelcomeActivity.this);
        signUpFragment = new SignUpFragment();
        signUpFragment.setWelcomeActivity(WelcomeActivity.this);
        // With a saved bundle, each fragment gets it to restore its own fields, and the previous
        // tab is remembered for initializeFragments.
        if (savedInstanceState != null) {
            loginFragment.setSavedInstance(savedInstanceState);
            signUpFragment.setSavedInstance(savedInstanceState);
            restoreFragment = savedInstanceState.getString("current_fragment");
        }

        welcomeRootLayout = findViewById(R.id.welcome_root_layout);
        headerLayout = findViewById(R.id.header_layout);
        headerButtonsLayout = findViewById(R.id.header_buttons_layout);

        // Passing this activity as the listener routes keyboard changes on the root layout to
        // onKeyboardShown and onKeyboardHidden.
        layoutListener = new LayoutListener(this, welcomeRootLayout, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        loginFragment.saveState(outState);
        signUpFragment.saveState(outState);
        // The tag of the last button passed to setContentFragment is what initializeFragments
        // later compares against.
        outState.putString("current_fragment", (String) selectedWelcomeButton.getTag());
    }

    @Override
    public void initializeFragments() {
        // With no restore pending, login is shown. A saved tag equal to welcome_login_button
        // restores login, and any other tag restores sign-up. Neither path animates, so the
        // selector jumps straight into place.
        if (TextUtils.isEmpty(restoreFragment)) {
            onLoginHeaderButtonClicked(null, false);
            return;
        }
        if (TextUtils.equals("welcome_login_button", restoreFragment)) {
            onLoginHeaderButtonClicked(null, false);
        } else {
            onSignUpHeaderButtonClicked(null, false);
        }
        // Cleared so a later call falls back to login instead of replaying the old restore.
        restoreFragment = "";
    }

    @Override
    public void onKeyboardShown(int totalScreenHeight, int keyboardHeight) {
        // The offset is negative and equals the header height minus its button row, so only the
        // button row stays on screen. A 300 header with an 80 button row gives -220.
        int headerOffset = -(headerLayout.getHeight() - headerButtonsLayout.getHeight());
        moveWelcomeRootLayout(headerOffset);
        // The layout grows by as much as it moved up, so its bottom edge stays at
        // totalScreenHeight - keyboardHeight. Example: 1000 + 220 - 400 = 820.
        resizeWelcomeRootLayout(totalScreenHeight + -headerOffset - keyboardHeight);
    }

    @Override
    public void onKeyboardHidden(int totalScreenHeight, int keyboardHeight) {
        moveWelcomeRootLayout(0);
        // Back at the top, the height again fills the space left above the reported keyboard
        // height.
        resizeWelcomeRootLayout(totalScreenHeight - keyboardHeight);
    }

    private void moveWelcomeRootLayout(int value) {
        welcomeRootLayout.setY(value);
    }

    private void resizeWelcomeRootLayout(int newHeight) {
        ViewGroup.LayoutParams params = welcomeRootLayout.getLayoutParams();
        params.height = newHeight;
        // setLayoutParams makes the view request a new layout with the changed height.
        welcomeRootLayout.setLayoutParams(params);
    }

    /**
     * The one-argument forms animate the selector, while the two-argument forms let
     * initializeFragments place it without animation. The view argument is not used.
     */
    public void onLoginHeaderButtonClicked(View view) {
        onLoginHeaderButtonClicked(view, true);
    }

    public void onLoginHeaderButtonClicked(View view, boolean shouldAnimateMovement) {
        setContentFragment(loginFragment, loginButton, shouldAnimateMovement);
    }

    public void onSignUpHeaderButtonClicked(View view) {
        onSignUpHeaderButtonClicked(view, true);
    }

    public void onSignUpHeaderButtonClicked(View view, boolean shouldAnimate) {
        setContentFragment(signUpFragment, signUpButton, shouldAnimate);
    }

    public void onTiqbizLogoClicked(View view) {
        tiqbizLogoTapCounter += 1;
        // Taps one to nine only count. The tenth resets the counter and opens the dialog, so every
        // further ten taps open it again.
        if (tiqbizLogoTapCounter < 10) { return; }
        tiqbizLogoTapCounter = 0;

        // The dialog is not cancelable, so it only closes through one of its two buttons. Each
        // button shows a progress dialog until the country and language refresh answers, and
        // dismisses it whether or not there was a connection.
        new AlertDialog.Builder(this)
                           .setTitle("Switch server type")
                           .setMessage("Currently using: " + (ConnectionManager.getInstance().isUsingStagingServer(this) ? "Staging" : "Production"))
                           .setCancelable(false)
                           .setPositiveButton("Production", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   final ProgressDialog progress = ProgressDialog.show(WelcomeActivity.this, "Loading", "Please wait");
                                   // The server flag changes first, so the countries and
                                   // languages come from the server picked.
                                   ConnectionManager.getInstance().setUsingStagingServer(WelcomeActivity.this, false);
                                   CountryLanguageManager.updateFromServer(WelcomeActivity.this, new StringResponseHandler(){
                                       @Override
                                       public void handleResponse(String response, boolean noConnection) {
                                           ViewHelper.dismissProgressDialog(progress);
                                       }
                                   });
                               }
                           })
                           .setNegativeButton("Staging", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // Same steps as the production branch, but selects staging.
                                   final ProgressDialog progress = ProgressDialog.show(WelcomeActivity.this, "Loading", "Please wait");
                                   ConnectionManager.getInstance().setUsingStagingServer(WelcomeActivity.this, true);
                                   CountryLanguageManager.updateFromServer(WelcomeActivity.this, new StringResponseHandler(){
                                       @Override
                                       public void handleResponse(String response, boolean noConnection) {
                                           ViewHelper.dismissProgressDialog(progress);
                                       }
                                   });
                               }
                           })
                           .show();
    }

    private void setContentFragment(Fragment fragment, Button selectedWelcomeButton, boolean shouldAnimateMovement) {
        welcomeSelector.setVisibility(View.VISIBLE);
        // Centres the selector under the button: button x plus half its width minus half the
        // selector width, using integer halves. A button at x 100 that is 200 wide, with a
        // selector 40 wide, gives 180.
        float selectorDestinationX = selectedWelcomeButton.getX() + selectedWelcomeButton.getWidth() / 2 - welcomeSelector.getWidth() / 2;
        // On tablets of at least 7 inches, the x of the button row is added to the button's own x
        // as well.
        if (DeviceScreenHelper.isAtLeastTablet7(this)) {
            selectorDestinationX = headerButtonsLayout.getX() + selectedWelcomeButton.getX() + selectedWelcomeButton.getWidth() / 2 - welcomeSelector.getWidth() / 2;
        }

        // Animates the x property over 100 ms, or sets it at once when no animation is wanted.
        if (shouldAnimateMovement) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(welcomeSelector, "x", selectorDestinationX);
            objectAnimator.setDuration(100);
            objectAnimator.start();
        } else {
            welcomeSelector.setX(selectorDestinationX);
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Replaces whatever fragment is in the content area. commit schedules the change rather
        // than running it at once.
        transaction.replace(R.id.content_layout, fragment);
        transaction.commit();

        // Stored last so onSaveInstanceState saves the tag of the tab now shown.
        this.selectedWelcomeButton = selectedWelcomeButton;
    }
}
