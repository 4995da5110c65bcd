/*
 * Runs the login tab: two fields, a login button that is enabled only while both are filled, and a
 * forgot-password link. A login goes through UserManager.logIn. Its reply is handled at once, or,
 * if the fragment is stopped, kept in pendingReply and replayed from onStart. Typed text survives
 * recreation through saveState and setSavedInstance, which are called from outside; the stored
 * bundle is applied once, the next time the views are created. A successful login opens the main
 * screen for client version 6 or higher, and the migration screen otherwise.
 */
package com.au.talrevio.tiqbiz.activities.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.welcome.views.WelcomeProgress;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.ErrorMessageHelper;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.views.TBEditText;

public class LoginFragment extends Fragment {

    /**
     * Static, so every LoginFragment instance shares one flag holding whatever the last onStart or
     * onStop of any instance set.
     */
    private static boolean activityStarted;

    private static final String STATE_KEY_EMAIL = "login.email";
    private static final String STATE_KEY_PASSWORD = "login.password";

    // Views
    private TBEditText emailEditText;
    private TBEditText passwordEditText;
    private Button loginButton;
    private Button forgotButton;
    /**
     * Bundle handed in through setSavedInstance, not the one the framework passes to onCreateView.
     * It is cleared once applied.
     */
    private Bundle savedInstanceState;

    // Other
    private WelcomeActivity welcomeActivity;
    private WelcomeProgress welcomeProgress;
    /** The login reply that arrived while the fragment was stopped, run in onStart. */
    private Runnable pendingReply;

    public void setWelcomeActivity(WelcomeActivity activity){
        welcomeActivity = activity;
    }

    @Override
    public void onStop() {
        super.onStop();
        activityStarted = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is set before the kept reply runs, so the replayed handler sees the fragment as
        // started and does not store itself again.
        activityStarted = true;
        if (pendingReply != null) {
            // The field is cleared before running, so a kept reply is replayed at most once.
            Runnable reply = pendingReply;
            pendingReply = null;
            reply.run();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Views
        emailEditText = view.findViewById(R.id.email_edit_text);
        passwordEditText = view.findViewById(R.id.password_edit_text);
        loginButton = view.findViewById(R.id.login_button);
        forgotButton = view.findViewById(R.id.forgot_button);
        ProgressBar loginProgress = view.findViewById(R.id.login_progress);

        welcomeProgress = new WelcomeProgress(loginButton, loginProgress);

        // Listeners
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onLoginButtonClicked();
                }
                return false;
            }
        });

        // Both fields call the same method, so the button is re-checked whichever field changes.
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LoginFragment.this.onTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LoginFragment.this.onTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginButtonClicked();
            }
        });

        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotButtonClicked();
            }
        });

        // Uses the field, not the parameter of the same name. With no bundle handed in, the fields
        // stay as inflated. Restoring after the watchers are attached means the setText calls also
        // refresh the button state.
        if (this.savedInstanceState != null){
            // State was saved before the views were created
            restoreState(this.savedInstanceState);
        }

        return view;
    }

    private void onTextChanged(){
        // If both fields are populated, enable button. Otherwise, disable
        boolean enable = !TextUtils.isEmpty(emailEditText.getText().toString()) &&
                !TextUtils.isEmpty(passwordEditText.getText().toString());
        ViewHelper.setWelcomeButtonEnabled(getActivity(), loginButton, enable);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenName("Login Tab");
    }

    /**
     * Writes nothing if the views were never created, so a call before onCreateView leaves
     * outState untouched. The password is saved as typed, along with the email.
     */
    public void saveState(Bundle outState){
        if (emailEditText == null){
            return;
        }

        outState.putString(STATE_KEY_EMAIL, emailEditText.getText().toString());
        outState.putString(STATE_KEY_PASSWORD, passwordEditText.getText().toString());
    }

    public void setSavedInstance(Bundle instance){
        savedInstanceState = instance;
    }

    /**
     * Clearing the field means a later onCreateView does not apply the same bundle a second time.
     */
    private void restoreState(Bundle state){
        emailEditText.setText(state.getString(STATE_KEY_EMAIL));
        passwordEditText.setText(state.getString(STATE_KEY_PASSWORD));
        savedInstanceState = null;
    }

    public void onLoginButtonClicked() {
        ViewHelper.hideSoftKeyboard(getActivity());

        // Checked again here because the Done action reaches this method without going through the
        // button.
        if (TextUtils.isEmpty(emailEditText.getText().toString()) ||
                TextUtils.isEmpty(passwordEditText.getText().toString())){
            new AlertDialog.Builder(getActivity())
                    .setTitle("Validation error")
                    .setMessage("Please fill in all fields before logging in")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // Progress stays visible while a reply is kept for onStart, and is dismissed only when
        // that reply is handled.
        welcomeProgress.show();

        // Kept in a final local so the handler, which runs later, can read it.
        final String password = passwordEditText.getText().toString();
        UserManager.logIn(getActivity(), emailEditText.getText().toString(),
                password,
                new UserManager.PasswordResponseHandler() {

            @Override
            public void handleResponse(String response, boolean invalidEmail, boolean incorrectDetails, boolean connectionError) {
                // A reply that arrives while the fragment is stopped waits for onStart, where it
                // runs as if it had just arrived.
                if (!activityStarted) {
                    // The lambda re-enters this same method with the same arguments. A second
                    // reply arriving before onStart replaces the first.
                    pendingReply = () -> handleResponse(response, invalidEmail, incorrectDetails, connectionError);
                    return;
                }

                welcomeProgress.dismiss();

                // Checks run in the order invalid email, incorrect details, standard error. The
                // first that applies shows its dialog, using the server text as the message, and
                // ends handling.
                if (invalidEmail) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Invalid email")
                            .setMessage(response)
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }

                if (incorrectDetails) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Incorrect login details")
                            .setMessage(response)
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }

                // handleStandardError returns true when it has dealt with the reply, and handling
                // stops. Only a false result lets the login go on as a success.
                if (ErrorMessageHelper.handleStandardError(getActivity(), response, connectionError, "log in")) {
                    return;
                }

                // A client version of 6 or higher opens the main screen. A version of 5, for
                // example, falls through to the migration path below.
                if (UserManager.getUserInfo(getActivity()).getClientVersion() >= 6) {
                    ActivityHelper.showMainActivity(getActivity());
                    return;
                }

                // User is logged in, but on a Tiqbiz 5 client. Handle
                TBPreferences.setBoolean(getActivity(), "user.isLoggedIn", false);
                // The password the server verified is stored, not what the field holds now.
                UserManager.tempTiqbiz5Password = password;
                // Entered with the stored user.isLoggedIn preference already set back to false.
                ActivityHelper.showTiqbiz6MigrationActivity(getActivity());
            }
        });
    }

    /**
     * Opens the reset screen through the no-extras intent, so the email typed here is not filled
     * in there.
     */
    public void onForgotButtonClicked() {
        ActivityHelper.startActivityWithAnimation(getActivity(), ForgotPasswordActivity.newIntent(getActivity()));
    }
}
