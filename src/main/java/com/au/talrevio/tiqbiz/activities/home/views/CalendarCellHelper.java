/*
 * Fills one calendar list cell from a Post for a given calendar day: logo, a date-and-boxes line,
 * title, address, body text, start/end time labels, and two buttons that open the event page or
 * hand the event to a calendar app. populateCalendarCell is the entry point and calls the private
 * helpers in turn. The time labels are worked out against the half-open window from the start of
 * calendarDate to the start of the next day, so a multi-day event shows different labels on each
 * day it covers. The same label can get plain text or the icon glyph, so each setter resets the
 * typeface it needs.
 */
package com.au.talrevio.tiqbiz.activities.home.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.PostCellHelper;
import com.au.talrevio.tiqbiz.activities.home.PostTextClickableSpan;
import com.au.talrevio.tiqbiz.fcm.FCMHelper;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.DateHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.au.talrevio.tiqbiz.views.TBTextView;
import com.au.talrevio.tiqbiz.views.webview.TBWebViewActivity;

import java.sql.SQLException;
import java.text.SimpleDateFormat;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

public class CalendarCellHelper
{
    public static void populateCalendarCell(final Activity activity, View cellView, final Post post, LocalDate calendarDate, boolean showAllBoxes, PostTextClickableSpan.OnBoxExpandedListener postTextListener)
    {
        // Reloads the post's account before its colour is read below; a SQLException is swallowed,
        // so the cell is still filled from whatever the account object already holds.
        try
        {
            Account.getDao().refresh(post.getAccount());
        }
        catch (SQLException sqle)
        {
        }

        ImageView logoImageView = cellView.findViewById(R.id.logo_image_view);
        ProgressBar logoProgress = cellView.findViewById(R.id.logo_progress);
        String logoUrl = post.getLogoUrl(activity);
        ImageManager.getInstance().getUrlImage(activity, logoUrl, logoImageView, logoProgress, false);

        // The account colour here tints the clickable "other boxes" link, and the next line uses
        // the same colour for the separator.
        populateDateTimeAndBoxNames(activity, cellView, post.getAccount(), post, showAllBoxes, postTextListener);
        cellView.findViewById(R.id.vertical_separator).setBackgroundColor(post.getAccount().getColourObj(activity));

        TextView title = cellView.findViewById(R.id.title_text_view);
        title.setText(post.getTitleForDisplay(activity));

        ((TextView) cellView.findViewById(R.id.address_text_view)).setText(post.getAddress());

        TextView bodyTextView = cellView.findViewById(R.id.desc_text_view);
        PostCellHelper.populateBodyTextView(activity, bodyTextView, post.getAccount(), post);
        CalendarCellHelper.populateStartEndTimes(activity, cellView, post, calendarDate);
        Button viewEventButton = cellView.findViewById(R.id.view_event_button);
        viewEventButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opening the event page needs the network, so offline taps only show a dialog and
                // start nothing.
                if (!ConnectionManager.getInstance().hasNetworkConnection(activity))
                {
                    new AlertDialog.Builder(activity).setTitle("Not connected").setMessage("Can only view event when connected to the internet").setPositiveButton("OK", null).show();
                }
                else
                {
                    Intent intent = TBWebViewActivity.newIntent(activity, post.getTitleForDisplay(activity).toUpperCase(), post.getWebViewUrl());
                    ActivityHelper.startActivityWithAnimation(activity, intent);
                    // The post's notification is cleared only after the web view has been
                    // launched, so offline taps leave it in place.
                    FCMHelper.clearPostNotification(activity, post.getId());
                }
            }
        });

        Button addToCalendarButton = cellView.findViewById(R.id.add_to_calendar_button);
        addToCalendarButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addPostToCalendar(activity, post);
            }
        });
    }

    private static void populateDateTimeAndBoxNames(Activity activity, View cellView, Account account, Post post, boolean showAllBoxes, PostTextClickableSpan.OnBoxExpandedListener postTextListener)
    {
        TextView boxAndDateTextView = cellView.findViewById(R.id.box_group_text_view);
        // Without LinkMovementMethod the TextView would not pass taps to the PostTextClickableSpan
        // built below, and the "other boxes" link would do nothing.
        boxAndDateTextView.setMovementMethod(LinkMovementMethod.getInstance());
        boxAndDateTextView.setLinkTextColor(account.getColourObj(activity));
        boxAndDateTextView.setText(linkifyPostBoxesHtml(activity, post, showAllBoxes, postTextListener));
    }

    private static Spanned linkifyPostBoxesHtml(final Activity activity, final Post post, boolean showAllBoxes, PostTextClickableSpan.OnBoxExpandedListener postTextListener)
    {
        // A collapsed cell lists at most 4 boxes; -1 is passed when all boxes are shown, and in
        // that case otherBoxCount is forced to 0 so no link is added.
        final int maxBoxes = showAllBoxes ? -1 : 4;
        StringBuilder boxes = new StringBuilder();
        boxes.append(getStartEndDatesString(post) + " • ");
        boxes.append(post.getPublishedToBoxesString(maxBoxes));
        // Example: 6 boxes, collapsed gives 6 - 4 = 2 and the suffix "and 2 other boxes"; with 3
        // boxes the count is -1, so plain text is returned.
        int otherBoxCount = showAllBoxes ? 0 : post.getPostBoxes().size() - maxBoxes;

        if (otherBoxCount <= 0)
        {
            return new SpannedString(boxes.toString());
        }
        boxes.append(", ");
        // Singular and plural wording are chosen separately so a count of 1 reads "and 1 other
        // box".
        SpannableString otherBoxesText = otherBoxCount == 1 ? new SpannableString("and 1 other box") : new SpannableString("and " + otherBoxCount + " other boxes");
        // The span covers the whole suffix and asks for EXPAND_BOXES on this post, reporting to
        // the listener passed in.
        otherBoxesText.setSpan(new PostTextClickableSpan(activity, PostTextClickableSpan.OnClickType.EXPAND_BOXES, post, "", postTextListener), 0, otherBoxesText.length(), 0);
        SpannableString boxesString = new SpannableString(boxes.toString());
        // TextUtils.concat keeps the span on the suffix, so the result stays clickable when set on
        // the TextView.
        return (Spanned) TextUtils.concat(boxesString, otherBoxesText);
    }

    public static void addPostToCalendar(Activity activity, Post post)
    {
        // An insert intent with the event item type lets the user's calendar app prefill a new
        // event from the standard CalendarContract extras.
        Intent calIntent = new Intent(Intent.ACTION_INSERT);
        calIntent.setType("vnd.android.cursor.item/event");
        calIntent.putExtra(Events.TITLE, post.getTitleForDisplay(activity));
        calIntent.putExtra(Events.EVENT_LOCATION, post.getAddress());
        // The body is parsed as HTML and flattened to plain text, because the calendar description
        // takes no markup.
        calIntent.putExtra(Events.DESCRIPTION, Html.fromHtml(post.getBody()).toString());
        calIntent.putExtra(Events.ALL_DAY, post.getAllDayEvent());
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, post.getStartDate().getTime());
        // With no end date only a begin time is sent, and the calendar app chooses the end.
        if (post.getEndDate() != null)
        {
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, post.getEndDate().getTime());
        }

        // Any exception from startActivity, such as no app handling the intent, is swallowed, so
        // the button then does nothing.
        try
        {
            activity.startActivity(calIntent);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Builds the start date, adding " - " and the end date only when the end falls on a different
     * calendar date; an event from 9:00 to 17:00 on one day shows one date, one ending two days
     * later shows both.
     */
    private static String getStartEndDatesString(Post post)
    {
        LocalDateTime startLocalDateTime = post.getStartDateLocalDateTime();
        LocalDateTime endLocalDateTime = null;
        if (post.getEndDate() != null)
        {
            endLocalDateTime = post.getEndDateLocalDateTime();
        }

        StringBuffer dates = new StringBuffer();
        dates.append(post.getStartDateDateString());
        if (endLocalDateTime != null && !startLocalDateTime.toLocalDate().equals(endLocalDateTime.toLocalDate()))
        {
            dates.append(" - ");
            dates.append(post.getEndDateDateString());
        }

        return dates.toString();
    }

    private static void populateStartEndTimes(Context context, View cellView, Post post, LocalDate calendarDate)
    {
        TBTextView startTimeTextView = cellView.findViewById(R.id.start_time_text_view);
        TBTextView endTimeTextView = cellView.findViewById(R.id.end_time_text_view);

        LocalDateTime calendarDateStart = calendarDate.atStartOfDay();
        // The day window is half-open: an event ending exactly at midnight counts as ending at or
        // after the window's end.
        LocalDateTime calendarDateEnd = calendarDate.atStartOfDay().plusDays(1L);
        LocalDateTime startLocalDateTime = post.getStartDateLocalDateTime();
        // The end may be null; every branch below tests for null before comparing it.
        LocalDateTime endLocalDateTime = post.getEndDateLocalDateTime();

        // Both labels are cleared first so a label that no branch writes stays empty.
        startTimeTextView.setText("");
        endTimeTextView.setText("");

        if (post.getAllDayEvent())
        {
            if (endLocalDateTime == null)
            {
                setTextFieldAsAllDay(context, startTimeTextView);
            }
            else if (DateHelper.isAtOrAfter(startLocalDateTime, calendarDateStart) && endLocalDateTime.isBefore(calendarDateEnd))
            {
                // An all-day event that starts and ends inside this day shows just "All day".
                setTextFieldAsAllDay(context, startTimeTextView);
            }
            else if (DateHelper.isAtOrBefore(startLocalDateTime, calendarDateStart) && DateHelper.isAtOrAfter(endLocalDateTime, calendarDateEnd))
            {
                // An event covering the whole day and running past it shows "All day" with a down
                // arrow in the end label.
                setTextFieldAsAllDay(context, startTimeTextView);
                setTextFieldAsDownArrow(context, endTimeTextView);
            }
            else
            {
                // Partial overlap: the start label shows an arrow if the event began on an earlier
                // day, else "All day".
                if (startLocalDateTime.isBefore(calendarDateStart))
                {
                    setTextFieldAsDownArrow(context, startTimeTextView);
                }
                else
                {
                    setTextFieldAsAllDay(context, startTimeTextView);
                }

                // Likewise the end label shows an arrow if the event runs into the next day, else
                // "All day".
                if (DateHelper.isAtOrAfter(endLocalDateTime, calendarDateEnd))
                {
                    setTextFieldAsDownArrow(context, endTimeTextView);
                }
                else
                {
                    setTextFieldAsAllDay(context, endTimeTextView);
                }

            }
        }
        else
        {
            // "h:mmaa" gives 12-hour times with no space, e.g. 2:30 PM formats as "2:30PM"; it
            // formats the Date values with the default locale and time zone.
            SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mmaa");

            // A timed event with no end shows only its start time.
            if (endLocalDateTime == null)
            {
                startTimeTextView.setRegularTypeFace(context);
                startTimeTextView.setText(timeFormatter.format(post.getStartDate()));
            }
            else if (DateHelper.isAtOrBefore(startLocalDateTime, calendarDateStart) && DateHelper.isAtOrAfter(endLocalDateTime, calendarDateEnd))
            {
                // A timed event spanning this whole day is shown like an all-day one, with an
                // arrow in the end label.
                setTextFieldAsAllDay(context, startTimeTextView);
                setTextFieldAsDownArrow(context, endTimeTextView);
            }
            else
            {
                if (startLocalDateTime.isBefore(calendarDateStart))
                {
                    // Started on an earlier day, so an arrow replaces the start time.
                    setTextFieldAsDownArrow(context, startTimeTextView);
                }
                else
                {
                    startTimeTextView.setRegularTypeFace(context);
                    startTimeTextView.setText(timeFormatter.format(post.getStartDate()));
                }

                if (DateHelper.isAtOrAfter(endLocalDateTime, calendarDateEnd))
                {
                    // Ends on a later day, so an arrow replaces the end time; otherwise the actual
                    // end time is shown.
                    setTextFieldAsDownArrow(context, endTimeTextView);
                }
                else
                {
                    endTimeTextView.setRegularTypeFace(context);
                    endTimeTextView.setText(timeFormatter.format(post.getEndDate()));
                }

            }
        }
    }

    private static void setTextFieldAsAllDay(Context context, TBTextView textView)
    {
        // The regular typeface must be restored, because a label that got the down arrow is
        // switched to the icon typeface and would otherwise draw "All day" as icon glyphs.
        textView.setRegularTypeFace(context);
        textView.setText("All day");
    }

    // The quote character renders as a down arrow in the icon typeface
    private static void setTextFieldAsDownArrow(Context context, TBTextView textView)
    {
        textView.setIconTypeFace(context);
        textView.setText("\"");
    }
}
