/*
 * Builds a search tab with a main list of popular categories and nearby accounts, and an overlay
 * that searches accounts as the user types. onCreateView wires the views and listeners, and
 * onActivityCreated creates both adapters, loads categories and builds the location client.
 * Selecting the tab connects the client; onConnected then runs refreshNearMe, which checks
 * permissions, takes the last known or first updated location and asks AccountManager for the
 * closest accounts. Pull-to-refresh and the network-connected broadcast (registered only between
 * onResume and onPause) both reload categories and nearby accounts. Typing feeds
 * performIncrementalSearch, which keeps one request in flight and sends a follow-up if the text
 * changed meanwhile.
 */
package com.au.talrevio.tiqbiz.activities.search;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.activities.RootFragment;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.json.AccountJsonDao;
import com.au.talrevio.tiqbiz.model.dao.json.CategoryJsonDao;
import com.au.talrevio.tiqbiz.model.managers.AccountManager;
import com.au.talrevio.tiqbiz.model.managers.CategoryManager;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.NetworkConnectionChangedReceiver;
import com.au.talrevio.tiqbiz.networking.response_handlers.ListResponseHandler;
import com.au.talrevio.tiqbiz.views.TBClearableEditText;
import com.au.talrevio.tiqbiz.views.TBEditText;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements RootFragment, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Matched in onRequestPermissionsResult; refreshNearMe asks for both fine and coarse location
     * under this one code.
     */
    private static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 1001;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ListView listView;
    /**
     * Main list adapter, holding the categories, the nearby accounts and the refreshing and
     * location-disabled flags that decide what rows it shows.
     */
    private SearchFragmentAdapterListener listViewAdapterListener;
    private TBClearableEditText incrementalSearchEditText;
    private TBClearableEditText incrementalSearchPlaceholderEditText;
    private ListView incrementalSearchListView;
    private AccountListViewAdapterListener incrementalAdapterListener;
    private View incrementalSearchBackgroundView;
    private BroadcastReceiver connectedReceiver;
    /**
     * Set just before AccountManager.findAccount and cleared in its callback, so at most one
     * incremental request runs at a time.
     */
    private boolean isPerformingIncrementalSearch;
    /**
     * Reset to null at the start of each refreshNearMe, then filled from the last known location
     * or from the first location update.
     */
    protected Location currentLocation;
    /**
     * Both logo flags start false, are set true by onSwipeRefreshed, are passed to the managers
     * and are cleared only after a response without an error.
     */
    private boolean refreshCategoriesLogos;
    private boolean refreshAccountLogos;
    /**
     * Non-null only while a location update is awaited; it blocks a second request and lets onStop
     * remove the updates.
     */
    private LocationListener locationListener;
    private GoogleApiClient apiClient;
    /**
     * Set true in onConnected and never reset in this class, so once a connection has succeeded,
     * onStart reconnects after each stop.
     */
    private boolean googleApiClientConnected;

    @Override
    public void onStop() {
        super.onStop();
        // Updates are removed while the client still exists, before it is disconnected. The
        // listener is cleared so that onConnected asks for a location again after a restart.
        if (locationListener != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
            locationListener = null;
        }
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so a network-connected broadcast triggers a
        // reload only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        final RelativeLayout viewGroup = (RelativeLayout) inflater.inflate(R.layout.fragment_search, container, false);

        swipeRefreshLayout = viewGroup.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefreshed();
            }
        });
        ViewHelper.configureSwipeRefreshLayout(swipeRefreshLayout);

        listView = viewGroup.findViewById(R.id.list_view);

        // Adding header to ListView
        View header = inflater.inflate(R.layout.fragment_search_header, null);
        // The header is added here, before onActivityCreated sets the adapter, and it takes list
        // position 0.
        listView.addHeaderView(header);

        incrementalSearchListView = viewGroup.findViewById(R.id.incremental_search_list_view);
        incrementalSearchBackgroundView = viewGroup.findViewById(R.id.incremental_search_background_view);
        // Tapping the dim area behind the results closes the search; setting empty text also
        // reaches the text watcher, which clears again on empty text.
        incrementalSearchBackgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                incrementalSearchEditText.setText("");
                clearIncrementalSearch();
            }
        });

        incrementalSearchPlaceholderEditText = viewGroup.findViewById(R.id.incremental_search_placeholder_edit_text);
        // The placeholder only receives focus and hands it to the real search field in
        // onIncrementalSearchPlaceholderFocusChanged.
        incrementalSearchPlaceholderEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                onIncrementalSearchPlaceholderFocusChanged(hasFocus);
            }
        });

        incrementalSearchEditText = viewGroup.findViewById(R.id.incremental_search_edit_text);
        incrementalSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                onIncrementalSearchFocusChanged(hasFocus);
            }
        });

        incrementalSearchEditText.setOnClearedTextListener(new TBClearableEditText.OnClearedTextListener() {
            @Override
            public void onClearedText() {
                onIncrementalEditTextCleared();
            }
        });


        // The returned value decides whether the editor action is consumed: true once there is
        // text, false after an empty field is cleared.
        incrementalSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return onIncrementalEditTextDone();
            }
        });

        incrementalSearchEditText.setOnBackPressListener(new TBEditText.OnBackPressListener() {
            @Override
            public void onBackPressed() {
                onIncrementalEditTextHideKeyboard();
            }
        });

        // Only onTextChanged is used, so every edit is mirrored into the placeholder and may start
        // a search.
        incrementalSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                onIncrementalEditTextChanged(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        return viewGroup;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //setup brand new empty adapter listener
        listViewAdapterListener = new SearchFragmentAdapterListener(getActivity(), this);
        // The adapter is created here rather than in onCreateView because it takes the activity
        // and this fragment.
        listView.setAdapter(listViewAdapterListener);

        incrementalAdapterListener = new AccountListViewAdapterListener(getActivity(), true);
        incrementalSearchListView.setAdapter(incrementalAdapterListener);

        // refresh data
        ViewHelper.showSwipeRefreshLayout(swipeRefreshLayout);

        // Created before onResume registers it, so the receiver is never null there; a
        // network-connected broadcast reloads both sections like a pull-to-refresh.
        connectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSwipeRefreshed();
            }
        };

        // On the first load refreshCategoriesLogos still has its default false.
        refreshTopCategories();

        // The client is built once per fragment and is not connected here; the first connect comes
        // from onTabBarTabSelected.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenName("Search Tab");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectedReceiver, new IntentFilter("ConnectionChangedReceiver.network_connected"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Before any onConnected the flag is false, so the first connection waits for the tab to
        // be selected; afterwards each restart reconnects.
        if (googleApiClientConnected && apiClient != null && !apiClient.isConnected()) {
            apiClient.connect();
        }
    }

    @Override
    public void onTabBarTabSelected() {
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    @Override
    public void onTabBarTabUnSelected() {
        // Leaving the tab empties the query and closes the overlay, so a later return starts with
        // a plain list.
        incrementalSearchEditText.setText("");
        clearIncrementalSearch();
    }

    /**
     * Both logo flags are set before the two loads start, so both requests ask for fresh logos.
     */
    private void onSwipeRefreshed() {
        MainActivity.showNetworkConnectionMonitorIfRequired();
        refreshCategoriesLogos = true;
        refreshAccountLogos = true;
        refreshTopCategories();
        refreshNearMe();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults holds one entry per requested permission; only the first, fine location, is
        // tested here.
        if (requestCode == ACCESS_FINE_LOCATION_REQUEST_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted
                listViewAdapterListener.setIsLocationServicesDisabled(false);
                // refreshNearMe checks both permissions again before it loads a location.
                refreshNearMe();
            } else {
                // Permission was denied.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Location permission not granted")
                        .setMessage("Near Me will not work without location permissions")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // The list switches to its location-disabled state only once the
                                // dialog's button is pressed.
                                listViewAdapterListener.setIsLocationServicesDisabled(true);
                                listViewAdapterListener.notifyDataSetChanged();
                            }
                        })
                        .show();
            }
        }
    }

    //region incremental search methods

    private void onIncrementalSearchPlaceholderFocusChanged(boolean hasFocus) {
        //show the incremental search edit text box when the incremental search placeholder gets the focus
        if (hasFocus && !incrementalSearchEditText.hasFocus()) {
            // The guard skips this when the real field already has focus, so focus moves only once
            // per entry into search.
            incrementalSearchEditText.setVisibility(View.VISIBLE);
            incrementalSearchEditText.requestFocus();

            ((MainActivity) getActivity()).hideAudioPlayer();

            // SHOW_IMPLICIT opens the keyboard for the field that has just taken focus.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(incrementalSearchEditText, InputMethodManager.SHOW_IMPLICIT);

        }
    }

    private void onIncrementalSearchFocusChanged(boolean hasFocus) {
        // On gaining focus only the field and the background are shown; performIncrementalSearch
        // reveals the results list once a query runs.
        if (hasFocus) {
            incrementalSearchEditText.setVisibility(View.VISIBLE);
            incrementalSearchBackgroundView.setVisibility(View.VISIBLE);
        } else {
            // Losing focus, for example through clearFocus in clearIncrementalSearch, hides the
            // whole overlay.
            incrementalSearchEditText.setVisibility(View.GONE);
            incrementalSearchListView.setVisibility(View.GONE);
            incrementalSearchBackgroundView.setVisibility(View.GONE);
        }
    }

    private void onIncrementalEditTextChanged(String text) {
        // The placeholder keeps showing the query after the overlay is hidden.
        incrementalSearchPlaceholderEditText.setText(text);

        if (TextUtils.isEmpty(text)) {
            clearIncrementalSearch();
        } else if (text.length() > 0) {
            performIncrementalSearch();
        }
    }

    private void performIncrementalSearch() {
        // Keystrokes during a request are not sent; the callback compares texts instead. Example:
        // a search for "ca" is running, the user types "caf", "ca" results are shown, then "caf"
        // is searched.
        if (isPerformingIncrementalSearch) {
            return;
        }
        // Captured so the callback can highlight exactly this string and tell whether the field
        // has changed since.
        final String activeSearchString = incrementalSearchEditText.getText().toString();

        incrementalSearchListView.setVisibility(View.VISIBLE);
        incrementalAdapterListener.setIsRefreshing(true);

        isPerformingIncrementalSearch = true;

        AccountManager.findAccount(getActivity(), activeSearchString, new ListResponseHandler<AccountJsonDao>() {
            @Override
            public void handleResponse(List<AccountJsonDao> accounts, String errorMessage, boolean noNetworkConnection) {
                isPerformingIncrementalSearch = false;
                incrementalAdapterListener.setIsRefreshing(false);

                // If the field was emptied while the request ran, the results are dropped and the
                // list stays cleared.
                if (TextUtils.isEmpty(incrementalSearchEditText.getText().toString())) {
                    return;
                }

                incrementalAdapterListener.setAccounts(accounts);
                incrementalAdapterListener.setHighlightText(activeSearchString);
                incrementalAdapterListener.notifyDataSetChanged();

                // search again if the text changed while this request was running
                if (!TextUtils.equals(incrementalSearchEditText.getText().toString(), activeSearchString)) {
                    performIncrementalSearch();
                }
            }
        });


    }

    private void onIncrementalEditTextCleared() {
        clearIncrementalSearch();
    }

    private void clearIncrementalSearch() {
        // An empty list, not null, is given to the adapter so it can still be drawn.
        incrementalAdapterListener.setAccounts(new ArrayList<AccountJsonDao>());
        incrementalAdapterListener.setHighlightText("");
        incrementalAdapterListener.notifyDataSetChanged();

        // Clearing focus runs onIncrementalSearchFocusChanged(false), which hides the field, the
        // results and the background.
        incrementalSearchEditText.clearFocus();

        ViewHelper.hideSoftKeyboard(getActivity());
        ((MainActivity) getActivity()).showAudioPlayerIfStreamLoaded();
    }

    private void onIncrementalEditTextHideKeyboard() {
        // Hiding the keyboard with text present keeps the results open; with no text the search is
        // closed.
        if (TextUtils.isEmpty(incrementalSearchEditText.getText().toString())) {
            clearIncrementalSearch();
        }
    }

    private boolean onIncrementalEditTextDone() {
        //hide the incremental search box when the user hits done
        if (TextUtils.isEmpty(incrementalSearchEditText.getText().toString())) {
            clearIncrementalSearch();
            return false;
        } else {
            // With text present only the keyboard is hidden, and the results stay visible.
            ViewHelper.hideSoftKeyboard(getActivity());
            return true;
        }
    }

    //endregion

    @Override
    public void onTabBarButtonClickedWhenTabAlreadySelected() {
        // Position 0 is the header view added in onCreateView.
        listView.setSelection(0);
    }

    private void refreshTopCategories() {
        // When no user is logged in nothing is requested, and the refreshing state is not changed.
        if (!UserManager.isUserLoggedIn(getActivity())) {
            return;
        }

        //set the action to refresh in the adapter listener
        listViewAdapterListener.setIsRefreshingCategories(true);
        //notify the adapter that the data has changed
        listViewAdapterListener.notifyDataSetChanged();

        // refreshCategoriesLogos is read when the call starts, so a swipe during a request affects
        // only later calls.
        CategoryManager.getPopularCategories(getActivity(), refreshCategoriesLogos, new ListResponseHandler<CategoryJsonDao>() {
            @Override
            public void handleResponse(List<CategoryJsonDao> categories, String errorMessage, boolean noNetworkConnection) {
                // On an error only a disconnected broadcast is sent; the spinner, the refreshing
                // flag and refreshCategoriesLogos stay as they were, so the next load still asks
                // for logos.
                if (!TextUtils.isEmpty(errorMessage)) {
                    NetworkConnectionChangedReceiver.sendNetworkDisconnectedBroadcastMessage(getActivity());

                } else {
                    // Stop refresh indicator
                    swipeRefreshLayout.setRefreshing(false);
                    //set the refresh action to false in the adapter listener
                    listViewAdapterListener.setIsRefreshingCategories(false);
                    refreshCategoriesLogos = false;
                    // The activity is checked after the flags are reset but before the new
                    // categories are applied.
                    if (getActivity() == null) {
                        return;
                    }
                    listViewAdapterListener.setCategories(categories);
                    //notify the adapter that the data has changed
                    listViewAdapterListener.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Recording the connection lets onStart reconnect after later stops, and the first
        // location load starts here.
        googleApiClientConnected = true;
        refreshNearMe();
    }

    private void refreshNearMe() {
        // Cleared first, so an old location is never reused even when this method returns early.
        currentLocation = null;

        // Nothing happens before onConnected; onConnected calls this method again.
        if (!googleApiClientConnected) {
            return;
        }

        // Below Android M permissions are granted at install, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listViewAdapterListener.setIsLocationServicesDisabled(false);
            loadCurrentLocationForNearMe();
        } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // With both permissions held, the disabled flag is cleared and a location is loaded.
            listViewAdapterListener.setIsLocationServicesDisabled(false);
            loadCurrentLocationForNearMe();
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // the result arrives in onRequestPermissionsResult
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    ACCESS_FINE_LOCATION_REQUEST_CODE);
        } else {
            // When a rationale should be shown for either permission, no request is made and the
            // list shows location as disabled.
            listViewAdapterListener.setIsLocationServicesDisabled(true);
            listViewAdapterListener.notifyDataSetChanged();
        }

    }

    private void loadCurrentLocationForNearMe() {
        // Here either permission is enough, though refreshNearMe requires both on Android M and
        // above.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation may return null, for example when no fix exists yet, which leads to
            // the update request below.
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        } else {
            return;
        }

        if (currentLocation != null) {
            foundCurrentLocation();
            return;
        }
        // A request is already waiting for its first update, so no second listener is added.
        if (locationListener != null) {
            return;
        }

        listViewAdapterListener.setIsRefreshingNearMe(true);
        listViewAdapterListener.notifyDataSetChanged();
        // Updates are asked for every 3000 ms at high accuracy, but the listener removes itself
        // after the first one.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(3000);
        locationRequest.setFastestInterval(3000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // wait for a single location update, then stop listening
        locationListener = new com.google.android.gms.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                currentLocation = location;
                // Any exception from removing the updates is ignored so that the nearby accounts
                // still load.
                try {
                    LocationServices.FusedLocationApi.removeLocationUpdates(
                            apiClient, locationListener);
                } catch (Exception ignored) {
                }

                locationListener = null;

                foundCurrentLocation();
            }
        };

        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);

    }

    private void foundCurrentLocation() {
        // The callback can arrive after the fragment has left its activity, and then nothing is
        // requested.
        if (getActivity() == null) {
            return;
        }
        if (!UserManager.isUserLoggedIn(getActivity())) {
            return;
        }

        // refreshAccountLogos is passed as it stands when the request starts; the flag is cleared
        // only on success.
        AccountManager.findClosestAccounts(getActivity(), refreshAccountLogos, currentLocation, new ListResponseHandler<AccountJsonDao>() {
            @Override
            public void handleResponse(List<AccountJsonDao> accounts, String errorMessage, boolean noNetworkConnection) {
                // As with categories, an error leaves the near-me refreshing flag and the spinner
                // unchanged and sends a disconnected broadcast.
                if (!TextUtils.isEmpty(errorMessage)) {
                    NetworkConnectionChangedReceiver.sendNetworkDisconnectedBroadcastMessage(getActivity());
                } else {
                    // Stop refresh indicator
                    swipeRefreshLayout.setRefreshing(false);
                    refreshAccountLogos = false;
                    listViewAdapterListener.setIsRefreshingNearMe(false);
                    listViewAdapterListener.setAccounts(accounts);
                    listViewAdapterListener.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection ends the near-me loading state so its spinner row goes away; the
        // pull-to-refresh spinner is not touched.
        listViewAdapterListener.setIsRefreshingNearMe(false);
        listViewAdapterListener.notifyDataSetChanged();

    }
}
