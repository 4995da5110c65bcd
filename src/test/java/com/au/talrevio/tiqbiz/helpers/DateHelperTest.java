/*
 * Builds posts with chosen types, accounts, start times and end times, then checks which of them
 * fall in a month or a day, using DateHelper to convert local date-times to dates. post builds an
 * unsaved post, save stores one for an account, and ids reduces the month result to its ids in
 * order.
 */
package com.au.talrevio.tiqbiz.helpers;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;

import org.junit.Test;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DateHelperTest extends AppTestBase {

    /**
     * The first day of a month; the tests reach other days of it with withDayOfMonth.
     */
    private static final LocalDate MARCH = LocalDate.of(2026, 3, 1);

    /** A month holds the calendar posts of its account that start, end or run in it, each once, one that spans it too. */
    @Test
    public void monthWindowHoldsPostsStartingEndingOrSpanningIt() throws Exception {
        // Its result is unused; it is called for its effect before the DAOs are used.
        context();
        Account account = new Account(1L);
        Account.getDao().create(account);
        Account other = new Account(2L);
        Account.getDao().create(other);
        // Post 1 starts and ends inside March, 2 ends in it, 3 starts in it and 4 spans it, so all
        // four are kept.
        save(1, account, "calendar", MARCH.atStartOfDay(), MARCH.atTime(2, 0));
        save(2, account, "calendar", LocalDateTime.of(2026, 2, 27, 9, 0), MARCH.withDayOfMonth(31).atTime(23, 59));
        save(3, account, "calendar", MARCH.withDayOfMonth(31).atTime(23, 0), LocalDateTime.of(2026, 4, 2, 9, 0));
        save(4, account, "calendar", LocalDateTime.of(2026, 2, 26, 9, 0), LocalDateTime.of(2026, 4, 2, 9, 0));
        // Post 5 starts at April's first midnight, the end of the window, so it is left out; 6 is
        // not a calendar post and 7 belongs to the other account, so both are left out too.
        save(5, account, "calendar", LocalDateTime.of(2026, 4, 1, 0, 0), null);
        save(6, account, "newsfeed", MARCH.atTime(9, 0), null);
        save(7, other, "calendar", MARCH.atTime(9, 0), null);

        // Passing the 17th still selects the whole of March; the expected list also fixes the
        // order returned, with 1 and 3 ahead of 4 and 2.
        assertEquals(Arrays.asList(1L, 3L, 4L, 2L), ids(DateHelper.getPostsInMonth(MARCH.withDayOfMonth(17), account)));
    }

    /** A day runs from its midnight up to the next: a post counts if it starts or ends in it, or spans it. */
    @Test
    public void dayWindowHoldsPostsStartingEndingOrSpanningIt() {
        context();
        LocalDate day = MARCH.withDayOfMonth(10);
        // A start at the day's own midnight is inside; the next line shows a start at the
        // following midnight is outside, so the window's end is exclusive.
        assertTrue(DateHelper.isPostInDay(day, post(0, "calendar", day.atStartOfDay(), null)));
        assertFalse(DateHelper.isPostInDay(day, post(0, "calendar", day.plusDays(1).atStartOfDay(), null)));
        // A post from the evening before that ends at 01:00 counts; the next one, ending at 23:59
        // the day before, does not.
        assertTrue(DateHelper.isPostInDay(day, post(0, "calendar", day.minusDays(1).atTime(20, 0), day.atTime(1, 0))));
        assertFalse(DateHelper.isPostInDay(day, post(0, "calendar", day.minusDays(2).atTime(20, 0), day.minusDays(1).atTime(23, 59))));
        // Starting the day before and ending exactly at the next midnight counts as spanning the
        // day.
        assertTrue(DateHelper.isPostInDay(day, post(0, "calendar", day.minusDays(1).atTime(9, 0), day.plusDays(1).atStartOfDay())));
    }

    /**
     * Builds an unsaved post; a null end stays null instead of being converted.
     */
    private static Post post(long id, String type, LocalDateTime start, LocalDateTime end) {
        Post post = new Post(id);
        post.setPostType(type);
        post.setStartDate(DateHelper.asDate(start));
        post.setEndDate(end == null ? null : DateHelper.asDate(end));
        return post;
    }

    /**
     * Attaches the account before creating the row, so the month query can filter by it.
     */
    private static void save(long id, Account account, String type, LocalDateTime start, LocalDateTime end) throws Exception {
        Post post = post(id, type, start, end);
        post.setAccount(account);
        Post.getDao().create(post);
    }

    private static List<Long> ids(List<Post> posts) {
        List<Long> ids = new ArrayList<>();
        for (Post post : posts) {
            ids.add(post.getId());
        }
        return ids;
    }
}
