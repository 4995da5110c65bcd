/*
 * Runs the registration tab. Six text fields, a country picker and a terms checkbox feed a sign-up
 * button that is enabled only while every required value is present. A PickerHelper fills the
 * country spinner. Its callbacks record the picked country in selectedCountryId, restore saved
 * text once the spinners are ready, and switch to the login tab if setup fails. Tapping sign up
 * checks the fields again, checks the terms box and calls UserManager.register. A reply that
 * arrives while the fragment is stopped is kept in pendingReply and replayed from onStart. Saved
 * text and the country id travel through saveState and setSavedInstance.
 */
package com.au.talrevio.tiqbiz.activities.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.common.PickerHelper;
import com.au.talrevio.tiqbiz.activities.welcome.views.WelcomeProgress;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.ErrorMessageHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.Country;
import com.au.talrevio.tiqbiz.model.dao.Language;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;
import com.au.talrevio.tiqbiz.views.TBEditText;

import java.sql.SQLException;

public class SignUpFragment extends Fragment {

    /**
     * Static, so all SignUpFragment instances share one flag holding the last value any onStart or
     * onStop set.
     */
    private static boolean activityStarted;

    private static final String STATE_KEY_FIRST_NAME = "sign_up.first_name";
    private static final String STATE_KEY_LAST_NAME = "sign_up.last_name";
    private static final String STATE_KEY_COUNTRY_ID = "sign_up.country_id";
    private static final String STATE_KEY_EMAIL = "sign_up.email";
    private static final String STATE_KEY_CONFIRM_EMAIL = "sign_up.confirm_email";
    private static final String STATE_KEY_PASSWORD = "sign_up.password";
    private static final String STATE_KEY_CONFIRM_PASSWORD = "sign_up.confirm_password";

    // Views
    private TBEditText firstNameEditText;
    private TBEditText lastNameEditText;
    private TBEditText emailEditText;
    private TBEditText confirmEmailEditText;
    private TBEditText passwordEditText;
    private TBEditText confirmPasswordEditText;
    private Button signUpButton;
    private Bundle savedInstanceState;

    // Other
    private long selectedCountryId = -1;
    /**
     * Country id read from saved state and waiting for the next onCountryPicked; -1 means none is
     * waiting.
     */
    private long restoredSelectedCountryId = -1;
    private WelcomeActivity welcomeActivity;
    /**
     * Created in onCreateView; onDestroy uses it.
     */
    private PickerHelper pickerHelper;
    private WelcomeProgress welcomeProgress;
    /** The sign-up reply that arrived while the fragment was stopped, run in onStart. */
    private Runnable pendingReply;

