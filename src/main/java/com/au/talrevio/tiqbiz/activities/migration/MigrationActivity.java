/*
 * Collects a returning user's name, email, country and optional avatar, prefilled from the stored
 * older-account record, and sends them to the server in a fixed chain when the user confirms. Text
 * watchers and the country picker callback keep the confirm button enabled only while
 * areAllFieldsPopulated holds. On confirm, logIn runs first, then updateUserInfo, changeEmail and
 * changeAvatar. Each step starts from the previous step's callback, so it runs only after the one
 * before it reported no error. A login failure or a picker setup failure goes to
 * handleMigrationError, a failure in any later step logs out and shows the reason, and full
 * success records the migration and opens the main screen.
 */
package com.au.talrevio.tiqbiz.activities.migration;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.activities.common.PickerHelper;
import com.au.talrevio.tiqbiz.activities.profile.ProfileAvatarHelper;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.BitmapHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.Country;
import com.au.talrevio.tiqbiz.model.dao.Language;
import com.au.talrevio.tiqbiz.model.managers.MigrationManager;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;

import java.io.IOException;

public class MigrationActivity extends TBActivity {

    /**
     * Request code that onRequestPermissionsResult matches to pick out the answer to the
     * storage-permission request.
     */
    private static final int WRITE_STORAGE_REQUEST_CODE = 9838;

    private ProfileAvatarHelper avatarHelper;
    /**
     * selectedAvatar is what changeAvatar uploads, and null means the existing avatar is left as
     * it is. avatarBitmapToSaveToGallery keeps the picked image while the permission request is
     * pending, so saveToGallery can still find it when the answer arrives.
     */
    private Bitmap selectedAvatar, avatarBitmapToSaveToGallery;

    /**
     * Stored account data loaded in onCreate. Its email and password are used for logIn and
     * authorise changeEmail; only the new email comes from the typed text.
     */
    private MigrationManager.Tiqbiz5User tiqbiz5User;

    private EditText firstNameEditText, lastNameEditText, emailEditText;
    /**
     * -1 means no country is chosen. areAllFieldsPopulated treats it as a missing required field,
     * and onCountryPicked resets to it for a null or placeholder pick.
     */
    private long selectedCountryId = -1L;
    private Button confirmButton;
    /**
     * Mirrors the switch and is sent with updateUserInfo. It keeps its last value when the switch
     * layout is hidden.
     */
    private boolean onlyResultsFromMyCountry;
    private PickerHelper pickerHelper;

    public static Intent newIntent(Context context) {
        return new Intent(context, MigrationActivity.class);
    }

    @Override
    public void onDestroy() {
        pickerHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_migration);

        hideStatusBar();

        final LinearLayout rootLayout = findViewById(R.id.migration_root_layout);

        final MigrationAvatarImageView avatarImageButton = findViewById(R.id.avatar_image_button);
        // A software layer lets the clipPath in MigrationAvatarImageView.onDraw take effect,
        // because hardware-accelerated canvases before API 18 do not support clipPath.
        avatarImageButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final TextView firstNameTextView = findViewById(R.id.first_name_text_view);
        final TextView lastNameTextView = findViewById(R.id.last_name_text_view);
        final TextView emailTextView = findViewById(R.id.email_text_view);
        final TextView countryTextView = findViewById(R.id.country_text_view);

        firstNameEditText = findViewById(R.id.first_name_edit_text);
        lastNameEditText = findViewById(R.id.last_name_edit_text);
        emailEditText = findViewById(R.id.email_edit_text);

        final RelativeLayout onlyResultsFromMyCountryLayout = findViewById(R.id.only_results_from_my_country_layout);
        final SwitchCompat onlyResultsFromMyCountrySwitch = findViewById(R.id.only_results_from_my_country_switch);

        confirmButton = findViewById(R.id.confirm_button);

        ViewHelper.setTextViewAsRequired(firstNameTextView, lastNameTextView, emailTextView, countryTextView);

