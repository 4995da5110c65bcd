/*
 * Lets a user ask for a password-reset email for an address they type in, or one filled in from
 * the launching intent. onCreate reads the optional extras and adds a text watcher that enables
 * the reset button only while the field has text. It also wraps the button and progress bar in a
 * WelcomeProgress. resetPasswordAction checks the field again, shows progress and passes the
 * address to UserManager.resetPassword. The reply handler hides progress and shows exactly one
 * dialog: offline, server message or success; only the success dialog's OK button closes the
 * screen.
 */
package com.au.talrevio.tiqbiz.activities.welcome;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.activities.welcome.views.WelcomeProgress;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;

public class ForgotPasswordActivity extends TBActivity {

    // IntentParams
    private static final String INTENT_PARAM_EMAIL = "email";

    // Views
    private EditText emailEditText;
    private Button resetButton;

    // Other
    private String email;
    private ProgressBar resetProgress;
    private WelcomeProgress welcomeProgress;

    /**
     * Builds an intent with no extras, so onCreate reads null for both the parent class name and
     * the email, and the field starts empty.
     */
    public static Intent newIntent(Context context){
        return new Intent(context, ForgotPasswordActivity.class);
    }

    /**
     * Builds an intent carrying the caller's class name and an address to fill in; a null or empty
     * email just skips the prefill.
     */
    public static Intent newIntent(Context context, String parentClassName, String email){
        Intent intent = new Intent(context, ForgotPasswordActivity.class);
        intent.putExtra(INTENT_PARAM_PARENT_CLASS_NAME, parentClassName);
        intent.putExtra(INTENT_PARAM_EMAIL, email);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // Setup views
        setupAppBar("FORGOT PASSWORD");
        setupErrorBannerLayout(R.id.error_banner_layout);
        showBackAnimations = true;
        // Both extras are optional, and each is null when the screen was started through the
        // no-argument newIntent.
        parentClassName = getIntent().getStringExtra(INTENT_PARAM_PARENT_CLASS_NAME);
        email = getIntent().getStringExtra(INTENT_PARAM_EMAIL);
        emailEditText = findViewById(R.id.email_edit_text);
        resetButton = findViewById(R.id.reset_password_button);
        resetProgress = findViewById(R.id.reset_password_progress);

        // Listeners
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ForgotPasswordActivity.this.onTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Must be created after resetButton and resetProgress are looked up, since it holds both
        // views.
        welcomeProgress = new WelcomeProgress(resetButton, resetProgress);

        // TextUtils.isEmpty treats null and "" alike, so a missing extra and an empty one both
        // leave the field blank.
        if (!TextUtils.isEmpty(email)){
            emailEditText.setText(email);
            onTextChanged();
        }
    }

    /**
     * Reads the whole field rather than the changed span, and does not trim, so a single space
     * counts as filled and enables the button.
     */
    private void onTextChanged(){
        // If email is not empty, enable button. Otherwise, disable
        boolean enable = !TextUtils.isEmpty(emailEditText.getText().toString());
        ViewHelper.setWelcomeButtonEnabled(this, resetButton, enable);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenName("Forgot Password Screen");
    }

    /**
     * The View parameter is unused; the method works only from the current field text.
     */
    public void resetPasswordAction(View view) {
        ViewHelper.hideSoftKeyboard(this);

        // Repeats the emptiness check so a blank address is never sent, whatever state the button
        // is in.
        if (TextUtils.isEmpty(emailEditText.getText().toString())) {
            new AlertDialog.Builder(this)
                    .setTitle("Validation error")
                    .setMessage("Please fill in your email address")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // Progress is shown before the request and dismissed first in the handler, so every reply
        // path restores the button.
        welcomeProgress.show();
        UserManager.resetPassword(this, emailEditText.getText().toString(), new StringResponseHandler() {
            @Override
            public void handleResponse(String response, boolean noConnection) {
                welcomeProgress.dismiss();

                // With no connection, only the offline dialog is shown for the reply.
                if (noConnection) {
                    new AlertDialog.Builder(ForgotPasswordActivity.this)
                            .setTitle("No connection")
                            .setMessage("You must be online to reset your password")
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }

                // A non-empty reply is shown as is, with no title, and stops here; only an empty
                // reply counts as success.
                if (!TextUtils.isEmpty(response)) {
                    new AlertDialog.Builder(ForgotPasswordActivity.this)
                            .setMessage(response)
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }

                // Success dialog. If it is cancelled rather than closed with OK, this screen stays
                // open.
                new AlertDialog.Builder(ForgotPasswordActivity.this)
                        .setTitle("Password reset")
                        .setMessage("An email has been sent to the email address entered. If " +
                                "you have not received an email within 5 minutes, please check " +
                                "your junk folder, or double check your email address and try again")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // finish is called first, then the hide animation is applied to
                                // this activity.
                                finish();
                                ActivityHelper.addHideNavAnimation(ForgotPasswordActivity.this);
                            }
                        })
                        .show();
            }
        });
    }
}
