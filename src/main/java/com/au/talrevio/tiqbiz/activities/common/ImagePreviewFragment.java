/*
 * Shows one image, identified by its end point, in a zoomable PhotoView. ImageManager loads the
 * image while a progress bar is shown. Taps on the photo, or on the view around it, are forwarded
 * to the owning ImagePreviewActivity's toggleFullScreen. The end point travels in the arguments
 * bundle set by newFragment, and the activity reference is set separately through
 * setImagePreviewActivity.
 */
package com.au.talrevio.tiqbiz.activities.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.networking.ImageManager;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePreviewFragment extends Fragment {
    private static final String FRAGMENT_PARAM_IMAGE_END_POINT = "image_end_point";

    public static ImagePreviewFragment newFragment(String imageEndPoint) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();

        Bundle args = new Bundle();
        args.putString(FRAGMENT_PARAM_IMAGE_END_POINT, imageEndPoint);

        // Storing the end point in the arguments bundle lets it survive when the fragment is
        // recreated by the fragment manager.
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * This reference is not kept in the arguments. It stays null if the fragment is recreated
     * instead of built by the pager's getItem, so both tap handlers check for null.
     */
    private ImagePreviewActivity imagePreviewActivity;
    private PhotoViewAttacher photoViewAttacher;

    public void setImagePreviewActivity(ImagePreviewActivity imagePreviewActivity) {
        this.imagePreviewActivity = imagePreviewActivity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The attacher exists only once onActivityCreated has run, so a fragment destroyed before
        // that point skips cleanup.
        if (photoViewAttacher != null) {
            photoViewAttacher.cleanup();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_preview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PhotoView photoView = getView().findViewById(R.id.photo_view);
        ProgressBar progressBar = getView().findViewById(R.id.photo_view_progress);

        String imageEndPoint = getArguments().getString(FRAGMENT_PARAM_IMAGE_END_POINT);
        ImageManager.getInstance().getEndPointImage(getActivity(), imageEndPoint, photoView, progressBar, false);

        // The attacher adds zoom and tap handling to the PhotoView; it is released in onDestroy.
        photoViewAttacher = new PhotoViewAttacher(photoView);
        photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                if (imagePreviewActivity != null) {
                    imagePreviewActivity.toggleFullScreen();
                }
            }

            // Taps outside the photo do nothing here; the view tap listener below handles taps on
            // the surrounding area.
            public void onOutsidePhotoTap() {

            }
        });

        // The view tap listener covers the area around the image, so a tap anywhere in the view
        // toggles fullscreen.
        photoViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (imagePreviewActivity != null) {
                    imagePreviewActivity.toggleFullScreen();
                }
            }
        });
    }
}