        // Both callbacks update the preview and selectedAvatar together, so the image shown is the
        // one confirm will upload.
        avatarHelper = new ProfileAvatarHelper(this, new ProfileAvatarHelper.AvatarHelperListener() {
            @Override
            public void clearAvatar() {
                avatarImageButton.setImageDrawable(getResources().getDrawable(R.drawable.profile_avatar_placeholder));
                selectedAvatar = null;
            }

            @Override
            public void avatarPicked(Bitmap avatar, boolean saveToGallery) {
                avatarImageButton.setImageDrawable(new BitmapDrawable(getResources(), avatar));
                selectedAvatar = avatar;

                // Saving to the gallery needs WRITE_EXTERNAL_STORAGE. If it is already granted the
                // save happens at once; otherwise the answer arrives in
                // onRequestPermissionsResult, which saves on grant.
                if (saveToGallery) {
                    avatarBitmapToSaveToGallery = avatar;
                    final boolean permissionGranted = ContextCompat.checkSelfPermission(MigrationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                    if (permissionGranted) {
                        saveToGallery();
                        return;
                    }

                    ActivityCompat.requestPermissions(MigrationActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST_CODE);
                }
            }
        });

        // Moves and resizes the root layout when the soft keyboard shows or hides.
        final MigrationLayoutListener layoutListener = new MigrationLayoutListener(this);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        onlyResultsFromMyCountrySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onlyResultsFromMyCountry = isChecked;
            }
        });

        // Only onTextChanged does anything: each edit in the three required text fields checks
        // again whether confirm may be enabled.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setConfirmButtonStatus();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        firstNameEditText.addTextChangedListener(textWatcher);
        lastNameEditText.addTextChangedListener(textWatcher);
        emailEditText.addTextChangedListener(textWatcher);

        // The watchers and confirmButton are set up above, so the setText calls below already
        // refresh the confirm button for the prefilled values.
        tiqbiz5User = MigrationManager.getTiqbiz5User(this);

        firstNameEditText.setText(tiqbiz5User.firstName);
        lastNameEditText.setText(tiqbiz5User.lastName);
        emailEditText.setText(tiqbiz5User.email);

        final Button countryButton = findViewById(R.id.country_button);
        final Spinner countrySpinner = findViewById(R.id.country_spinner);
        // If spinner setup fails, the screen gives up on migration through handleMigrationError,
        // with null passed because no progress dialog exists yet.
        pickerHelper = new PickerHelper(this, countrySpinner,
                "You must be connected to the internet to migrate your FlexiBuzz account",
                true,
                new PickerHelper.PickerHelperListener() {
                    @Override
                    public void onSetupSpinnersFinished() {
                    }

                    @Override
                    public void onSetupSpinnersFailed() {
                        handleMigrationError(null);
                    }

                    @Override
                    public void onLanguagePicked(Language language) {

                    }

                    @Override
                    public void onCountryPicked(Country country) {
                        // A null or placeholder country clears the selection and hides the
                        // local-results switch, and the -1 value then keeps confirm disabled.
                        if (country == null || country.isPlaceholder()) {
                            selectedCountryId = -1L;
                            countryButton.setText("Country");
                            countryButton.setTextColor(getResources().getColor(R.color.text_light_grey));
                            onlyResultsFromMyCountryLayout.setVisibility(View.GONE);
                        } else {
                            countryButton.setText(country.getName());
                            countryButton.setTextColor(getResources().getColor(R.color.text_dark_grey));
                            selectedCountryId = country.getId();

                            // Countries marked local-content-only never show the switch.
                            if (country.getLocalContentOnly()) {
                                onlyResultsFromMyCountryLayout.setVisibility(View.GONE);
                            } else {
                                onlyResultsFromMyCountryLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        setConfirmButtonStatus();
                    }
                });
        pickerHelper.setupSpinners();

        // A tap on the button opens the spinner, whose selection comes back through
        // onCountryPicked.
        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countrySpinner.performClick();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.getInstance().logScreenName("Migration Screen");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        avatarHelper.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case WRITE_STORAGE_REQUEST_CODE: {
                // grantResults can be empty if the request was interrupted, so the length is
                // checked before the first entry is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToGallery();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Permission not granted")
                            .setMessage("Cannot save image to Gallery if permission not granted")
                            .setPositiveButton("OK", null)
                            .show();
                }
                break;
            }
        }
    }

    private void saveToGallery() {
        try {
            // An IOException only shows an alert; the picked avatar stays selected and is still
            // uploaded on confirm.
            BitmapHelper.saveImageToGallery(this, avatarBitmapToSaveToGallery, null);
        } catch (IOException e) {
            new AlertDialog.Builder(this)
                    .setTitle("Could not save to gallery")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Needs non-empty first name, last name and email, plus a chosen country. TextUtils.isEmpty
     * checks length only, so text made only of spaces counts as filled.
     */
    public boolean areAllFieldsPopulated() {
        return !TextUtils.isEmpty(firstNameEditText.getText())
                && !TextUtils.isEmpty(lastNameEditText.getText())
                && !TextUtils.isEmpty(emailEditText.getText())
                && selectedCountryId != -1L;
    }

    private void setConfirmButtonStatus() {
        // Green and enabled when everything is filled, light grey and disabled otherwise.
        confirmButton.setTextColor(areAllFieldsPopulated() ? getResources().getColor(R.color.tiqbiz_green) : getResources().getColor(R.color.text_light_grey));
        confirmButton.setEnabled(areAllFieldsPopulated());
    }

    public void onAvatarImageButtonTapped(View view) {
        avatarHelper.showAvatarOptions();
    }

    public void onConfirmAction(View view) {
        // Checked again here even though the button is disabled while fields are missing.
        if (!areAllFieldsPopulated()) {
            new AlertDialog.Builder(this)
                    .setTitle("Validation error")
                    .setMessage("Please ensure all required fields are filled in before confirming")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // One progress dialog is passed through every step and dismissed by whichever path ends
        // the chain.
        final ProgressDialog progress = ProgressDialog.show(this, "Performing migration", "Please wait...");

        // A login failure goes to handleMigrationError, which gives up on migration. Later
        // failures go through handleErrorCallback, which logs out and leaves the user on this
        // screen.
        logIn(tiqbiz5User, new UserManager.PasswordResponseHandler() {
            @Override
            public void handleResponse(String errorMessage, boolean invalidEmail, boolean incorrectDetails, boolean userNotConnectedToNetwork) {
                // Without a network there is only an alert: no logout and no migration flag, and
                // confirm stays enabled so the user can try again.
                if (userNotConnectedToNetwork) {
                    ViewHelper.dismissProgressDialog(progress);

                    new AlertDialog.Builder(MigrationActivity.this)
                            .setTitle("Not connected")
                            .setMessage("You must be connected to the internet to migrate your FlexiBuzz account")
                            .setPositiveButton("OK", null)
                            .show();
                } else if (invalidEmail || incorrectDetails || !TextUtils.isEmpty(errorMessage)) {
                    handleMigrationError(progress);
                } else {
                    // The profile update runs before the email change and the avatar upload, so
                    // those two start only after it reports no error.
                    UserManager.updateUserInfo(MigrationActivity.this,
                            firstNameEditText.getText().toString(),
                            lastNameEditText.getText().toString(),
                            selectedCountryId,
                            onlyResultsFromMyCountry,
                            false,
                            "",
                            new StringResponseHandler() {
                                @Override
                                public void handleResponse(String error, boolean userNotConnectedToNetwork) {
                                    if (handleErrorCallback(error, userNotConnectedToNetwork, progress)) {
                                        return;
                                    }

                                    // handleErrorCallback receives only the error text and the
                                    // network flag; the invalidEmail and incorrectDetails flags
                                    // from this step are not passed to it.
                                    changeEmail(new UserManager.PasswordResponseHandler() {
                                        @Override
                                        public void handleResponse(String error, boolean invalidEmail, boolean incorrectDetails, boolean userNotConnectedToNetwork) {
                                            if (handleErrorCallback(error, userNotConnectedToNetwork, progress)) {
                                                return;
                                            }

                                            changeAvatar(new StringResponseHandler() {
                                                @Override
                                                public void handleResponse(String error, boolean userNotConnectedToNetwork) {
                                                    if (handleErrorCallback(error, userNotConnectedToNetwork, progress)) {
                                                        return;
                                                    }

                                                    handleMigrationSuccess(progress);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                }
            }
        });
    }

    private void logIn(MigrationManager.Tiqbiz5User tiqbiz5User, UserManager.PasswordResponseHandler onCompleteCallback) {
        // migrateLocally chooses a real login with the stored credentials. Otherwise the step is
        // skipped by calling the callback at once with an empty error and false.
        if (tiqbiz5User.migrateLocally) {
            UserManager.logIn(this, tiqbiz5User.email, tiqbiz5User.password, onCompleteCallback);
        } else {
            onCompleteCallback.handleResponse("", false);
        }
    }

    private void changeEmail(final UserManager.PasswordResponseHandler onCompleteCallback) {
        final String oldEmail = tiqbiz5User.email.toLowerCase();
        final String newEmail = emailEditText.getText().toString().toLowerCase();
        // The stored password, not anything typed on this screen, authorises the email change.
        final String password = tiqbiz5User.password;

        if (TextUtils.equals(oldEmail, newEmail)) {
            onCompleteCallback.handleResponse("", false);
        } else {
            UserManager.changeEmail(this, emailEditText.getText().toString(), password, new UserManager.PasswordResponseHandler() {
                @Override
                public void handleResponse(String error, boolean invalidEmail, boolean incorrectDetails, boolean userNotConnectedToNetwork) {
                    onCompleteCallback.handleResponse(error, invalidEmail, incorrectDetails, userNotConnectedToNetwork);
                }
            });
        }
    }

    private void changeAvatar(final StringResponseHandler onCompleteCallback) {
        // If no avatar was picked, or the picked one was cleared, the upload is skipped and the
        // callback is called with an empty error and false.
        if (selectedAvatar == null) {
            onCompleteCallback.handleResponse("", false);
        } else {
            UserManager.updateAvatarImage(this, selectedAvatar, new StringResponseHandler() {
                @Override
                public void handleResponse(String error, boolean userNotConnectedToNetwork) {
                    onCompleteCallback.handleResponse(error, userNotConnectedToNetwork);
                }
            });
        }
    }

    /**
     * Returns true and ends the chain when there is no network or the error text is not empty.
     * Before that it closes the dialog, logs out so no half-migrated session stays, and shows the
     * reason. The logout result is ignored.
     */
    private boolean handleErrorCallback(String errorMessage, boolean userNotConnectedToNetwork, ProgressDialog progress) {
        if (userNotConnectedToNetwork || !TextUtils.isEmpty(errorMessage)) {
            ViewHelper.dismissProgressDialog(progress);

            UserManager.logout(this, new StringResponseHandler() {
                @Override
                public void handleResponse(String error, boolean userNotConnectedToNetwork) {

                }
            });

            if (userNotConnectedToNetwork) {
                new AlertDialog.Builder(this)
                        .setTitle("Not connected")
                        .setMessage("You must be connected to the internet to migrate your FlexiBuzz account")
                        .setPositiveButton("OK", null)
                        .show();
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null)
                        .show();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Dismisses the dialog, which is null when called after a picker setup failure. It records the
     * migration with the same call used on success, then opens the welcome screen once OK is
     * tapped.
     */
    private void handleMigrationError(ProgressDialog progress) {
        ViewHelper.dismissProgressDialog(progress);

        MigrationManager.setSuccessfulTiqbiz6Migration(MigrationActivity.this);

        new AlertDialog.Builder(MigrationActivity.this)
                .setTitle("Migration failed")
                .setMessage("Please log in normally to continue")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityHelper.showWelcomeActivity(MigrationActivity.this);
                    }
                })
                .show();
    }

    /**
     * Records the migration before moving to the main screen.
     */
    private void handleMigrationSuccess(ProgressDialog progress) {
        ViewHelper.dismissProgressDialog(progress);

        MigrationManager.setSuccessfulTiqbiz6Migration(MigrationActivity.this);
        ActivityHelper.showMainActivity(this);
    }
}
