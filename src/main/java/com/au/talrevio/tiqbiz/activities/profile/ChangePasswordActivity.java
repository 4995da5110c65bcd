/*
 * Lets the signed-in user change their password by entering the current password plus a new
 * password typed twice. A shared text watcher on all three fields restyles the done icon. Tapping
 * done checks that every field is filled, that the two new entries match and that the new password
 * has at least six characters. It then sends the current and new passwords through
 * UserManager.changePassword under a progress dialog. The response is handled like the email
 * change: a wrong-password alert, a standard error, or a success alert that finishes the screen. A
 * forgot-password action opens the reset flow for the stored email.
 */
package com.au.talrevio.tiqbiz.activities.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.activities.welcome.ForgotPasswordActivity;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.ErrorMessageHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.json.UserInfo;
import com.au.talrevio.tiqbiz.model.managers.UserManager;

public class ChangePasswordActivity extends TBActivity {
    private EditText passwordEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;
    private MenuItem doneMenuItem;

    public static Intent newIntent(Context context) {
        return new Intent(context, ChangePasswordActivity.class);
    }

    public ChangePasswordActivity() {
        super(true, true, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setupAppBar("CHANGE PASSWORD");

        setupErrorBannerLayout(R.id.error_banner_layout);

        // Like the email screen, this sets the base class's back-animation flag after the layout
        // is set up.
        showBackAnimations = true;

        passwordEditText = findViewById(R.id.password_edit_text);
        newPasswordEditText = findViewById(R.id.new_password);
        confirmPasswordEditText = findViewById(R.id.confirm_password);

        // A single watcher is shared by all three fields, so any edit re-evaluates whether the
        // done icon is highlighted.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateDoneMenuItem();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        };

        passwordEditText.addTextChangedListener(watcher);
        newPasswordEditText.addTextChangedListener(watcher);
        confirmPasswordEditText.addTextChangedListener(watcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenName("Change Password Screen");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        doneMenuItem = menu.findItem(R.id.done_item);
        // Applies the initial icon state; before this point doneMenuItem is null and
        // updateDoneMenuItem does nothing.
        updateDoneMenuItem();

        return super.onCreateOptionsMenu(menu);
    }

    private void updateDoneMenuItem() {
        if (doneMenuItem != null) {
            doneMenuItem.setIcon(areAllFieldsPopulated() ? R.drawable.ic_done_highlighted : R.drawable.ic_done);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Hides the keyboard before the base class handles up navigation.
                ViewHelper.hideSoftKeyboard(this);
                return super.onOptionsItemSelected(item);

            case R.id.done_item:
                onUpdate();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onUpdate() {
        ViewHelper.hideSoftKeyboard(this);
        // A tap with any empty field is silently ignored, even though the done item stays enabled.
        if (!areAllFieldsPopulated()) {
            return;
        }

        // Compares the editable contents character by character, so a trailing space in only one
        // entry counts as a mismatch; this check runs before the length check.
        if (!TextUtils.equals(newPasswordEditText.getText(), confirmPasswordEditText.getText())) {
            new AlertDialog.Builder(ChangePasswordActivity.this)
                    .setTitle("Incorrect password")
                    .setMessage("New passwords do not match")
                    .setPositiveButton("OK", null)
                    .show();

            return;
        }

        // The length is counted in characters, so "abc12" (5) is rejected and "abc123" (6) passes.
        if (newPasswordEditText.getText().length() < 6) {
            new AlertDialog.Builder(ChangePasswordActivity.this)
                    .setTitle("Password length")
                    .setMessage("New password must be at least 6 characters")
                    .setPositiveButton("OK", null)
                    .show();

            return;
        }

        final ProgressDialog dialog = ProgressDialog.show(this, "Changing password", "Please wait...");
        dialog.setCanceledOnTouchOutside(false);
        // Only the current and new passwords are sent; the confirmation entry serves only the
        // local match check.
        UserManager.changePassword(this, passwordEditText.getText().toString(), newPasswordEditText.getText().toString(), new UserManager.PasswordResponseHandler() {
            @Override
            public void handleResponse(String message, boolean invalidEmail, boolean wrongPassword, boolean isNetworkError) {
                ViewHelper.dismissProgressDialog(dialog);
                // A wrong current password gets its own alert using the server's message, ahead of
                // the generic error handling.
                if (wrongPassword) {
                    new AlertDialog.Builder(ChangePasswordActivity.this)
                            .setTitle("Incorrect Password")
                            .setMessage(message)
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }

                // A true return means an error has already been shown, so only a false return
                // counts as success.
                if (ErrorMessageHelper.handleStandardError(ChangePasswordActivity.this, message, isNetworkError, "change your password")) {
                    return;
                }

                new AlertDialog.Builder(ChangePasswordActivity.this)
                        .setTitle("Password changed")
                        .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The screen is finished only when the success alert is confirmed.
                                finish();
                                ActivityHelper.addHideNavAnimation(ChangePasswordActivity.this);
                            }
                        })
                        .show();
            }
        });
    }

    private boolean areAllFieldsPopulated() {
        return !TextUtils.isEmpty(passwordEditText.getText().toString()) &&
                !TextUtils.isEmpty(newPasswordEditText.getText().toString()) &&
                !TextUtils.isEmpty(confirmPasswordEditText.getText().toString());
    }

    /**
     * Passes this class's name and the stored email to the forgot-password screen; the View
     * argument is not read.
     */
    public void onForgotPasswordButtonTapped(View view) {
        UserInfo userInfo = UserManager.getUserInfo(this);
        ActivityHelper.startActivityWithAnimation(this, ForgotPasswordActivity.newIntent(this, getClass().getName(), userInfo.getEmail()));
    }
}
