/*
 * Shows one account's posts either as a month calendar with a list for the selected day, or as an
 * agenda list of the whole month, switched from the app bar menu. onCreate restores selectedMonth
 * and selectedDay from saved state and loads the account named in the launching intent. It then
 * wires the calendar view, its listener and both list adapters, and calls updateMonthCalendarData.
 * That method reloads the adapters from the local database at once and, with a network, again
 * after two chained server requests; isRefreshing marks that window for the agenda adapter.
 */
package com.au.talrevio.tiqbiz.activities.home.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import icepick.Icepick;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.DateHelper;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.managers.AccountManager;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.NetworkConnectionChangedReceiver;
import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;

import java.sql.SQLException;
import java.util.Date;

import org.threeten.bp.LocalDate;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CalendarActivity extends TBActivity {

    private final static String ACCOUNT_ID_INTENT_PARAM = "account_id";
    private final static String DATE_IN_MILLIS_INTENT_PARAM = "date_in_millis";

    protected Account account;
    /**
     * True while the agenda list is shown instead of the calendar and day list. It is not saved
     * with the instance state, so a recreated activity starts in calendar mode.
     */
    protected boolean inAgendaMode;
    /**
     * onCreate sets this to the first day of selectedDay's month; the server requests read only
     * its month and year.
     */
    protected LocalDate selectedMonth;
    protected LocalDate selectedDay;
    /**
     * Set true before the server refresh and back to false only when the second request returns
     * without an error message. CalendarAgendaListViewAdapter reads it to choose between its empty
     * placeholder row and no rows at all.
     */
    protected boolean isRefreshing;

    private MenuItem toggleCalendarAgendaMenuItem;
    private MenuItem todayMenuItem;
    private CompactCalendarView calendarView;
    private ListView calendarListView;
    private CalendarListViewAdapter calendarListViewAdapter;
    /**
     * Package-visible because CalendarAgendaListViewAdapter reaches it directly to post its
     * scroll-to-date selection.
     */
    StickyListHeadersListView agendaListView;
    private CalendarAgendaListViewAdapter agendaListViewAdapter;
    private RelativeLayout agendaListViewLayout;
    private ProgressBar agendaProgress;
    private CalendarViewListener calendarViewListener;

    /**
     * Passes -1 as the date. onCreate reads -1 as "no date" and keeps the value from LocalDate.now().
     * Because -1 is the marker, a real timestamp of -1 ms cannot be passed through this intent.
     */
    public static Intent newIntent(Context context, long accountId){
        return newIntent(context, accountId, -1);
    }

    /**
     * Stores the account id and date as long extras. onCreate reads both back with -1 as the
     * default, so an intent lacking them is handled like the -1 marker.
     */
    public static Intent newIntent(Context context, long accountId, long dateInMillis){
        Intent intent = new Intent(context, CalendarActivity.class);
        intent.putExtra(ACCOUNT_ID_INTENT_PARAM, accountId);
        intent.putExtra(DATE_IN_MILLIS_INTENT_PARAM, dateInMillis);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the selectedDay null check below, so after recreation the saved day and
        // month win and the intent's date is ignored.
        Icepick.restoreInstanceState(this, savedInstanceState);

        // Preload views
        View view = getLayoutInflater().inflate(R.layout.activity_calendar, null);
        calendarView = view.findViewById(R.id.calendar_view);

        // Prepare view
        setContentView(view);
        setContentView(R.layout.activity_calendar);
        setupErrorBannerLayout(R.id.error_banner_layout);
        showBackAnimations = true;

        // Retrieve account
        long accountId = getIntent().getLongExtra(ACCOUNT_ID_INTENT_PARAM, -1);
        // A missing id (-1), an id of no stored account and a failed query all show a dialog and
        // return before any view wiring. finish() runs only when OK is tapped, so the activity
        // stays open behind the dialog until then.
        if(accountId == -1){
            new AlertDialog.Builder(this)
            .setMessage("Error loading calendar")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .show();
            return;
        }
        try {
            account = Account.getDao().queryForId(accountId);
            // Turning a null result into an SQLException sends an unknown id down the same error
            // path as a query failure.
            if (account == null)
                throw new SQLException("No account " + accountId);
        } catch (SQLException e) {
            new AlertDialog.Builder(this)
            .setMessage("Error loading calendar")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .show();
            return;
        }

        // Set up only with an account: the app bar's menu is tinted with its colour
        setupAppBar("CALENDAR");

        // Restyle app bar back button with account color
        TextView titleView = ((Toolbar)findViewById(R.id.tb_toolbar)).findViewById(R.id.tb_toolbar_title);
        // This account colour tints the title, the back arrow, the calendar background and the
        // date selector bar.
        int colour = account.getColourObj(this);
        titleView.setTextColor(colour);
        Drawable backButton = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        backButton.setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backButton);

        // Configure calendar list view
        calendarListView = findViewById(R.id.calendar_list_view);
        calendarListViewAdapter = new CalendarListViewAdapter(this, account);
        calendarListView.setAdapter(calendarListViewAdapter);

        // Configure agenda list view
        agendaListViewLayout = findViewById(R.id.agenda_list_view_layout);
        agendaProgress = findViewById(R.id.agenda_progress);
        agendaListView = findViewById(R.id.agenda_list_view);
        View spacer = new View(this);
        // This 20dp spacer becomes list header position 0, which is why the agenda adapter adds 1
        // to the index it scrolls to.
        spacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DeviceScreenHelper.convertDpToPx(this, 20)));
        agendaListView.addHeaderView(spacer);
        agendaListViewAdapter = new CalendarAgendaListViewAdapter(this, account);
        agendaListView.setAdapter(agendaListViewAdapter);

        // Setup selected day
        if (selectedDay == null) {
            selectedDay = LocalDate.now();
            long millis = getIntent().getLongExtra(DATE_IN_MILLIS_INTENT_PARAM, -1);
            if(millis != -1)
                selectedDay = DateHelper.asLocalDate(new Date(millis));
            selectedMonth = selectedDay.withDayOfMonth(1);
        }

        // Configure calendar view
        calendarView = findViewById(R.id.calendar_view);
        calendarView.drawSmallIndicatorForEvents(true);
        calendarViewListener = new CalendarViewListener(this, calendarView, selectedMonth);
        calendarView.setListener(calendarViewListener);
        calendarView.setCurrentDate(DateHelper.asDate(selectedDay));
        calendarView.setCalendarBackgroundColor(colour);
        // When DeviceScreenHelper reports landscape on a screen of 7 inches or smaller, the
        // calendar gets a fixed 200dp height. The cast requires the calendar's parent to be a
        // LinearLayout.
        if(DeviceScreenHelper.isLandscape(this) && DeviceScreenHelper.isTablet7OrSmaller(this)){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)calendarView.getLayoutParams();
            params.height = DeviceScreenHelper.convertDpToPx(this, 200);
            calendarView.setLayoutParams(params);
        }

        // Configure calendar page buttons
        LinearLayout dateSelectorLayout = findViewById(R.id.date_selector_layout);
        dateSelectorLayout.setBackgroundColor(colour);
        ImageButton previousButton = findViewById(R.id.date_selector_previous_button);
        // The previous and next buttons only page the calendar view; these handlers load no data
        // themselves.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.showPreviousMonth();
            }
        });
        ImageButton nextButton = findViewById(R.id.date_selector_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.showNextMonth();
            }
        });

        // Show data
        calendarListViewAdapter.setSelectedDay(selectedDay);
        calendarViewListener.updateMonthData();
        updateMonthCalendarData();
    }

    @Override
    public void onResume(){
        super.onResume();
        AnalyticsHelper.getInstance().logScreenName("Calendar Screen");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
    * Update the calendar data
    */
    public void updateMonthCalendarData() {

        // Load posts from database
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                calendarListViewAdapter.reloadMonthData(selectedMonth);
                agendaListViewAdapter.reloadData(selectedMonth);
                // Guards calls made before onCreate has created the listener.
                if(calendarViewListener != null)
                    calendarViewListener.updateMonthData();
                // Position 0 is the spacer header, so this returns the agenda to its top.
                if(inAgendaMode){
                    agendaListView.setSelection(0);
                }
            }
        });

        // Don't update posts from server if we don't have a network
        if(!ConnectionManager.getInstance().hasNetworkConnection(this))
            return;

        // Show progress
        if(DateHelper.getPostsInMonth(selectedMonth, account).size() == 0)
            agendaProgress.setVisibility(View.VISIBLE);

        // Reload posts from server
        isRefreshing = true;
        AccountManager.updateCalendarPostsFromServer(this, account, selectedMonth.getMonthValue(), selectedMonth.getYear(), true, new ObjectResponseHandler<AccountManager.UpdatePostsData>() {
            @Override
            public void handleResponse(AccountManager.UpdatePostsData data, String errorMessage, boolean noConnection) {
                // The second request starts inside the first one's handler, so the two run one
                // after the other. The first handler ignores its data and error message.
                AccountManager.updateCalendarPostsFromServer(CalendarActivity.this, account, selectedMonth.getMonthValue(), selectedMonth.getYear(), false, new ObjectResponseHandler<AccountManager.UpdatePostsData>() {
                    @Override
                    public void handleResponse(AccountManager.UpdatePostsData data, String errorMessage, boolean noConnection) {
                        // A non-empty error message broadcasts a network-disconnected message and
                        // returns, leaving isRefreshing true and the spinner unchanged. A null
                        // message counts as success, since TextUtils.isEmpty is true for null.
                        if (!TextUtils.isEmpty(errorMessage)) {
                            NetworkConnectionChangedReceiver.sendNetworkDisconnectedBroadcastMessage(CalendarActivity.this);
                            return;
                        }
                        isRefreshing = false;
                        agendaProgress.setVisibility(View.GONE);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                calendarListViewAdapter.reloadMonthData(selectedMonth);
                                agendaListViewAdapter.reloadData(selectedMonth);
                                if(calendarViewListener != null)
                                    calendarViewListener.updateMonthData();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Set selected day
     */
    public void setSelectedDay(LocalDate day){
        selectedDay = day;
        calendarListViewAdapter.setSelectedDay(day);
        calendarListView.setSelection(0);
    }

    /**
     * Setup menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_calendar, menu);
        // Both items are kept so later icon swaps and tinting can reach them; applyMenuItemTint
        // skips them while they are still null.
        toggleCalendarAgendaMenuItem = menu.findItem(R.id.toggle_calendar_agenda_item);
        todayMenuItem = menu.findItem(R.id.today_item);
        // The icon text is computed from LocalDate.now().getDayOfMonth() once, when the menu is built.
        BitmapDrawable todayDrawable = createTodayDrawable(LocalDate.now().getDayOfMonth()+"");
        todayMenuItem.setIcon(todayDrawable);
        applyMenuItemTint(toggleCalendarAgendaMenuItem, account.getColourObj(this));
        updateTodayMenuItemTint();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Draws the text centred horizontally on a copy of the today icon, with the baseline 8dp below
     * the vertical centre. The copy is required because a Canvas can draw only on a mutable
     * bitmap.
     */
    public BitmapDrawable createTodayDrawable(String text){
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.calendar_navbar_today).copy(Bitmap.Config.ARGB_8888, true);
        int textPaddingFromBottom = DeviceScreenHelper.convertDpToPx(this, 8);
        // 10dp scaled by the display density; at a density of 2.0 the text is 20px tall.
        int textSizeInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.text_light_grey));
        paint.setTextSize(textSizeInPixels);
        paint.setTextAlign(Paint.Align.CENTER);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, bitmap.getWidth()/2.0f, bitmap.getHeight()/2.0f+textPaddingFromBottom, paint);

        return new BitmapDrawable(getResources(), bitmap);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle toggle calendar agenda menu item
        if (item.getItemId() == R.id.toggle_calendar_agenda_item) {

            // Toggle calendar agenda
            if(inAgendaMode){
                inAgendaMode = false;
                calendarView.setVisibility(View.VISIBLE);
                toggleCalendarAgendaMenuItem.setIcon(R.drawable.calendar_navbar_agenda);
                calendarListView.setVisibility(View.VISIBLE);
                agendaListViewLayout.setVisibility(View.GONE);
                AnalyticsHelper.getInstance().logScreenName("Calendar Screen");
            } else {
                inAgendaMode = true;
                calendarView.setVisibility(View.GONE);
                toggleCalendarAgendaMenuItem.setIcon(R.drawable.calendar_navbar_calendar);
                calendarListView.setVisibility(View.GONE);
                agendaListViewLayout.setVisibility(View.VISIBLE);
                AnalyticsHelper.getInstance().logScreenName("Calendar Agenda Screen");
            }
            // setIcon just replaced the icon with a fresh drawable that lacks the earlier colour
            // filter, so the account colour is applied again.
            applyMenuItemTint(toggleCalendarAgendaMenuItem, account.getColourObj(this));

            // Reload data
            calendarListViewAdapter.reloadMonthData(selectedMonth);

            return true;
        }

        // Handle today menu item
        else if (item.getItemId() == R.id.today_item) {
            LocalDate today = LocalDate.now();
            // Nothing to do when the selected day is today and the selected month is the current
            // month.
            if(selectedDay.equals(today) && selectedMonth.withDayOfMonth(1).equals(today.withDayOfMonth(1)))
                return true;
            // Reloads the day list for today's month, moves selectedDay to today, tells the
            // calendar listener of a scroll to the current time, and sets today as the agenda's
            // target for its next reloadData. This handler does not assign selectedMonth itself.
            calendarListViewAdapter.reloadMonthData(today);
            setSelectedDay(today);
            calendarViewListener.onMonthScroll(new Date());
            agendaListViewAdapter.setScrollToDate(today);
            updateTodayMenuItemTint();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the same test as the today menu handler: grey when the selection is already today, the
     * account colour otherwise.
     */
    public void updateTodayMenuItemTint(){
        LocalDate today = LocalDate.now();
        if(selectedDay.equals(today) && selectedMonth.withDayOfMonth(1).equals(today.withDayOfMonth(1)))
            applyMenuItemTint(todayMenuItem, getResources().getColor(R.color.text_light_grey));
        else
            applyMenuItemTint(todayMenuItem, account.getColourObj(this));
    }

    private void applyMenuItemTint(MenuItem menuItem, int colour){
        if(menuItem == null)
            return;
        Drawable drawable = menuItem.getIcon();
        // mutate stops the colour filter from spreading to other drawables loaded from the same
        // resource, which share state until mutated.
        drawable.mutate();
        drawable.setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
    }
}
