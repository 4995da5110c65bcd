/*
 * One onboarding page showing an image, a title and a description. newFragment stores the three
 * values in the arguments bundle. onActivityCreated reads them back and fills the inflated layout.
 */
package com.au.talrevio.tiqbiz.activities.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;

public class OnboardingFragment extends Fragment {

    private static final String PARAM_IMAGE_RES_ID = "image_res_id";
    private static final String PARAM_TITLE = "title";
    private static final String PARAM_DESC = "desc";

    private ImageView imageView;
    private TextView titleTextView;
    private TextView descTextView;

    /**
     * The values travel in the arguments bundle rather than constructor fields, so they are still
     * there when the framework re-creates the fragment through its no-argument constructor.
     */
    public static Fragment newFragment(int imageResId, String title, String desc) {
        Fragment result = new OnboardingFragment();

        Bundle args = new Bundle();
        args.putInt(PARAM_IMAGE_RES_ID, imageResId);
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_DESC, desc);
        result.setArguments(args);

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onboarding, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view is non-null here because onCreateView has already returned the inflated layout
        // before onActivityCreated runs.
        imageView = getView().findViewById(R.id.image_view);
        titleTextView = getView().findViewById(R.id.title_text_view);
        descTextView = getView().findViewById(R.id.desc_text_view);

        // The keys match those written by newFragment. The image id must be a drawable resource,
        // since getDrawable loads it directly.
        int imageResId = getArguments().getInt(PARAM_IMAGE_RES_ID);
        String title = getArguments().getString(PARAM_TITLE);
        String desc = getArguments().getString(PARAM_DESC);

        // Initialise
        imageView.setImageDrawable(getResources().getDrawable(imageResId));
        titleTextView.setText(title);
        descTextView.setText(desc);
    }
}
