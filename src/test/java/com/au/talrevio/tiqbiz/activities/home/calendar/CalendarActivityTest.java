/*
 * Tests of the calendar screen of account 1 against the stub server. Before each test, thisMonth
 * fixes the current month and its last day; addEvent seeds calendar posts relative to those, and
 * openCalendar logs in, syncs accounts and waits for the first load before it returns the
 * activity. Helpers read state the screen does not show directly: dots() reaches into the calendar
 * view's controller by reflection, tapDay works out a day cell's position from the view's
 * geometry, and titles() builds each adapter row to read its title. Waits on isRefreshing place
 * each check after the asynchronous load it depends on.
 */
package com.au.talrevio.tiqbiz.activities.home.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.helpers.DateHelper;
import com.au.talrevio.tiqbiz.model.managers.AccountManager;
import com.au.talrevio.tiqbiz.views.webview.TBWebViewActivity;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.CalendarDayEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CalendarActivityTest extends AppTestBase {

    /**
     * First day of the current month, the base for event dates and the month labels the tests
     * expect.
     */
    private LocalDate month;
    /**
     * The last day of this month, never before today, so an event there always falls in the shown
     * month and in the agenda.
     */
    private LocalDate lastDay;

    @Before
    public void thisMonth() {
        // The application sets up the time zone rules
        context();
        // LocalDate.now uses the default zone, as the screen does.
        month = LocalDate.now().withDayOfMonth(1);
        lastDay = month.withDayOfMonth(month.lengthOfMonth());
    }

    /** Dots on the month's event days, a tapped day's events, the next month, the agenda and an event's buttons. */
    @Test
    public void calendarMarksEventDaysListsADayPagesMonthsAndShowsTheAgenda() throws Exception {
        // One event on this month's last day and one on the 5th of next month, so each month has
        // exactly one dot.
        addEvent(2001, "Swim carnival", lastDay, 9);
        addEvent(2002, "Spring fair", month.plusMonths(1).withDayOfMonth(5), 10);
        CalendarActivity activity = openCalendar();
        // The label is the Month constant's upper-case name, a space and the year.
        assertEquals(month.getMonth() + " " + month.getYear(), monthLabel(activity));
        // Dots are drawn after the events load, so the check is retried until this month has just
        // the last day's dot.
        waitUntil("this month's events", () -> Arrays.asList(lastDay.getDayOfMonth()).equals(dots(activity)));

        // Tapping the day's cell lists that day's events under the calendar.
        tapDay(activity, lastDay);
        ListView day = activity.findViewById(R.id.calendar_list_view);
        assertEquals(Arrays.asList("Swim carnival"), titles(day.getAdapter(), day));

        activity.findViewById(R.id.date_selector_next_button).performClick();
        // The dots are redrawn on the main thread once the refresh has ended
        waitUntil("the next month's events", () -> !activity.isRefreshing && Arrays.asList(5).equals(dots(activity)));
        assertEquals(month.plusMonths(1).getMonth() + " " + month.plusMonths(1).getYear(), monthLabel(activity));
        // Today returns to the current month and selects today's date.
        select(activity, R.id.today_item);
        waitUntil("this month", () -> !activity.isRefreshing);
        assertEquals(month.getMonth() + " " + month.getYear(), monthLabel(activity));
        assertEquals(LocalDate.now(), activity.selectedDay);

        // The agenda shows upcoming events, so only this month's event appears here, with a header
        // built from the weekday, day of month, month and year.
        select(activity, R.id.toggle_calendar_agenda_item);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.agenda_list_view_layout).getVisibility());
        CalendarAgendaListViewAdapter agenda = (CalendarAgendaListViewAdapter) activity.agendaListView.getAdapter();
        assertEquals(Arrays.asList("Swim carnival"), titles(agenda, activity.agendaListView));
        String header = ((TextView) agenda.getHeaderView(0, null, activity.agendaListView).findViewById(R.id.header_text_view)).getText().toString();
        assertEquals((lastDay.getDayOfWeek() + " " + lastDay.getDayOfMonth() + " " + lastDay.getMonth() + " " + lastDay.getYear()), header);

        // A new row from position 0 of the adapter; its buttons work without the row being
        // attached to the list.
        View cell = agenda.getView(0, null, activity.agendaListView);
        cell.findViewById(R.id.view_event_button).performClick();
        Intent page = nextStartedActivity();
        assertEquals(TBWebViewActivity.class.getName(), page.getComponent().getClassName());
        // View event opens the web page of calendar post 2001.
        assertEquals("https://web.service.example/business/1/calendar/2001", page.getStringExtra("url_string"));
        cell.findViewById(R.id.add_to_calendar_button).performClick();
        Intent insert = nextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Swim carnival", insert.getStringExtra(CalendarContract.Events.TITLE));
        // The start must be 9:00 on the last day, converted in the default zone as addEvent did.
        assertEquals(DateHelper.asDate(lastDay.atTime(9, 0)).getTime(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        // Previous, pressed from the current month, must move to the month before it.
        activity.findViewById(R.id.date_selector_previous_button).performClick();
        waitUntil("the last month", () -> !activity.isRefreshing);
        assertEquals(month.minusMonths(1).getMonth() + " " + month.minusMonths(1).getYear(), monthLabel(activity));
    }

    /** Without an account, or with one no longer stored, the screen says so and closes; offline it shows what is stored; a server error leaves it waiting. */
    @Test
    public void calendarLoadErrorsOfflineAndServerErrors() throws Exception {
        // -1 names no account, so the screen shows an error dialog with no title.
        CalendarActivity missing = launch(CalendarActivity.class, CalendarActivity.newIntent(context(), -1));
        assertEquals(" / Error loading calendar", latestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that the finish posted by the OK button runs before it is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(missing.isFinishing());
        // An id of no stored account (one unsubscribed since) is missing too
        CalendarActivity removed = launch(CalendarActivity.class, CalendarActivity.newIntent(context(), 99));
        assertEquals(" / Error loading calendar", latestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(removed.isFinishing());

        // Synced while online, so the first event is stored on the device.
        addEvent(2001, "Swim carnival", lastDay, 9);
        openCalendar();
        // Added after the sync, so an offline screen, which shows only what is stored, must not
        // list it.
        addEvent(2003, "Pool party", lastDay, 15);
        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        // Kept so that the network can be restored after the offline part.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        // Opened on the last day, whose stored events show with no connection.
        CalendarActivity offline = launch(CalendarActivity.class, CalendarActivity.newIntent(context(), 1, DateHelper.asDate(lastDay).getTime()));
        ListView offlineDay = offline.findViewById(R.id.calendar_list_view);
        assertEquals(Arrays.asList("Swim carnival"), titles(offlineDay.getAdapter(), offlineDay));

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        // One-element array so that the anonymous receiver can set a value the lambda below reads.
        final boolean[] disconnected = new boolean[1];
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                disconnected[0] = true;
            }
        }, new IntentFilter("ConnectionChangedReceiver.network_disconnected"));
        // With the server in maintenance the load fails; the test waits for the app's
        // network_disconnected broadcast, then expects the screen still refreshing with its
        // progress shown. The month two ahead was not loaded before.
        server.setMaintenance(true);
        CalendarActivity failed = launch(CalendarActivity.class, CalendarActivity.newIntent(context(), 1, DateHelper.asDate(month.plusMonths(2)).getTime()));
        waitUntil("the error", () -> disconnected[0]);
        assertTrue(failed.isRefreshing);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.agenda_progress).getVisibility());
    }

    private CalendarActivity openCalendar() {
        // The seed's events move with today; these tests use their own.
        server.data().posts.remove(104L);
        server.data().posts.remove(105L);
        logInDemoUser();
        final boolean[] done = new boolean[1];
        // Syncs the accounts first so that account 1 is stored, since an id with no stored account
        // gives the error dialog; any error passed to the callback is ignored.
        AccountManager.updateUserAccountsFromServer(context(), (error, noConnection) -> done[0] = true);
        waitUntil("the accounts", () -> done[0]);
        CalendarActivity activity = launch(CalendarActivity.class, CalendarActivity.newIntent(context(), 1));
        waitUntil("the events", () -> !activity.isRefreshing);
        return activity;
    }

    /** A two-hour event of the Whole school box, published a day ago. */
    private void addEvent(long id, String title, LocalDate day, int hour) throws Exception {
        // The start is taken in the default zone; the end is 7,200,000 ms (two hours) later and
        // the post is published 86,400,000 ms (one day) earlier.
        long start = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        server.data().posts.put(id, new JSONObject().put("id", id).put("business_id", 1).put("post_type", "calendar").put("pinned", false)
                .put("boxes", new JSONArray().put(11)).put("title", title).put("body_html", "<p>" + title + "</p>").put("all_day", false)
                .put("published", System.currentTimeMillis() - 86400000L).put("start", start).put("end", start + 7200000L));
    }

    private static String monthLabel(CalendarActivity activity) {
        return ((TextView) activity.findViewById(R.id.date_selector_month_text_view)).getText().toString();
    }

    /** The days of the shown month that carry a marker. */
    private static List<Integer> dots(CalendarActivity activity) {
        try {
            CompactCalendarView view = activity.findViewById(R.id.calendar_view);
            // Reads the view's private controller and calls its getEvents with the selected month;
            // both names belong to the calendar library.
            Field field = CompactCalendarView.class.getDeclaredField("compactCalendarController");
            field.setAccessible(true);
            Object controller = field.get(view);
            Method getEvents = controller.getClass().getDeclaredMethod("getEvents", Date.class);
            getEvents.setAccessible(true);
            // A TreeSet sorts the days and merges events on the same day into one dot.
            TreeSet<Integer> days = new TreeSet<>();
            for (Object event : (List<?>) getEvents.invoke(controller, DateHelper.asDate(activity.selectedMonth))) {
                days.add(DateHelper.asLocalDate(new Date(((CalendarDayEvent) event).getTimeInMillis())).getDayOfMonth());
            }
            return new ArrayList<>(days);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    /** A finger's tap in the middle of the day's cell; the first row holds the day names, weeks start on Monday. */
    private static void tapDay(CalendarActivity activity, LocalDate day) {
        CompactCalendarView view = activity.findViewById(R.id.calendar_view);
        // Drawn, as on a screen: the view lays out its cells as it draws them
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        float width = view.getWidth() / 7f;
        // The cell index is the weekday of the 1st, counted from Monday as 0, plus the day of
        // month minus 1. In a month that begins on a Wednesday the 1st is at index 2, and the 31st
        // is at 2 + 30 = 32, which is column 32 % 7 = 4 (Friday) and week 32 / 7 = 4.
        int cell = day.withDayOfMonth(1).getDayOfWeek().getValue() - 1 + day.getDayOfMonth() - 1;
        // The extra 0.5 aims at the centre of the column.
        float x = (cell % 7 + 0.5f) * width;
        // Adding 1.5 rows skips the row of day names and aims at the centre of the week's row.
        float y = (cell / 7 + 1.5f) * view.getHeightPerDay();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles for a second so that any delayed click handling has run before the list is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void select(CalendarActivity activity, int itemId) {
        // Calls the handler with the item from the menu the shadow recorded, as a tap on that item
        // would.
        MenuItem item = Shadows.shadowOf(activity).getOptionsMenu().findItem(itemId);
        activity.onOptionsItemSelected(item);
    }

    /** The titles of a list's event rows. */
    private static List<String> titles(ListAdapter adapter, View parent) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convert view builds a new row; a row without a title view is recorded as
            // "(empty)".
            TextView title = adapter.getView(i, null, (ViewGroup) parent).findViewById(R.id.title_text_view);
            titles.add(title == null ? "(empty)" : title.getText().toString());
        }
        return titles;
    }
}
