/*
 * Hosts a one-to-one conversation screen around a detail fragment declared in its layout. The
 * static newIntent builders put a conversation id, an optional message id, highlight text, a
 * search flag and a parent class name into extras, and onCreate copies these into the fragment's
 * arguments. The activity then acts as the fragment's listener: it passes sending state to the
 * fragment's toolbar, reads box and subject from its create-conversation fragment, and reopens
 * itself on a newly created conversation. Image picking goes to a helper that exists only after
 * the fragment passes a conversation, and camera photos are saved to the gallery once
 * write-storage permission is held or granted.
 */
package com.au.talrevio.tiqbiz.activities.one2one;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.BitmapHelper;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;
import com.au.talrevio.tiqbiz.model.dao.json.BoxJsonDao;

import java.io.IOException;

public class One2oneDetailActivity extends TBActivity implements One2oneDetailFragment.One2oneDetailFragmentListener,
        One2oneDetailImagePickerHelper.One2oneDetailImagePickerHelperListener {
    public static final String PARAM_CONVERSATION_ID = "conversation_id";
    public static final String PARAM_MESSAGE_ID = "message_id";
    public static final String PARAM_HIGHLIGHT_TEXT = "highlight_text";
    public static final String PARAM_NEW_CONVERSATION = "new_conversation";
    public static final String PARAM_NOT_WRAPPED_IN_ACTIVITY = "not_wrapped_in_activity";
    public static final String PARAM_LOADED_FROM_SEARCH = "loaded_from_search";

    /**
     * onRequestPermissionsResult matches this code to recognise the storage prompt started from
     * onTakenImageSaved.
     */
    private static final int WRITE_STORAGE_REQUEST_CODE = 9838;

    private One2oneDetailFragment detailFragment;
    /**
     * Stays null until imagePickerSetConversation runs, so showing options or forwarding results
     * first needs the fragment to have supplied a conversation.
     */
    private One2oneDetailImagePickerHelper imagePickerHelper;

    /**
     * Keeps the bitmap across the asynchronous permission prompt so saveToGallery can still reach
     * it after the user answers.
     */
    private Bitmap avatarBitmapToSaveToGallery;

    public static Intent newIntent(Context context, long conversationId) {
        Intent intent = new Intent(context, One2oneDetailActivity.class);
        intent.putExtra(PARAM_CONVERSATION_ID, conversationId);
        return intent;
    }

    /**
     * Used for search results: message id and highlight text go on to the fragment, and the parent
     * class name is read back into parentClassName in onCreate.
     */
    public static Intent newIntent(Context context, long conversationId, long messageId, String highlightText, boolean loadedFromSearch, String parentClassName) {
        Intent intent = new Intent(context, One2oneDetailActivity.class);
        intent.putExtra(PARAM_CONVERSATION_ID, conversationId);
        intent.putExtra(PARAM_MESSAGE_ID, messageId);
        intent.putExtra(PARAM_HIGHLIGHT_TEXT, highlightText);
        intent.putExtra(PARAM_LOADED_FROM_SEARCH, loadedFromSearch);
        intent.putExtra(INTENT_PARAM_PARENT_CLASS_NAME, parentClassName);
        return intent;
    }

    /**
     * Sets no conversation id, so onCreate hands the fragment -1 for both conversation and message
     * id.
     */
    public static Intent newIntent(Context context, boolean newConversation) {
        Intent intent = new Intent(context, One2oneDetailActivity.class);
        intent.putExtra(PARAM_NEW_CONVERSATION, newConversation);
        return intent;
    }

    public One2oneDetailActivity() {
        super(true, true, true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one2one_detail);
        setupErrorBannerLayout(R.id.error_banner_layout);
        showBackAnimations = true;

        // On 10-inch tablets or larger, any launch not flagged as coming from search is finished
        // here, but the rest of onCreate still runs because finish() does not return early.
        if (!getIntent().getBooleanExtra(PARAM_LOADED_FROM_SEARCH, false)) {
            if (DeviceScreenHelper.isAtLeastTablet10(this)) {
                // Only show detail view if loaded from search on tablets
                finish();
            }
        }

        setupAppBar();
        parentClassName = getIntent().getStringExtra(INTENT_PARAM_PARENT_CLASS_NAME);

        // The fragment is found only after setContentView inflates the layout, and its existing
        // arguments bundle is filled in place rather than replaced.
        detailFragment = (One2oneDetailFragment) getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
        detailFragment.setDetailFragmentListener(this);
        Bundle arguments = detailFragment.getArguments();
        arguments.putBoolean(PARAM_NEW_CONVERSATION, getIntent().getBooleanExtra(PARAM_NEW_CONVERSATION, false));
        // Missing extras default to -1; for example, newIntent(context, true) leads to a
        // conversation id and a message id of -1.
        arguments.putLong(PARAM_CONVERSATION_ID, getIntent().getLongExtra(PARAM_CONVERSATION_ID, -1));
        arguments.putLong(PARAM_MESSAGE_ID, getIntent().getLongExtra(PARAM_MESSAGE_ID, -1));
        arguments.putString(PARAM_HIGHLIGHT_TEXT, getIntent().getStringExtra(PARAM_HIGHLIGHT_TEXT));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show the back button in the app's green colour
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.tiqbiz_green), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, goes to the picker helper, which must already
        // have been built by imagePickerSetConversation.
        imagePickerHelper.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode == WRITE_STORAGE_REQUEST_CODE ) {
            // An empty results array counts as a denial and shows the same dialog.
            if  (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                saveToGallery();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Permission not granted")
                        .setMessage("Cannot save image to Gallery if permission not granted")
                        .setPositiveButton("OK", null)
                        .show();
            }
        }
    }

    private void saveToGallery() {
        try {
            // The null third argument is passed as is; an IOException only shows a title-only
            // dialog, and the bitmap stays held in the field.
            BitmapHelper.saveImageToGallery(this, avatarBitmapToSaveToGallery, null);
        } catch (IOException e) {
            new AlertDialog.Builder(this)
                    .setTitle("Could not save to gallery")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    @Override
    public void imagePickerSetConversation(One2oneConversation conversation) {
        // The helper is rebuilt each time the fragment reports a conversation, so it always works
        // on the latest one passed.
        imagePickerHelper = new One2oneDetailImagePickerHelper(this, conversation, this);
    }

    @Override
    public void imagePickerShowOptions() {
        imagePickerHelper.showImagePickerOptions();
    }


    @Override
    public void onNewMessageCreated(long newConversationId) {
        // The replacement intent carries only the conversation id, with no search flag, so on
        // 10-inch tablets its onCreate finishes it at once.
        finish();                   // Close current activity first
        ActivityHelper.disableNavAnimation(this);
        Intent nextActivityIntent = newIntent(this, newConversationId);
        startActivity(nextActivityIntent);
        ActivityHelper.disableNavAnimation(this);

    }

    @Override
    public void onLoadError() {
        finish();
    }

    @Override
    public BoxJsonDao getSelectedBox() {
        // This reaches into the fragment's public createConversationFragment field, so that child
        // must exist when the listener asks.
        return detailFragment.createConversationFragment.getSelectedBox();
    }

    @Override
    public String getSubject() {
        return detailFragment.createConversationFragment.getSubject();
    }

    @Override
    public void onMessageSending() {
        // onMessageSending and onMessageFinishedSending set the same toolbar flag to true and
        // false, so each send should make both calls.
        detailFragment.toolbarFragment.setMessageSending(true);
    }

    @Override
    public void onMessageFinishedSending() {
        detailFragment.toolbarFragment.setMessageSending(false);
    }




    // Save the taken image to the gallery, asking for storage permission first if needed
    @Override
    public void onTakenImageSaved(Bitmap bitmap, boolean rawUriAvailable) {
        // Only a camera photo is saved to the gallery; a gallery pick is not saved again.
        if (!rawUriAvailable) {
            return;
        }
        // The bitmap is stored before the check, because the permission branch saves it later from
        // onRequestPermissionsResult.
        avatarBitmapToSaveToGallery = bitmap;
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
            saveToGallery();
        } else {
            // The answer arrives in onRequestPermissionsResult under WRITE_STORAGE_REQUEST_CODE.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST_CODE);
        }
    }

    @Override
    public One2oneDetailFragment.One2oneDetailFragmentListener getDetailFragmentListener() {
        // The activity returns itself, being the only listener it has.
        return this;
    }



}
