package com.au.talrevio.tiqbiz.helpers;

import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

/**
 * Useful methods for working with dates, particularly converting between {@link java.util.Date} and the local
 * date and date-time types.
 *
 */
public class DateHelper {

    /**
     * Only the date part is converted; the conversion runs through the ZoneId.systemDefault() value.
     */
    public static Date asDate(LocalDate localDate) {
        return DateTimeUtils.toDate(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
    }

    public static Date asDate(LocalDateTime localDateTime) {
        return DateTimeUtils.toDate(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Only the Date's millisecond value is read, so a null date throws.
     */
    public static LocalDate asLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static LocalDateTime asLocalDateTime(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    /**
     * Get posts for an instance of calendar view - i.e. a collection of posts within 1 month timeframe.
     *
     * @param monthBasedOn the date where the month should be extracted from.
     * @param account      the account
     * @return calendar posts that start, end or run within the month start and end bounds.
     */
    public static List<Post> getPostsInMonth(LocalDate monthBasedOn, Account account) {
        // Get the start and end date of the month even if the date is greater or less than the actual
        // days in the month.
        LocalDateTime monthStart = monthBasedOn.withDayOfMonth(1).atStartOfDay();
        // monthEnd is used only as an exclusive upper bound below. Both queries cover the
        // half-open range from monthStart up to, but not including, monthEnd.
        LocalDateTime monthEnd = monthBasedOn.withDayOfMonth(monthBasedOn.lengthOfMonth()).atStartOfDay().plusDays(1L);

        try {
            // Search via 'startDate'
            List<Post> startDatePosts = Post.getDao().queryBuilder()
                    .orderBy("startDate", true)
                    .where()
                    .eq("postType", "calendar").and()
                    .eq("account_id", account).and()
                    .ge("startDate", asDate(monthStart)).and()
                    .lt("startDate", asDate(monthEnd))
                    .query();

            // Search via 'endDate' - we want posts that start within this month, or end in or after it having started
            // before its end, so a post spanning the whole month is found too. We also want to make sure that
            // we don't add the same post twice, so we need to check it does not exist within startDatePosts list:
            List<Post> endDatePosts = Post.getDao().queryBuilder()
                    .orderBy("startDate", true)
                    .where()
                    .eq("postType", "calendar").and()
                    .eq("account_id", account).and()
                    .ge("endDate", asDate(monthStart)).and()
                    .lt("startDate", asDate(monthEnd))
                    .query();

            // A post whose start and end both fall in the month comes back from both queries. Only
            // posts not already present by id are appended. The list is sorted by startDate within
            // each query's share, but not as a whole.
            for (Post endDatePost : endDatePosts) {
                if (!containsPost(startDatePosts, endDatePost)) {
                    startDatePosts.add(endDatePost);
                }
            }

            return startDatePosts;
        } catch (SQLException e) {
            // A database failure gives an empty list, which callers cannot tell apart from a month
            // with no posts.
            return new ArrayList<>();
        }
    }

    /**
     * Matches by id value, not by equals(). A post with a null id throws. This is a linear scan
     * for every call.
     */
    private static boolean containsPost(List<Post> posts, Post post) {
        for (Post listedPost : posts) {
            if (listedPost.getId().longValue() == post.getId().longValue()) {
                return true;
            }
        }

        return false;
    }

    public static List<Post> getPostsInDay(LocalDate day, List<Post> posts) {
        List<Post> results = new ArrayList<Post>();

        for (Post post : posts) {
            if (isPostInDay(day, post)) {
                results.add(post);
            }
        }

        return results;
    }

    /**
     * The day window runs from the day's first instant up to, but not including, the next day's
     * first instant. A post with no end date counts only if it starts inside the window. Otherwise
     * it counts if it starts inside, ends inside, or spans the whole window.
     */
    public static boolean isPostInDay(LocalDate day, Post post) {
        LocalDateTime date00 = day.atStartOfDay();
        LocalDateTime date24 = day.atStartOfDay().plusDays(1L);
        LocalDateTime start = post.getStartDateLocalDateTime();
        LocalDateTime end = post.getEndDate() == null ? null : post.getEndDateLocalDateTime();

        if (end == null) {
            // post.start >= date00 AND post.start < date24
            return isAtOrAfter(start, date00) && start.isBefore(date24);
        }

        // post.start >= date00 AND post.start < date24
        if (isAtOrAfter(start, date00) && start.isBefore(date24)) {
            return true;
        }

        if (isAtOrAfter(end, date00) && end.isBefore(date24)) {
            return true;
        }

        // This is the spanning case: the post starts at or before the day's first instant and ends
        // at or after the next day's, e.g. a three-day event on its middle day.
        return isAtOrBefore(start, date00) && isAtOrAfter(end, date24);

    }

    public static boolean isAtOrAfter(LocalDateTime date1, LocalDateTime date2) {
        return date1.equals(date2) || date1.isAfter(date2);
    }

    public static boolean isAtOrBefore(LocalDateTime date1, LocalDateTime date2) {
        return date1.equals(date2) || date1.isBefore(date2);
    }
}
