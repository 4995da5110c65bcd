/*
 * Shows the event details of a calendar-type post: its date range, its address, a map with a
 * marker when the post has coordinates, an add-to-calendar button and a badge tinted in the
 * primary colour. Every constructor inflates the layout and caches the child views through
 * commonInit, and configureLayout then fills them for one post. The map is created in
 * configureLayout and stays invisible until the asynchronous map is ready. Tapping the map opens
 * the location in Google Maps.
 */
package com.au.talrevio.tiqbiz.activities.home.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.views.CalendarCellHelper;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PostEventComponent extends LinearLayout {

    private TextView eventDateTimeTextView;
    private TextView eventAddressTextView;
    private MapView mapView;

    private ImageButton loadCalendarButton;

    private RelativeLayout addEventBadgeLayout;

    public PostEventComponent(Context context) {
        super(context);
        commonInit(context);
    }

    public PostEventComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public PostEventComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit(context);
    }

    public void commonInit(Context context) {
        // The layout is inflated into this view itself, so the findViewById lookups below find its
        // children.
        inflate(context, R.layout.layout_post_event_component, this);

        eventDateTimeTextView = findViewById(R.id.event_date_time_text_view);
        eventAddressTextView = findViewById(R.id.event_address_text_view);

        mapView = findViewById(R.id.map_view);
        loadCalendarButton = findViewById(R.id.load_calendar_button);

        addEventBadgeLayout = findViewById(R.id.add_event_badge_layout);
    }

    public void configureLayout(final Activity activity, final Post post, int primaryColour, Bundle savedInstanceState) {
        // A non-calendar post hides the whole component and returns before any child view is
        // touched.
        if (
                !post.isPostTypeCalendar()
                ) {
            setVisibility(View.GONE);
            return;
        } else {
            // Visibility is set back explicitly because an earlier call on this instance may have
            // left the component GONE.
            setVisibility(VISIBLE);
        }

        eventDateTimeTextView.setText(post.getStartDateEndDateFormattedString());
        eventAddressTextView.setText(post.getAddress());

        final LatLng latLng = post.getLatLng();

        if (latLng == null) {
            // GONE removes the map's space from the layout entirely.
            mapView.setVisibility(View.GONE);
        } else {
            // INVISIBLE keeps the map's space while it loads, and onMapReady makes it visible.
            mapView.setVisibility(View.INVISIBLE);

            // If creating the map with the saved state throws any exception, the map is created
            // again with no state.
            try {
                mapView.onCreate(savedInstanceState);
            } catch (Exception e) {
                mapView.onCreate(null);
            }

            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mapView.setVisibility(View.VISIBLE);

                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                    MarkerOptions markerOptions = new MarkerOptions();

                    markerOptions.position(latLng);

                    googleMap.addMarker(markerOptions);

                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            // The label stays empty if encoding fails, though Java always supports
                            // UTF-8.
                            String locationParameter = "";
                            try {
                                locationParameter = URLEncoder.encode(post.getAddress(), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                            }
                            // The URI is a geo query of the coordinates with the encoded address
                            // as the label in parentheses. For example, latitude -33.5, longitude
                            // 151.2 and address "Main Hall" give geo:0,0?q=-33.5,151.2(Main+Hall).
                            Uri uri = Uri.parse("geo:0,0?q="+post.getLatitude()+","+post.getLongitude()+"("+locationParameter+")");
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                            // The intent is pinned to the Google Maps app package.
                            intent.setPackage("com.google.android.apps.maps");
                            activity.startActivity(intent);
                        }
                    });
                }
            });
        }

        // The listener is replaced on every call so the button acts on the current post.
        loadCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalendarCellHelper.addPostToCalendar(activity, post);
            }
        });

        PostComponentHelper.setBadgeBackgroundColour(activity, addEventBadgeLayout, primaryColour);
    }
}
