/*
 * Tests the event part of a home feed card: its address and map marker, the maps app it opens with
 * a geo query, and the calendar insert it fills both from its own button and from a calendar link
 * in the post body. Each test edits a post in the server's data, opens home, and works on the
 * first card. assertInserts holds the intent checks that both calendar paths share.
 */
package com.au.talrevio.tiqbiz.activities.home.components;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.HomeTab;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PostEventComponentTest extends HomeTab {

    /** The calendar post, made the newest so that its card comes first. */
    private JSONObject openEvent(long id) throws Exception {
        // The body is replaced with a single link ending in the post's id and .ics, which each
        // test later taps to reach the calendar a second way.
        JSONObject post = server.data().posts.get(id).put("published", System.currentTimeMillis() - 60000)
                .put("body_html", "<a href=\"https://web.service.example/business/1/calendar/" + id + ".ics\">Add to calendar</a>");
        // Home opens only after the edits, so the feed it loads already holds the changed post.
        openHome();
        return post;
    }

    private static void assertInserts(Intent insert, String title, String place, JSONObject post, boolean allDay) throws Exception {
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("vnd.android.cursor.item/event", insert.getType());
        assertEquals(title, insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(place, insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The default passed is the opposite of the expected value, so a missing ALL_DAY extra
        // fails instead of passing by default.
        assertEquals(allDay, insert.getBooleanExtra(CalendarContract.Events.ALL_DAY, !allDay));
        assertEquals(post.getLong("start"), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void theEventShowsOnTheMapAndGoesToMapsAndTheCalendar() throws Exception {
        JSONObject post = openEvent(104);
        View event = card(0).findViewById(R.id.calendar_view);
        assertEquals("1 River Road, Sydney", text(event, R.id.event_address_text_view));
        MapView map = (MapView) event.findViewById(R.id.map_view);
        // The marker is read only once the map view is visible; the GoogleMap comes back through a
        // callback, kept in a one-slot array because the lambda can capture only effectively final
        // locals.
        waitUntil("the map", () -> map.getVisibility() == View.VISIBLE);
        GoogleMap[] shown = new GoogleMap[1];
        map.getMapAsync(googleMap -> shown[0] = googleMap);
        waitUntil("the map", () -> shown[0] != null);
        // Latitude is compared within 0.0001, since it is a double.
        assertEquals(-33.8688, shown[0].getMarkers().get(0).getPosition().latitude, 0.0001);

        map.performClick();
        Intent maps = nextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // The coordinates go in the q parameter with the address in brackets, form-encoded, so
        // spaces become + and the comma becomes %2C.
        assertEquals("geo:0,0?q=-33.8688,151.2093(1+River+Road%2C+Sydney)", maps.getDataString());

        event.findViewById(R.id.load_calendar_button).performClick();
        Intent insert = nextStartedActivity();
        assertInserts(insert, "Parent-teacher night", "1 River Road, Sydney", post, false);
        // The end time is checked only on the button path.
        assertEquals(post.getLong("end"), insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        tapLink(card(0), R.id.desc_text_view, "Add to calendar");
        // The link path is expected to give a different place from the card's address.
        assertInserts(nextStartedActivity("the calendar"), "Parent-teacher night", "School hall", post, false);
    }

    @Test
    public void anAllDayEventWithoutAPlaceHasNoMapAndStaysAllDay() throws Exception {
        JSONObject post = openEvent(105);
        View event = card(0).findViewById(R.id.calendar_view);
        assertEquals(View.GONE, event.findViewById(R.id.map_view).getVisibility());

        event.findViewById(R.id.load_calendar_button).performClick();
        // Without a place, the button path is expected to give a null location while the link path
        // gives an empty string.
        assertInserts(nextStartedActivity(), "School photo day", null, post, true);
        tapLink(card(0), R.id.desc_text_view, "Add to calendar");
        assertInserts(nextStartedActivity("the calendar"), "School photo day", "", post, true);
    }
}