    public void setWelcomeActivity(WelcomeActivity activity){
        welcomeActivity = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes the destroy event on to the picker helper made in onCreateView.
        pickerHelper.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        activityStarted = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before the kept reply runs, so the replayed handler goes ahead instead of storing
        // itself again. The field is cleared first, so the reply runs once.
        activityStarted = true;
        if (pendingReply != null) {
            Runnable reply = pendingReply;
            pendingReply = null;
            reply.run();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        // Changes the soft-input mode of the hosting activity's whole window, not just this
        // fragment's views.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Labels of required fields
        TextView firstNameTextView = view.findViewById(R.id.first_name_text_view);
        TextView lastNameTextView = view.findViewById(R.id.last_name_text_view);
        TextView countryTextView = view.findViewById(R.id.country_text_view);
        TextView emailTextView = view.findViewById(R.id.email_text_view);
        TextView confirmEmailTextView = view.findViewById(R.id.confirm_email_text_view);
        TextView passwordTextView = view.findViewById(R.id.password_text_view);
        TextView confirmPasswordTextView = view.findViewById(R.id.confirm_password_text_view);

        firstNameEditText = view.findViewById(R.id.first_name_edit_text);
        lastNameEditText = view.findViewById(R.id.last_name_edit_text);
        emailEditText = view.findViewById(R.id.email_edit_text);
        confirmEmailEditText = view.findViewById(R.id.confirm_email_edit_text);
        passwordEditText = view.findViewById(R.id.password_edit_text);
        confirmPasswordEditText = view.findViewById(R.id.confirm_password_edit_text);

        // Marks the labels of all seven required values, the country included.
        ViewHelper.setTextViewAsRequired(firstNameTextView, lastNameTextView, countryTextView,
                emailTextView, confirmEmailTextView, passwordTextView, confirmPasswordTextView);

        // Terms and conditions
        TextView termsTextView = view.findViewById(R.id.terms_and_conditions_text_view);
        // LinkMovementMethod makes links inside the terms text respond to taps.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setLinkTextColor(getResources().getColor(R.color.tiqbiz_green));

        // Listeners
        addOnChangeListener(firstNameEditText);
        addOnChangeListener(lastNameEditText);
        addOnChangeListener(emailEditText);
        addOnChangeListener(confirmEmailEditText);
        addOnChangeListener(passwordEditText);
        addOnChangeListener(confirmPasswordEditText);

        // Sign Up button
        signUpButton = view.findViewById(R.id.sign_up_button);
        ProgressBar signUpProgress = view.findViewById(R.id.sign_up_progress);
        welcomeProgress = new WelcomeProgress(signUpButton, signUpProgress);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUpButtonTapped();
            }
        });

        // Done in the last field submits without the button, so onSignUpButtonTapped cannot rely
        // on the button being enabled. Returning false leaves the action unconsumed.
        confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    onSignUpButtonTapped();
                }
                return false;
            }
        });

        // Country spinner
        final Button countryButton = view.findViewById(R.id.country_button);
        final Spinner countrySpinner = view.findViewById(R.id.country_spinner);
        // onSetupSpinnersFailed below calls welcomeActivity, so setWelcomeActivity must have been
        // called before setup can report failure.
        pickerHelper = new PickerHelper(getActivity(), countrySpinner,
                "You must be connected to the internet to sign up",
                true, new PickerHelper.PickerHelperListener() {

            @Override
            public void onSetupSpinnersFailed() {
                // Setup failure switches to the login tab through the hosting activity.
                welcomeActivity.onLoginHeaderButtonClicked(null);
            }

            @Override
            public void onSetupSpinnersFinished() {
                // Saved text is restored only after spinner setup finishes, so restoreState can
                // hold the saved country id for the next pick. If setup fails, nothing is
                // restored.
                if (SignUpFragment.this.savedInstanceState != null){
                    restoreState(SignUpFragment.this.savedInstanceState);
                }
            }

            @Override
            public void onCountryPicked(Country country) {
                // Use the country restored from saved state, if any
                if (restoredSelectedCountryId != -1) {
                    try {
                        country = Country.getDao().queryForId(restoredSelectedCountryId);
                    } catch (SQLException e) {
                        // Do nothing
                    }
                    // Cleared whether or not the lookup worked, so later picks by the user are
                    // taken as reported.
                    restoredSelectedCountryId = -1;
                }

                // A null lookup result and the placeholder entry both map to -1, the no-selection
                // value.
                selectedCountryId = (country == null || country.isPlaceholder()) ? -1 : country.getId();

                // The button mirrors the spinner: "Country" in light grey when nothing is chosen,
                // and the country name in dark grey otherwise.
                if (selectedCountryId == -1){
                    countryButton.setText("Country");
                    countryButton.setTextColor(getResources().getColor(R.color.text_light_grey));
                } else {
                    countryButton.setText(country.getName());
                    countryButton.setTextColor(getResources().getColor(R.color.text_dark_grey));
                }
                
                // Re-checks the sign-up button, since the country is one of the required values.
                onValueChanged();
            }

            @Override
            public void onLanguagePicked(Language language) {

            }
        });

        pickerHelper.setupSpinners();

        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner stays the real picker; tapping the button just opens it.
                countrySpinner.performClick();
            }
        });

        return view;
    }

    /**
     * Attaches a watcher that recomputes the button state on each edit. The before and after
     * callbacks do nothing.
     */
    private void addOnChangeListener(EditText editText){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onValueChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenName("Register Tab");
    }

    /**
     * Stores all six fields as typed, plus selectedCountryId, which is -1 when no country is
     * chosen.
     */
    public void saveState(Bundle outState){
        if (firstNameEditText == null){
            // Has not been created yet and no state needed to be saved
            return;
        }
        outState.putString(STATE_KEY_FIRST_NAME, firstNameEditText.getText().toString());
        outState.putString(STATE_KEY_LAST_NAME, lastNameEditText.getText().toString());
        outState.putString(STATE_KEY_EMAIL, emailEditText.getText().toString());
        outState.putString(STATE_KEY_CONFIRM_EMAIL, confirmEmailEditText.getText().toString());
        outState.putString(STATE_KEY_PASSWORD, passwordEditText.getText().toString());
        outState.putString(STATE_KEY_CONFIRM_PASSWORD, confirmPasswordEditText.getText().toString());
        outState.putLong(STATE_KEY_COUNTRY_ID, selectedCountryId);
    }

    public void setSavedInstance(Bundle instance){
        savedInstanceState = instance;
    }

    /**
     * A missing country key defaults to -1, meaning none is waiting. Each setText fires the field
     * watchers, so the button updates as fields fill. Clearing the bundle makes the restore happen
     * once.
     */
    private void restoreState(Bundle state){
        firstNameEditText.setText(state.getString(STATE_KEY_FIRST_NAME));
        lastNameEditText.setText(state.getString(STATE_KEY_LAST_NAME));
        emailEditText.setText(state.getString(STATE_KEY_EMAIL));
        confirmEmailEditText.setText(state.getString(STATE_KEY_CONFIRM_EMAIL));
        passwordEditText.setText(state.getString(STATE_KEY_PASSWORD));
        confirmPasswordEditText.setText(state.getString(STATE_KEY_CONFIRM_PASSWORD));
        restoredSelectedCountryId = state.getLong(STATE_KEY_COUNTRY_ID, -1);
        savedInstanceState = null;
    }

    public void onSignUpButtonTapped(){
        ViewHelper.hideSoftKeyboard(getActivity());

        // validateFields returns an empty string when every check passes, so any non-empty result
        // is a message to show.
        String validationError = validateFields();

        if (!TextUtils.isEmpty(validationError)){
            // Validation error
            new AlertDialog.Builder(getActivity())
                    .setTitle("Validation error")
                    .setMessage(validationError)
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // Check terms and conditions have been accepted
        CheckBox termsCheckBox = getActivity().findViewById(R.id.terms_and_conditions_check_box);
        if (!termsCheckBox.isChecked()){
            new AlertDialog.Builder(getActivity())
                    .setTitle("Terms & Conditions")
                    .setMessage("Please accept the terms & conditions before continuing")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // Progress stays up while a reply is kept for onStart, and is dismissed when that reply is
        // handled.
        welcomeProgress.show();

        // The country goes as its decimal id text, so 14 becomes "14". The confirmation fields are
        // checked here and not sent.
        UserManager.register(getActivity(), firstNameEditText.getText().toString(),
                lastNameEditText.getText().toString(), ""+selectedCountryId,
                emailEditText.getText().toString(), passwordEditText.getText().toString(),
                new StringResponseHandler() {
            @Override
            public void handleResponse(String response, boolean noConnection) {
                // A reply that arrives while the fragment is stopped waits for onStart, where it
                // runs as if it had just arrived.
                if (!activityStarted){
                    // The lambda calls this method again with the same arguments. A newer kept
                    // reply replaces an older one.
                    pendingReply = () -> handleResponse(response, noConnection);
                    return;
                }

                welcomeProgress.dismiss();

                // The handler's noConnection flag is passed as the connection-error argument.
                if (ErrorMessageHelper.handleStandardError(getActivity(), response, noConnection, "sign up")){
                    return;
                }

                // Any reply that handleStandardError does not treat as an error counts as success
                // and opens the main screen.
                ActivityHelper.showMainActivity(getActivity());
            }
        });
    }

    /**
     * Called by the text watchers and after each country pick, so the button always reflects the
     * latest values.
     */
    private void onValueChanged(){
        boolean enable = allRequiredFieldsPopulated();
        ViewHelper.setWelcomeButtonEnabled(getActivity(), signUpButton, enable);
    }

    private String validateFields(){
        if (!allRequiredFieldsPopulated()) {
            return "Please ensure all required fields are filled in before registering";
        }

        if (!isValidEmail(emailEditText.getText().toString())){
            return "Email address is invalid";
        }

        if (!TextUtils.equals(emailEditText.getText().toString(), confirmEmailEditText.getText().toString())){
            return "Email addresses do not match";
        }

        if (!TextUtils.equals(passwordEditText.getText().toString(), confirmPasswordEditText.getText().toString())){
            return "Passwords do not match";
        }

        return "";
    }

    /**
     * Text is not trimmed, so a single space counts as filled. The country counts only when
     * selectedCountryId is not -1.
     */
    private boolean allRequiredFieldsPopulated(){
        return !TextUtils.isEmpty(firstNameEditText.getText().toString()) &&
                !TextUtils.isEmpty(lastNameEditText.getText().toString()) &&
                selectedCountryId != -1 &&
                !TextUtils.isEmpty(emailEditText.getText().toString()) &&
                !TextUtils.isEmpty(confirmEmailEditText.getText().toString()) &&
                !TextUtils.isEmpty(passwordEditText.getText().toString()) &&
                !TextUtils.isEmpty(confirmPasswordEditText.getText().toString());
    }

    /**
     * matches() needs the whole string to fit Patterns.EMAIL_ADDRESS, so surrounding spaces make
     * it invalid. Null is rejected before matching.
     */
    private static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
