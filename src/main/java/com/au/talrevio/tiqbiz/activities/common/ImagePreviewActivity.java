/*
 * Shows a swipeable pager of images fetched by end point, with a title and optional subtitle in
 * the toolbar, and lets the user save the current image to the gallery or share it. newIntent
 * packs the end points, start index, title, subtitle and parent class name into extras, and
 * onCreate reads them back. The pager adapter builds one ImagePreviewFragment per end point and
 * keeps currentIndex in step with the selected page; the Save/Share menu reads that index.
 * Fullscreen state lives in fullScreen and is flipped by toggleFullScreen, which the fragments
 * call on taps and the pager calls on the first scroll. Saving may wait for a runtime storage
 * permission, so the downloaded bitmap is held in a field until onRequestPermissionsResult can
 * save it.
 */
package com.au.talrevio.tiqbiz.activities.common;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.helpers.BitmapHelper;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImagePreviewActivity extends TBActivity {
    private static final String INTENT_PARAM_IMAGE_END_POINTS = "image_end_points";
    private static final String INTENT_PARAM_INDEX = "image_index";
    private static final String INTENT_PARAM_TITLE = "title";
    private static final String INTENT_PARAM_SUBTITLE = "subtitle";

    /**
     * True while the action bar is hidden. It starts false, so the toolbar shows first, and only
     * toggleFullScreen changes it.
     */
    private boolean fullScreen;

    private List<String> imageEndPoints;
    /**
     * Index into imageEndPoints of the page on screen. It is first taken from the intent and then
     * updated by onPageSelected.
     */
    private int currentIndex;
    private String title;
    private String subtitle;

    /**
     * Ties the storage permission request to its answer in onRequestPermissionsResult; answers
     * with other codes are ignored.
     */
    private static final int WRITE_STORAGE_REQUEST_CODE = 9838;
    /**
     * Holds the downloaded bitmap across the permission prompt, so saveToGallery can reach it
     * whether it runs at once or after the grant.
     */
    private Bitmap bitmapToSaveToGallery;
    /**
     * The "Downloading" dialog is kept in a field so that whichever path ends the flow can dismiss
     * it: the download callback, the share branch or saveToGallery.
     */
    private ProgressDialog saveToGalleryProgress;

    /**
     * Single-image form: it wraps the end point in a one-element list and starts at index 0.
     */
    public static Intent newIntent(Context context, String imageEndPoint, String title, String subtitle, String parentClassName) {
        return newIntent(context, Arrays.asList(imageEndPoint), 0, title, subtitle, parentClassName);
    }

    public static Intent newIntent(Context context, List<String> imageEndPoints, int startIndex, String title, String subtitle, String parentClassName) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        // The list is copied into an ArrayList because putStringArrayListExtra takes an ArrayList,
        // and the list from Arrays.asList is not one.
        intent.putStringArrayListExtra(INTENT_PARAM_IMAGE_END_POINTS, new ArrayList<>(imageEndPoints));
        intent.putExtra(INTENT_PARAM_INDEX, startIndex);
        intent.putExtra(INTENT_PARAM_TITLE, title);
        intent.putExtra(INTENT_PARAM_SUBTITLE, subtitle);
        intent.putExtra(INTENT_PARAM_PARENT_CLASS_NAME, parentClassName);
        return intent;
    }


    public ImagePreviewActivity() {
        super(true, true, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        showBackAnimations = true;

        parentClassName = getIntent().getStringExtra(INTENT_PARAM_PARENT_CLASS_NAME);
        imageEndPoints = getIntent().getStringArrayListExtra(INTENT_PARAM_IMAGE_END_POINTS);
        // If the index extra is absent, the pager starts on the first image.
        currentIndex = getIntent().getIntExtra(INTENT_PARAM_INDEX, 0);
        title = getIntent().getStringExtra(INTENT_PARAM_TITLE);
        subtitle = getIntent().getStringExtra(INTENT_PARAM_SUBTITLE);

        // The title must be non-null here, because toUpperCase is called on it directly. A null
        // title would throw and stop onCreate.
        setupAppBar(title.toUpperCase());
        TextView subtitleTextView = findViewById(R.id.tb_toolbar_subtitle);
        // Both a null subtitle and an empty one hide the subtitle view, so the toolbar shows only
        // the title.
        if (TextUtils.isEmpty(subtitle)) {
            subtitleTextView.setVisibility(View.GONE);
        } else {
            subtitleTextView.setText(subtitle.toUpperCase());
        }

        Drawable backArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        // SRC_ATOP keeps the arrow's shape (its alpha) and paints it white.
        backArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // App toolbar needs margin to accommodate status bar
            Toolbar appToolbar = findViewById(R.id.tb_toolbar);
            // The cast requires the toolbar's parent in the layout to be a RelativeLayout, or a
            // ClassCastException is thrown.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) appToolbar.getLayoutParams();
            layoutParams.topMargin = DeviceScreenHelper.getStatusBarHeight(ImagePreviewActivity.this);
            appToolbar.setLayoutParams(layoutParams);
        }

        // One object serves as both adapter and page listener, so the same instance supplies
        // pages, tracks currentIndex and triggers fullscreen on scroll.
        AdapterListener adapterListener = new AdapterListener(getSupportFragmentManager());
        ImagePreviewViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(adapterListener);
        viewPager.addOnPageChangeListener(adapterListener);

        // The start page is set after the adapter is attached, so the pager knows how many pages
        // exist.
        viewPager.setCurrentItem(currentIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_one2one_detail_image, menu);
        MenuItem shareItem = menu.findItem(R.id.share_item);
        Drawable shareIcon = shareItem.getIcon();
        // mutate gives this icon its own drawable state, so the white tint does not spread to
        // other places that share the same drawable resource.
        shareIcon.mutate();
        shareIcon.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.share_item) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Position 0 is Save and position 1 is Share, which is the which value tested in the
            // callback.
            builder.setItems(new String[]{"Save", "Share"}, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // The end point is captured when the option is tapped, so a swipe during the
                    // download does not change which image is saved or shared.
                    String imageEndPoint = imageEndPoints.get(currentIndex);

                    // Shown for both options; the failed download, the share branch, the
                    // permission branch and saveToGallery each dismiss it.
                    saveToGalleryProgress = ProgressDialog.show(ImagePreviewActivity.this, "Downloading", "Please wait...");
                    ImageManager.getInstance().getCachedImageForEndPoint(imageEndPoint, new ObjectResponseHandler<Bitmap>() {
                        @Override
                        public void handleResponse(Bitmap imageBitmap, String errorString, boolean noConnection) {
                            // A failed or cancelled download has no bitmap to save or share.
                            if (imageBitmap == null) {
                                ViewHelper.dismissProgressDialog(saveToGalleryProgress);
                                new AlertDialog.Builder(ImagePreviewActivity.this).setMessage(errorString).setPositiveButton("OK", null).show();
                                return;
                            }
                            // Save with permission already granted calls saveToGallery while the
                            // dialog is still up, and saveToGallery dismisses it. Without
                            // permission, the dialog is dismissed before the system prompt
                            // appears.
                            if (which == 0) {
                                bitmapToSaveToGallery = imageBitmap;
                                boolean writeStoragePermitted = ContextCompat.checkSelfPermission(ImagePreviewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                                if (writeStoragePermitted) {
                                    saveToGallery();
                                } else {
                                    ViewHelper.dismissProgressDialog(saveToGalleryProgress);
                                    ActivityCompat.requestPermissions(ImagePreviewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST_CODE);
                                }
                            } else {
                                ViewHelper.dismissProgressDialog(saveToGalleryProgress);
                                // The file name is built from title and subtitle lower-cased, e.g.
                                // "Menu" and "Today" give "menu-today" with ".jpeg"; a null
                                // subtitle gives "menu".
                                File savedImageFile = BitmapHelper.saveBitmap(ImagePreviewActivity.this, imageBitmap, title.toLowerCase() + (subtitle == null ? "" : "-" + subtitle.toLowerCase()), ".jpeg");
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                // FileProvider turns the file into a content URI that other apps
                                // can read. The authority string must match the provider declared
                                // in the manifest, or getUriForFile throws.
                                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ImagePreviewActivity.this, "com.au.talrevio.tiqbiz.fileprovider", savedImageFile));
                                intent.setType("image/jpeg");
                                startActivity(Intent.createChooser(intent, "Open image"));
                            }
                        }
                    });
                }
            });
            builder.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == WRITE_STORAGE_REQUEST_CODE) {
            // An empty grantResults array, which comes from an interrupted request, is treated the
            // same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveToGallery();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permission not granted").setMessage("Cannot save image to Gallery if permission not granted").setPositiveButton("OK", null);
                builder.show();
            }
        }
    }

    /**
     * Passes the held bitmap to BitmapHelper.saveImageToGallery. The callback dismisses the
     * progress dialog, recycles the bitmap and shows a toast. An IOException thrown by the call
     * itself goes to the catch block instead, which dismisses the dialog and shows an error alert.
     */
    private void saveToGallery() {
        try {
            BitmapHelper.saveImageToGallery(this, bitmapToSaveToGallery, new StringResponseHandler() {
                @Override
                public void handleResponse(String errorString, boolean noConnection) {
                    ViewHelper.dismissProgressDialog(saveToGalleryProgress);
                    // After recycle the bitmap's pixels are freed, so bitmapToSaveToGallery must
                    // not be drawn or saved again.
                    bitmapToSaveToGallery.recycle();
                    // The toast is posted through runOnUiThread so it still works if the handler
                    // is invoked off the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ImagePreviewActivity.this, "Image saved", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        } catch (IOException e) {
            ViewHelper.dismissProgressDialog(saveToGalleryProgress);
            AlertDialog.Builder builder = new AlertDialog.Builder(ImagePreviewActivity.this);
            builder.setTitle("Error occurred while saving image").setPositiveButton("OK", null);
            builder.show();
        }
    }

    /**
     * FragmentPagerAdapter keeps its fragments in the fragment manager. It calls getItem only when
     * no fragment exists yet for a position.
     */
    private class AdapterListener extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        public AdapterListener(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            return imageEndPoints.size();
        }

        @Override
        public Fragment getItem(int position) {
            ImagePreviewFragment fragment = ImagePreviewFragment.newFragment(imageEndPoints.get(position));
            // The fragment gets its activity reference here, which it uses to call
            // toggleFullScreen when tapped.
            fragment.setImagePreviewActivity(ImagePreviewActivity.this);
            return fragment;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Any scroll, including a user swipe, enters fullscreen if it is not already on.
            // Scrolling never leaves fullscreen.
            if (!fullScreen) {
                toggleFullScreen();
            }
        }

        @Override
        public void onPageSelected(int position) {
            currentIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Entering fullscreen hides the action bar and, on KitKat and later, adds FLAG_FULLSCREEN to
     * hide the status bar. Leaving fullscreen reverses both steps. The flag is flipped last, so
     * the branch taken reflects the state before the call.
     */
    public void toggleFullScreen() {
        if (!fullScreen) {
            getSupportActionBar().hide();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getSupportActionBar().show();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        fullScreen = !fullScreen;
    }
}
