/*
 * Lets a signed-in user view and edit their profile: names, avatar, country, translation language,
 * a country-only results switch, an email notification switch and a notification sound switch. It
 * also links to email and password changes, logout and info pages. onCreate wires views and
 * helpers, fills the UI from the stored user info, then has PickerHelper set up the country and
 * language spinners; once they are ready it refreshes the user info from the server and registers
 * a receiver that refreshes again on reconnect. Each user edit goes through sendUserInfoToServer,
 * which sends the whole profile and re-renders on success. Spinner tags, a one-shot flag and
 * comparisons with stored values tell programmatic UI changes apart from user changes, so
 * re-rendering does not send updates back.
 */
package com.au.talrevio.tiqbiz.activities.profile;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.activities.common.PickerHelper;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.BitmapHelper;
import com.au.talrevio.tiqbiz.helpers.ErrorMessageHelper;
import com.au.talrevio.tiqbiz.helpers.NotificationSoundHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.Country;
import com.au.talrevio.tiqbiz.model.dao.Language;
import com.au.talrevio.tiqbiz.model.dao.json.UserInfo;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;
import com.au.talrevio.tiqbiz.views.webview.TBWebViewActivity;

import java.io.IOException;

public class ProfileActivity extends TBActivity {

    private Spinner countrySpinner;
    private Spinner translatedLanguageSpinner;
    /**
     * Shown while an avatar is uploaded or cleared, and passed to ImageManager each time
     * setUserInfoIntoUi loads the avatar image.
     */
    protected ProgressBar avatarProgress;
    private ProgressBar countryProgress;
    private ProgressBar translatedLanguageProgress;

    /**
     * Created only in onSetupSpinnersFinished; on the local "network_connected" broadcast it runs
     * the same refresh as a swipe.
     */
    private BroadcastReceiver connectedReceiver;
    private Button firstNameButton;
    private Button lastNameButton;
    private Button translatedLanguageButton;
    private PickerHelper pickerHelper;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwitchCompat onlyResultsFromMyCountrySwitch;
    private SwitchCompat notifsAsEmailsSwitch;
    private SwitchCompat enableNotificationSoundsSwitch;
    private ProfileAvatarHelper avatarHelper;
    private ProfileNotificationSoundsHelper notificationSoundsHelper;
    private RelativeLayout onlyResultsFromMyCountryLayout;

    /**
     * Mirrors the country-only switch, including changes made by setUserInfoIntoUi, and is the
     * value sendUserInfoToServer sends.
     */
    private boolean onlyResultsFromMyCountry;
    /**
     * One-shot flag: setUserInfoIntoUi sets it just before a programmatic setChecked, and the
     * switch listener clears it on that change and skips the server update.
     */
    private boolean doNotSendOnlyResultsFromMyCountry;
    /**
     * -1 means no country is known; validateFields refuses to send while it is -1.
     */
    private long selectedCountryId = -1;
    /**
     * An empty code stands for "No translation", matching the "" written to the language spinner
     * tag for a null language.
     */
    private String selectedTranslationLanguageCode = "";
    /**
     * When true, the next setUserInfoIntoUi passes true to getEndPointImage and then resets it, so
     * only the first render after an avatar change or a refresh asks for that.
     */
    protected boolean refreshAvatar;
    /**
     * Holds a camera-captured avatar across the storage permission request, so saveToGallery can
     * reach it from either the direct path or onRequestPermissionsResult.
     */
    private Bitmap avatarBitmapToSaveToGallery;

    /**
     * Local broadcast action sent after a successful profile update that changed the translation
     * language.
     */
    public static final String TRANSLATED_LANGUAGE_CHANGED_NOTIF = "Profile.translated_language_changed";
    /**
     * Request code matched in onRequestPermissionsResult to recognise the storage permission
     * answer.
     */
    private static final int WRITE_STORAGE_REQUEST_CODE = 9838;

