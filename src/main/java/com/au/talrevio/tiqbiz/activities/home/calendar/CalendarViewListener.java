/*
 * Keeps the month header, the activity's selected month and the calendar's day markers in step
 * with the calendar widget. The constructor runs onMonthScroll once for the starting month, so the
 * header and month data are filled before any scroll. Each month scroll stores the first of that
 * month on the activity and asks the activity to refresh its data and its today tint. It then
 * shows or hides the selected-day highlight. A day click restores the highlight and hands the day
 * to the activity, and updateMonthData marks with a white event each day of the selected month
 * that has posts.
 */
package com.au.talrevio.tiqbiz.activities.home.calendar;

import android.graphics.Color;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.helpers.DateHelper;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.CalendarDayEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.threeten.bp.LocalDate;

public class CalendarViewListener implements CompactCalendarView.CompactCalendarViewListener {

    private final TextView monthTextView;

    private final CalendarActivity activity;
    private final CompactCalendarView calendarView;

    public CalendarViewListener(CalendarActivity activity, CompactCalendarView calendarView, LocalDate initialSelectedMonth) {
        this.activity = activity;
        this.calendarView = calendarView;
        // This view is looked up before the onMonthScroll call below, because that call writes the
        // header into it.
        this.monthTextView = activity.findViewById(R.id.date_selector_month_text_view);
        onMonthScroll(DateHelper.asDate(initialSelectedMonth));
    }

    @Override
    public void onMonthScroll(Date firstDayOfNewMonth) {
        // The pattern gives the full month name and a four-digit year in the default locale; the
        // result is upper-cased below for the header.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM yyyy");
        String dateString = simpleDateFormat.format(firstDayOfNewMonth);

        monthTextView.setText(dateString.toUpperCase());

        // The date is normalised to day 1 so that it matches the selectedDay.withDayOfMonth(1)
        // comparison below.
        LocalDate selectedMonth = DateHelper.asLocalDate(firstDayOfNewMonth).withDayOfMonth(1);
        activity.selectedMonth = selectedMonth;

        activity.updateMonthCalendarData();

        activity.updateTodayMenuItemTint();

        // The highlight shows only when the selected day falls in the displayed month. Both sides
        // go through the same withDayOfMonth(1) step. In any other month it becomes transparent, so no day
        // looks selected there.
        if (activity.selectedDay.withDayOfMonth(1).equals(selectedMonth)) {
            setSelectedDayBackground(false);
            calendarView.setCurrentDate(DateHelper.asDate(activity.selectedDay));
        } else {
            setSelectedDayBackground(true);
        }
    }

    private void setSelectedDayBackground(boolean isTransparent) {
        if (isTransparent) {
            calendarView.setCurrentSelectedDayBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        } else {
            // Alpha 0x66 is 102 of 255, which is about 40% opaque black.
            calendarView.setCurrentSelectedDayBackgroundColor(Color.parseColor("#66000000"));
        }
    }

    @Override
    public void onDayClick(Date dateClicked) {
        // A click always brings the highlight back, because a scroll to another month may have
        // made it transparent.
        setSelectedDayBackground(false);
        activity.setSelectedDay(DateHelper.asLocalDate(dateClicked));

        activity.updateTodayMenuItemTint();
    }

    public void updateMonthData() {
        List<Post> postsInMonth = DateHelper.getPostsInMonth(activity.selectedMonth, activity.account);
        LocalDate iterDate = activity.selectedMonth.withDayOfMonth(1);
        // endDate is the day after the month's last day and is itself excluded, so the walk runs
        // 30 times for a 30-day month. The count cap of 40 is above any month length.
        LocalDate endDate = activity.selectedMonth.withDayOfMonth(activity.selectedMonth.lengthOfMonth()).plusDays(1);
        int count = 0;
        while (!iterDate.equals(endDate) && count < 40) {
            List<Post> postsWithDay = DateHelper.getPostsInDay(iterDate, postsInMonth);
            if (
                    postsWithDay.size() > 0
                    ) {
                CalendarDayEvent dayEvent = new CalendarDayEvent(
                        DateHelper.asDate(iterDate).getTime(),
                        activity.getResources().
                        getColor(android.R.color.white)
                );
                calendarView.addEvent(dayEvent, true);
            }
            iterDate = iterDate.plusDays(1);
            count++;
        }

    }
}
