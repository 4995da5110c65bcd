/*
 * Lets the signed-in user change their account email by entering a new address and their current
 * password. A single text watcher on both fields restyles the done icon whenever either field
 * changes. Tapping done runs local checks: both fields must be filled and the address must differ
 * from the stored one. It then calls UserManager.changeEmail while a progress dialog is shown. The
 * response handler dismisses the dialog and then shows a wrong-password alert, a standard error,
 * or a success alert whose OK button finishes the activity.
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
import android.widget.EditText;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.ErrorMessageHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.json.UserInfo;
import com.au.talrevio.tiqbiz.model.managers.UserManager;

public class ChangeEmailActivity extends TBActivity {
    private EditText emailEditText;
    private EditText passwordEditText;
    private MenuItem doneMenuItem;

    public static Intent newIntent(Context context) {
        return new Intent(context, ChangeEmailActivity.class);
    }

    public ChangeEmailActivity() {
        super(true, true, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);
        setupAppBar("CHANGE EMAIL");

        setupErrorBannerLayout(R.id.error_banner_layout);

        showBackAnimations = true;

        emailEditText = findViewById(R.id.email_edit_text);
        passwordEditText = findViewById(R.id.password_edit_text);

        UserInfo userInfo = UserManager.getUserInfo(this);
        // The field starts with the current email, so the done check can tell when the user has
        // not changed it.
        emailEditText.setText(userInfo.getEmail());

        // A single watcher is shared by both fields; any edit re-evaluates whether both are
        // filled.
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

        emailEditText.addTextChangedListener(watcher);
        passwordEditText.addTextChangedListener(watcher);

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenName("Change Email Screen");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        doneMenuItem = menu.findItem(R.id.done_item);
        // Sets the initial icon once the menu exists; the prefilled email alone does not fill the
        // password, so the icon starts plain.
        updateDoneMenuItem();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * doneMenuItem stays null until onCreateOptionsMenu runs, and text changes can arrive before
     * then, so the guard skips styling until the menu is inflated.
     */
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
                onChangeEmail();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void onChangeEmail() {
        ViewHelper.hideSoftKeyboard(this);
        // The done item stays tappable even when its icon is plain; a tap with an empty field is
        // silently ignored.
        if (!areAllFieldsPopulated()) {
            return;
        }

        UserInfo userInfo = UserManager.getUserInfo(this);
        // The comparison is exact, so an address that differs only in letter case counts as a new
        // address.
        if (TextUtils.equals(userInfo.getEmail(), emailEditText.getText().toString())) {
            new AlertDialog.Builder(ChangeEmailActivity.this)
                    .setTitle("Validation error")
                    .setMessage("Must enter a different email address")
                    .setPositiveButton("OK", null)
                    .show();

            return;
        }

        final ProgressDialog dialog = ProgressDialog.show(this, "Changing email", "Please wait");
        // Touches outside the progress dialog do not dismiss it; it closes only when the response
        // handler dismisses it.
        dialog.setCanceledOnTouchOutside(false);

        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        UserManager.changeEmail(this, email, password, new UserManager.PasswordResponseHandler() {
            @Override
            public void handleResponse(String message, boolean invalidEmail, boolean wrongPassword, boolean isNetworkError) {
                ViewHelper.dismissProgressDialog(dialog);
                // A wrong password is reported in its own alert before the generic error handling
                // runs.
                if (wrongPassword) {
                    new AlertDialog.Builder(ChangeEmailActivity.this)
                            .setTitle("Incorrect Password")
                            .setMessage(message)
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }

                // A true return means the helper has already reported an error, so only a false
                // return reaches the success alert.
                if (ErrorMessageHelper.handleStandardError(ChangeEmailActivity.this, message, isNetworkError, "change your email")) {
                    return;
                }

                new AlertDialog.Builder(ChangeEmailActivity.this)
                        .setTitle("Email changed")
                        .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The screen is finished only when the success alert is confirmed,
                                // not when the response arrives.
                                finish();
                                ActivityHelper.addHideNavAnimation(ChangeEmailActivity.this);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Both fields must be non-empty; the email format is not checked here.
     */
    private boolean areAllFieldsPopulated() {
        return !TextUtils.isEmpty(emailEditText.getText().toString()) &&
               !TextUtils.isEmpty(passwordEditText.getText().toString());
    }
}