    public ProfileActivity() {
        super(true, true, true);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, ProfileActivity.class);
    }

    @Override
    public void onDestroy() {
        // The picker helper and the connection receiver are released before the superclass
        // teardown.
        pickerHelper.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectedReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The avatar helper's state is put in the bundle so restoreState in onCreate can pick it
        // up after recreation.
        avatarHelper.saveState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenName("Profile Screen");
        // The back arrow is re-tinted green on every resume, before being set as the home
        // indicator.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.tiqbiz_green), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        setupAppBar("PROFILE");
        setupErrorBannerLayout(R.id.error_banner_layout);
        showBackAnimations = true;

        TextView firstNameTextView = findViewById(R.id.first_name_text_view);
        TextView lastNameTextView = findViewById(R.id.last_name_text_view);
        TextView countryTextView = findViewById(R.id.country_text_view);
        firstNameButton = findViewById(R.id.first_name_button);
        lastNameButton = findViewById(R.id.last_name_button);
        avatarProgress = findViewById(R.id.avatar_progress);
        onlyResultsFromMyCountryLayout = findViewById(R.id.only_results_from_my_country_layout);

        // These three labels match the fields validateFields requires: first name, last name and
        // country.
        ViewHelper.setTextViewAsRequired(firstNameTextView, lastNameTextView, countryTextView);

        avatarHelper = new ProfileAvatarHelper(this, new ProfileAvatarHelper.AvatarHelperListener() {
            @Override
            public void avatarPicked(Bitmap image, boolean createdByCameraCapture) {
                // The progress bar is not hidden in the upload handler; the avatar reload in
                // setUserInfoIntoUi receives it instead.
                avatarProgress.setVisibility(View.VISIBLE);

                // upload the picked picture to server
                UserManager.updateAvatarImage(ProfileActivity.this, image, new StringResponseHandler() {
                    @Override
                    public void handleResponse(String responseObject, boolean noConnection) {
                        // A failed upload is told. The avatar is refreshed from the user info
                        // whatever the response.
                        if (!TextUtils.isEmpty(responseObject)) {
                            new AlertDialog.Builder(ProfileActivity.this).setMessage(responseObject).setPositiveButton("OK", null).show();
                        }
                        refreshAvatar = true;
                        setUserInfoIntoUi();
                    }
                });

                // A camera photo is also saved to the gallery, alongside the upload; this needs
                // write storage permission, and when it is missing the save continues in
                // onRequestPermissionsResult.
                if (createdByCameraCapture) {
                    avatarBitmapToSaveToGallery = image;
                    boolean hasPermission = (ContextCompat.checkSelfPermission(ProfileActivity.this,
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                    if (hasPermission) {
                        saveToGallery();
                    } else {
                        ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST_CODE);
                    }
                }
            }

            @Override
            public void clearAvatar() {
                avatarProgress.setVisibility(View.VISIBLE);

                UserManager.clearAvatarImage(ProfileActivity.this, new StringResponseHandler() {
                    @Override
                    public void handleResponse(String responseObject, boolean noConnection) {
                        // Unlike the upload path, a failed clear shows the message and returns
                        // without reloading the avatar.
                        avatarProgress.setVisibility(View.GONE);

                        if (!TextUtils.isEmpty(responseObject)) {
                            new AlertDialog.Builder(ProfileActivity.this).setMessage(responseObject).setPositiveButton("OK", null).show();
                            return;
                        }

                        refreshAvatar = true;
                        setUserInfoIntoUi();
                    }
                });
            }
        });

        // Reads back what saveState wrote in onSaveInstanceState; it runs after the helper exists
        // and before any activity result is delivered to it.
        avatarHelper.restoreState(savedInstanceState);

        notificationSoundsHelper = new ProfileNotificationSoundsHelper(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefreshed();
            }
        });
        ViewHelper.configureSwipeRefreshLayout(swipeRefreshLayout);

        // setup click listeners
        firstNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is prefilled with the stored first name, not the button text, so an
                // unsaved edit on the button is not shown.
                UserInfo userInfo = UserManager.getUserInfo(ProfileActivity.this);
                showUpdateNameAlert("UPDATE FIRST NAME", userInfo.getFirstName(), firstNameButton, R.id.first_name_progress);
            }
        });

        lastNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo userInfo = UserManager.getUserInfo(ProfileActivity.this);
                showUpdateNameAlert("UPDATE LAST NAME", userInfo.getLastName(), lastNameButton, R.id.last_name_progress);
            }
        });

        onlyResultsFromMyCountrySwitch = findViewById(R.id.only_results_from_my_country_switch);
        onlyResultsFromMyCountrySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field is updated before the flag check, so it follows programmatic changes
                // as well as user taps.
                onlyResultsFromMyCountry = isChecked;

                if (doNotSendOnlyResultsFromMyCountry) {
                    // this checked change was a result of a UI update (rather than a user selection) therefore we do not want to update the server
                    doNotSendOnlyResultsFromMyCountry = false;
                    return;
                }

                ProgressBar progressBar = findViewById(R.id.only_results_from_my_country_progress);
                // The switch stays hidden until setUserInfoIntoUi re-renders after success or
                // showSwitchesAgain runs after a refusal or failure.
                onlyResultsFromMyCountrySwitch.setVisibility(View.GONE);
                sendUserInfoToServer(progressBar);
            }
        });

        notifsAsEmailsSwitch = findViewById(R.id.notifs_as_emails_switch);
        notifsAsEmailsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setUserInfoIntoUi sets the stored value: only a user toggle differs from it
                if (isChecked == UserManager.getUserInfo(ProfileActivity.this).receiveNotificationsAsEmails()) {
                    return;
                }
                ProgressBar progressBar = findViewById(R.id.notifs_as_emails_progress);
                notifsAsEmailsSwitch.setVisibility(View.GONE);
                sendUserInfoToServer(progressBar);
            }
        });

        enableNotificationSoundsSwitch = findViewById(R.id.enable_notification_sounds_switch);
        enableNotificationSoundsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sound preference is handled locally by the helper rather than sent with the
                // profile; the switch is hidden and then shown again after a fixed 600 ms delay,
                // whatever the helper is doing.
                ProgressBar progressBar = findViewById(R.id.enable_notification_sounds_progress);
                enableNotificationSoundsSwitch.setVisibility(View.GONE);
                notificationSoundsHelper.onEnableNotificationSoundsChanged(progressBar, isChecked);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableNotificationSoundsSwitch.setVisibility(View.VISIBLE);
                    }
                }, 600);
            }
        });

        Button changeEmailButton = findViewById(R.id.change_email_button);
        changeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.startActivityWithAnimation(ProfileActivity.this, ChangeEmailActivity.newIntent(ProfileActivity.this));
            }
        });

        Button changePasswordButton = findViewById(R.id.change_password_button);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.startActivityWithAnimation(ProfileActivity.this, ChangePasswordActivity.newIntent(ProfileActivity.this));
            }
        });

        Button changeNotificationSoundsButton = findViewById(R.id.change_notification_sounds_button);
        changeNotificationSoundsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChangeNotificationSounds();
            }
        });

        Button logoutButton = findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogout();
            }
        });

        countrySpinner = findViewById(R.id.country_spinner);
        translatedLanguageSpinner = findViewById(R.id.translated_language_spinner);

        countryProgress = findViewById(R.id.country_progress);
        translatedLanguageProgress = findViewById(R.id.translated_language_progress);

        String errorMessage = "You must be connected to the internet to view your profile";
        // The error message and the false flag go to PickerHelper; the listener below receives its
        // setup result and each country or language selection.
        pickerHelper = new PickerHelper(this, countrySpinner, translatedLanguageSpinner, errorMessage, false, new PickerHelper.PickerHelperListener() {
            @Override
            public void onSetupSpinnersFinished() {
                // The server refresh waits until the spinners are populated, so setUserInfoIntoUi
                // can turn the country id and language code into spinner positions.
                updateUserInfoFromServer();

                connectedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onSwipeRefreshed();
                    }
                };
                LocalBroadcastManager.getInstance(ProfileActivity.this).registerReceiver(connectedReceiver, new IntentFilter("ConnectionChangedReceiver.network_connected"));
            }

            @Override
            public void onSetupSpinnersFailed() {
                // Without spinner data the screen cannot be used, so it closes.
                finish();
                ActivityHelper.addHideNavAnimation(ProfileActivity.this);
            }

            @Override
            public void onCountryPicked(Country country) {
                // The tag holds the last accepted country id; null means no pick has happened yet,
                // which is the selection made during spinner setup.
                Long countrySpinnerTag = ((Long) countrySpinner.getTag());
                // user cannot select a blank country - ask to validate selection
                if (country == null || country.isPlaceholder()) {
                    new AlertDialog.Builder(ProfileActivity.this).setMessage("Please pick a valid country").setPositiveButton("OK", null).show();
                    // only reset field to user's previous country if this isn't first pick
                    if (countrySpinnerTag != null) {
                        // Puts the spinner back on the last accepted country; -1 means that id is
                        // not in the list, and then the selection is left alone.
                        int countrySpinnerPos = pickerHelper.getCountrySpinnerPosition(selectedCountryId);
                        if (countrySpinnerPos != -1 && countrySpinner.getSelectedItemPosition() != countrySpinnerPos) {
                            countrySpinner.setSelection(countrySpinnerPos);
                        }
                    }
                    return;
                }
                selectedCountryId = country.getId();

                // Example: on setup the spinner picks id 12, so the tag becomes 12 and nothing is
                // sent; the user then picks 7, so the tag becomes 7 and the profile is sent; a
                // later re-render selecting 7 matches the tag and sends nothing.
                if (countrySpinnerTag == null) {
                    // store tag value just for first pick
                    countrySpinner.setTag(country.getId());
                } else if (countrySpinnerTag.longValue() != country.getId()) {
                    // send user info to server
                    countrySpinner.setTag(country.getId());
                    sendUserInfoToServer(countryProgress);
                }
            }

            @Override
            public void onLanguagePicked(Language language) {
                // Null before the first pick, "" after a null language, otherwise the last
                // language code seen.
                String translatedLanguageTag = ((String) translatedLanguageSpinner.getTag());
                // ignore a pick of the language that is already set
                if (language == null || !TextUtils.equals(translatedLanguageTag, language.getLanguageCode())) {
                    // language picked is different to the one set previously so we need to act
                    if (language == null) {
                        selectedTranslationLanguageCode = "";
                        translatedLanguageButton.setText("No translation");
                        translatedLanguageButton.setTextColor(getResources().getColor(R.color.text_light_grey));
                    } else {
                        selectedTranslationLanguageCode = language.getLanguageCode();
                        translatedLanguageButton.setText(language.getName());
                        translatedLanguageButton.setTextColor(getResources().getColor(R.color.text_dark_grey));
                    }

                    // only validate fields and upload to server if this isn't initial setup
                    if (translatedLanguageTag != null) {
                        // send user info to server
                        sendUserInfoToServer(translatedLanguageProgress);
                    }
                }
                // set tag value
                translatedLanguageSpinner.setTag(language == null ? "" : language.getLanguageCode());
            }
        });

        // Assigned after PickerHelper is built but before setupSpinners runs, so onLanguagePicked
        // can use it when spinner setup reports the first pick.
        translatedLanguageButton = findViewById(R.id.translated_language_button);
        translatedLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the language spinner's picker; the chosen value then comes back through
                // onLanguagePicked.
                translatedLanguageSpinner.performClick();
            }
        });

        // First render uses the stored user info before the spinners are filled; spinner positions
        // that resolve to -1 are skipped and set later after the server refresh.
        setUserInfoIntoUi();
        pickerHelper.setupSpinners();
    }

    /**
     * Used both by the pull-to-refresh gesture and by the reconnect receiver; the avatar is
     * reloaded on the next render.
     */
    private void onSwipeRefreshed() {
        refreshAvatar = true;
        errorBannerLayoutHelper.showNetworkConnectionMonitorIfRequired();
        updateUserInfoFromServer();
    }

    private void showUpdateNameAlert(final String title,
                                     final String value,
                                     final Button valueButton,
                                     final int progressResId) {
        // The edit dialog opens holding the current value, with "Save" as its action.
        ViewHelper.showCustomAlert(ProfileActivity.this, title, "", "Save", value, new ViewHelper.CustomAlertListener() {
            @Override
            public void onSaveClicked(EditText editText) {
                // A blank entry shows an error, and its OK button reopens the same dialog with the
                // original value rather than the blank text.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    new AlertDialog.Builder(ProfileActivity.this).setTitle("Validation error").setMessage("Cannot be blank").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showUpdateNameAlert(title, value, valueButton, progressResId);
                        }
                    }).show();
                    return;
                }

                // text is not blank - hide keyboard and update server with new value
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                // set new value onto button
                valueButton.setText(editText.getText());

                // send user info to server
                ProgressBar progressBar = findViewById(progressResId);
                sendUserInfoToServer(progressBar);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item opens its screen and returns true; any other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.about_item:
                ActivityHelper.startActivityWithAnimation(ProfileActivity.this, AboutAppActivity.newIntent(ProfileActivity.this));
                return true;
            case R.id.terms_item:
                AnalyticsHelper.getInstance().logScreenName("Terms & Conditions Screen");
                ActivityHelper.startActivityWithAnimation(ProfileActivity.this, TBWebViewActivity.newIntent(ProfileActivity.this, "TERMS AND CONDITIONS", "http://app-site.example/terms"));
                return true;
            case R.id.privacy_item:
                AnalyticsHelper.getInstance().logScreenName("Privacy Screen");
                ActivityHelper.startActivityWithAnimation(ProfileActivity.this, TBWebViewActivity.newIntent(ProfileActivity.this, "PRIVACY", "http://app-site.example/privacy"));
                return true;
            case R.id.help_item:
                AnalyticsHelper.getInstance().logScreenName("Help Screen");
                ActivityHelper.startActivityWithAnimation(ProfileActivity.this, TBWebViewActivity.newIntent(ProfileActivity.this, "HELP", "http://app-site.example/support"));
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both helpers are given every activity result, the sound helper first.
        notificationSoundsHelper.handleOnActivityResult(requestCode, resultCode, data);
        avatarHelper.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == WRITE_STORAGE_REQUEST_CODE) {
            // An empty grantResults array, as on a cancelled request, is treated as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveToGallery();
            } else {
                new AlertDialog.Builder(ProfileActivity.this).setTitle("Permission not granted").setMessage("Cannot save image to Gallery if permission not granted").setPositiveButton("OK", null).show();
            }
        }
    }

    private void saveToGallery() {
        try {
            // Writes the held avatar bitmap; an IOException only shows an alert and the upload is
            // unaffected.
            BitmapHelper.saveImageToGallery(ProfileActivity.this, avatarBitmapToSaveToGallery, null);
        } catch (IOException e) {
            new AlertDialog.Builder(ProfileActivity.this).setTitle("Could not save to gallery").setPositiveButton("OK", null).show();
        }
    }

    private void updateUserInfoFromServer() {
        UserManager.updateUserInfoFromServer(this, new StringResponseHandler() {
            @Override
            public void handleResponse(String responseObject, boolean noConnection) {
                // The refresh indicator and keyboard are cleared whatever the outcome; an error
                // message keeps the current UI.
                swipeRefreshLayout.setRefreshing(false);
                ViewHelper.hideSoftKeyboard(ProfileActivity.this);

                if (!TextUtils.isEmpty(responseObject)) {
                    new AlertDialog.Builder(ProfileActivity.this).setMessage(responseObject).setPositiveButton("OK", null).show();
                    return;
                }

                setUserInfoIntoUi();
            }
        });
    }

    protected void setUserInfoIntoUi() {
        // Every value below is read from the locally stored user info, which the server calls in
        // this class update before calling this method.
        UserInfo userInfo = UserManager.getUserInfo(this);

        LinearLayout adminLayout = findViewById(R.id.admin_layout);
        adminLayout.setVisibility(userInfo.isAdmin() ? View.VISIBLE : View.GONE);

        firstNameButton.setText(userInfo.getFirstName());
        lastNameButton.setText(userInfo.getLastName());

        ImageButton avatarImageButton = findViewById(R.id.avatar_image_button);
        // Example: after a swipe refresh refreshAvatar is true, so this render passes true and
        // resets the flag; a render from a name change passes false.
        if (refreshAvatar) {
            ImageManager.getInstance().getEndPointImage(this, userInfo.getAvatarImageUrl(), avatarImageButton, avatarProgress, true);
            refreshAvatar = false;
        } else {
            ImageManager.getInstance().getEndPointImage(this, userInfo.getAvatarImageUrl(), avatarImageButton, avatarProgress, false);
        }

        selectedCountryId = userInfo.getCountryId();
        // With no country (-1) neither the spinner nor the country-only layout is touched.
        if (selectedCountryId != -1) {
            int countrySpinnerPos = pickerHelper.getCountrySpinnerPosition(selectedCountryId);
            if (countrySpinnerPos != -1 && countrySpinner.getSelectedItemPosition() != countrySpinnerPos) {
                countrySpinner.setSelection(countrySpinnerPos);
            }

            Country country = userInfo.getCountry();
            // The country-only option is shown only when the user's country is known and is not
            // marked local-content-only.
            if (country != null && !country.getLocalContentOnly()) {
                onlyResultsFromMyCountryLayout.setVisibility(View.VISIBLE);
            } else {
                onlyResultsFromMyCountryLayout.setVisibility(View.GONE);
            }
        }

        // The switches are hidden by their listeners while a request is running. They are made
        // visible again here when fresh data arrives, and by sendUserInfoToServer when it fails.
        onlyResultsFromMyCountrySwitch.setVisibility(View.VISIBLE);
        onlyResultsFromMyCountry = userInfo.onlyResultsFromMyCountry();
        // setChecked is only called when the value differs, so the flag is set only when the
        // listener will really fire and clear it.
        if (onlyResultsFromMyCountrySwitch.isChecked() != onlyResultsFromMyCountry) {
            // flag this change so that the checked listener does not update the server with it
            doNotSendOnlyResultsFromMyCountry = true;
            onlyResultsFromMyCountrySwitch.setChecked(onlyResultsFromMyCountry);
        }

        notifsAsEmailsSwitch.setVisibility(View.VISIBLE);
        // No flag is needed here, since that switch's listener ignores any value equal to the
        // stored one.
        notifsAsEmailsSwitch.setChecked(userInfo.receiveNotificationsAsEmails());

        selectedTranslationLanguageCode = userInfo.getTranslationLanguageCode();
        // -1 means the code is not in the language list yet, for example before the spinners are
        // filled, and the selection is left alone.
        int translatedLanguageSpinnerPos = pickerHelper.getLanguageSpinnerPosition(selectedTranslationLanguageCode);
        if (translatedLanguageSpinnerPos != -1 && translatedLanguageSpinner.getSelectedItemPosition() != translatedLanguageSpinnerPos) {
            translatedLanguageSpinner.setSelection(translatedLanguageSpinnerPos);
        }

        // The sound switch reflects the locally kept setting, not the server's user info.
        enableNotificationSoundsSwitch.setChecked(NotificationSoundHelper.isNotificationSoundsEnabled(this));
    }

    public void onAvatarImageButtonTapped(View v) {
        // Checks the connection before showing the options, since any choice leads to an upload or
        // clear request.
        if (!ConnectionManager.getInstance().hasNetworkConnection(this)) {
            ErrorMessageHelper.showNotConnectedAlert(this, "update your profile picture");
            return;
        }

        avatarHelper.showAvatarOptions();
    }

    private void onChangeNotificationSounds() {
        notificationSoundsHelper.showNotificationSoundsOptions();
    }

    public void onAdminButtonClicked(View v) {
        // Opens the admin web view on the connection manager's domain over HTTPS; the admin layout
        // holding this button is visible only for admins.
        ActivityHelper.startActivityWithAnimation(ProfileActivity.this,
                TBWebViewActivity.newIntent(ProfileActivity.this, "ADMIN", "https://" + ConnectionManager.WEB_VIEW_DOMAIN_NAME));
    }

    private void onLogout() {
        new AlertDialog.Builder(this)
                .setTitle("Log out?")
                .setMessage("Note: If you logout you will no longer receive push notification messages from ExampleApp until you login again. Are you sure you want to log out?")
                .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blocking progress dialog covers the logout request and is dismissed
                        // first in the handler.
                        final ProgressDialog progressDialog = ProgressDialog.show(ProfileActivity.this, "Logging out", "Please wait...");

                        UserManager.logout(ProfileActivity.this, new StringResponseHandler() {
                            @Override
                            public void handleResponse(String responseObject, boolean noConnection) {
                                ViewHelper.dismissProgressDialog(progressDialog);

                                // A true result means the error was handled, and the screen stays
                                // open; otherwise the screen closes without its exit animation.
                                if (ErrorMessageHelper.handleStandardError(ProfileActivity.this, responseObject, noConnection, "log out")) {
                                    return;
                                }

                                finish();
                                ActivityHelper.disableNavAnimation(ProfileActivity.this);
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * The switches' listeners hide them while a request runs; a refused or failed update shows
     * them again.
     */
    private void showSwitchesAgain() {
        onlyResultsFromMyCountrySwitch.setVisibility(View.VISIBLE);
        notifsAsEmailsSwitch.setVisibility(View.VISIBLE);
    }

    /**
     * The given progress bar is shown only once validation and the connection check pass, and is
     * hidden when the response arrives.
     */
    private void sendUserInfoToServer(final ProgressBar progressBarToShow) {
        // validate fields
        if (!validateFields()) {
            // Refusals show the switches again, because their listeners hid them before calling
            // here.
            new AlertDialog.Builder(this).setTitle("Validation error").setMessage("Please ensure all Name and Country fields are filled in before updating").setPositiveButton("OK", null).show();
            showSwitchesAgain();
            return;
        }

        if (!ConnectionManager.getInstance().hasNetworkConnection(this)) {
            ErrorMessageHelper.showNotConnectedAlert(this, "update your profile");
            showSwitchesAgain();
            return;
        }

        UserInfo userInfo = UserManager.getUserInfo(ProfileActivity.this);
        // The change is measured against the stored code before sending, since the stored info is
        // replaced once the update succeeds.
        final boolean translatedLanguageChanged = !TextUtils.equals(userInfo.getTranslationLanguageCode(), selectedTranslationLanguageCode);

        // server updates user info
        progressBarToShow.setVisibility(View.VISIBLE);
        // The full profile is sent on each change: names from the button texts, plus the selected
        // country, both switch states and the language code.
        UserManager.updateUserInfo(this, firstNameButton.getText().toString(),
                lastNameButton.getText().toString(),
                selectedCountryId,
                onlyResultsFromMyCountry,
                notifsAsEmailsSwitch.isChecked(),
                selectedTranslationLanguageCode,
                new StringResponseHandler() {
                    @Override
                    public void handleResponse(String responseObject, boolean noConnection) {
                        progressBarToShow.setVisibility(View.GONE);

                        // Across these handlers, a non-empty responseObject is treated as an error
                        // message to show. An empty one means success, and the noConnection flag is
                        // not read.
                        if (!TextUtils.isEmpty(responseObject)) {
                            new AlertDialog.Builder(ProfileActivity.this).setMessage(responseObject).setPositiveButton("OK", null).show();
                            showSwitchesAgain();
                            return;
                        }

                        // Other screens listening for this action are told only when the language
                        // really changed, for example "fr" to "".
                        if (translatedLanguageChanged) {
                            Intent translatedLanguageChangedIntent = new Intent(TRANSLATED_LANGUAGE_CHANGED_NOTIF);
                            LocalBroadcastManager.getInstance(ProfileActivity.this).sendBroadcast(translatedLanguageChangedIntent);
                        }

                        // Re-rendering from the updated stored info shows the hidden switches
                        // again and resyncs the spinners and switches.
                        setUserInfoIntoUi();
                    }
                });
    }

    private boolean validateFields() {
        // Example: first "Ann", last "" and country 7 fails on the last name; "Ann", "Lee" and -1
        // fails on the country.
        return !TextUtils.isEmpty(firstNameButton.getText().toString())
                && !TextUtils.isEmpty(lastNameButton.getText().toString())
                && selectedCountryId != -1;
    }
}
