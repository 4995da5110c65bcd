/*
 * Groups a conversation's messages into consecutive same-day sections and maps flat list positions
 * onto those sections. reloadData walks the conversation's messages in iterator order and starts a
 * new section whenever a message's created-at local date differs from the previous one. It also
 * builds one cell data per message. The position lookups all walk the sections in order, summing
 * their sizes, so a flat position p belongs to the first section whose running total exceeds p.
 * The constructor loads nothing, so until reloadData runs, size is zero and lookups return null,
 * -1 or an empty string.
 */
package com.au.talrevio.tiqbiz.activities.one2one.cells;

import android.app.Activity;

import com.au.talrevio.tiqbiz.helpers.DateHelper;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;
import com.au.talrevio.tiqbiz.model.dao.One2oneMessage;
import com.au.talrevio.tiqbiz.model.dao.json.UserInfo;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.j256.ormlite.dao.CloseableWrappedIterable;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.threeten.bp.LocalDate;

public class One2oneDetailSectionsData  {
    private final One2oneConversation conversation;
    private final UserInfo userInfo;
    private final List<SectionData> messageSections = new ArrayList<>();

    /**
     * One calendar day's messages with a parallel list of cell data; both lists are appended
     * together, so index i in one matches index i in the other.
     */
    private class SectionData {
        public final List<One2oneMessage> messages = new ArrayList<>();
        public final List<One2oneDetailCellData> cellDatas = new ArrayList<>();
        public final LocalDate day;

        private SectionData(LocalDate day) {
            this.day = day;
        }

        public String getSectionName() {
            // Other days use the "d MMM yyyy" pattern (day, short month name, four-digit year),
            // uppercased; the month text depends on the default locale.
            if (day.equals(LocalDate.now())) {
                return "TODAY";
            } else {
                return new SimpleDateFormat("d MMM yyyy").format(DateHelper.asDate(day)).toUpperCase();
            }
        }

    }

    public One2oneDetailSectionsData(Activity activity, One2oneConversation conversation) {
        this.conversation = conversation;

        this.userInfo = UserManager.getUserInfo(activity);
    }

    public void reloadData() {
        // Cleared first so that repeated reloads rebuild the sections instead of appending
        // duplicates.
        messageSections.clear();

        // The ORMLite wrapped iterable holds a database iterator, so it is closed in the finally
        // block even when iteration throws; a SQLException on close is swallowed.
        CloseableWrappedIterable<One2oneMessage> iterable = null;
        try {
            iterable = conversation.getMessages().getWrappedIterable();
            Iterator<One2oneMessage> iter = iterable.iterator();

            SectionData sectionData = null;
            int messageIndex = 0;

            LocalDate currentMessageDate = null;
            while (iter.hasNext()) {
                One2oneMessage message = iter.next();
                if (currentMessageDate == null) {
                    currentMessageDate = message.getCreatedAtLocalDate();
                }

                // A section starts for the first message and at each date change. Example:
                // messages dated A, A, B give sections [A: 2 messages] and [B: 1 message], with
                // in-section indexes 0, 1 and then 0.
                if (sectionData == null || !currentMessageDate.equals(message.getCreatedAtLocalDate())) {
                    currentMessageDate = message.getCreatedAtLocalDate();
                    sectionData = new SectionData(message.getCreatedAtLocalDate());
                    messageSections.add(sectionData);

                    messageIndex = 0;
                }

                sectionData.messages.add(message);
                // The cell data receives the section's own message list, which keeps growing as
                // later same-day messages are added, along with this message's index in that list.
                sectionData.cellDatas.add(new One2oneDetailCellData(sectionData.messages, messageIndex, userInfo));

                messageIndex++;
            }

        }

        finally {
            try {
                iterable.close();
            } catch (SQLException e) {

            }
        }
    }

    /**
     * Matches by id value, not by object identity, and returns the flat index across all sections;
     * returns -1 when no message has that id.
     */
    public int getPositionOfMessage(One2oneMessage message) {
        int total = 0;
        for (SectionData sectionData : messageSections) {
            for (One2oneMessage sectionMessage : sectionData.messages) {
                if (sectionMessage.getId().longValue() == message.getId().longValue()) {
                    return total;
                }

                total++;
            }
        }

        return -1;
    }

    public int size() {
        int size = 0;
        for (SectionData sectionData : messageSections) {
            size += sectionData.messages.size();
        }

        return size;
    }

    /**
     * Example with section sizes 3 and 2 and position 4: the first section fails (0+3 > 4 is
     * false), so total becomes 3; then 3+2 > 4 holds, which returns that section's message at
     * index 1. A position past the end returns null.
     */
    public One2oneMessage getMessage(int position) {
        int total = 0;
        for (SectionData sectionData : messageSections) {
            if (total + sectionData.messages.size() > position) {
                return sectionData.messages.get(position - total);
            }

            total += sectionData.messages.size();
        }

        return null;
    }

    /**
     * Uses the same walk as getMessage, over cellDatas, which always has the same sizes as
     * messages.
     */
    public One2oneDetailCellData getCellData(int position) {
        int total = 0;
        for (SectionData sectionData : messageSections) {
            if (total + sectionData.cellDatas.size() > position) {
                return sectionData.cellDatas.get(position - total);
            }

            total += sectionData.cellDatas.size();
        }

        return null;
    }

    /**
     * The header id is the ordinal of the section, so all positions on the same day share one id;
     * with sizes 3 and 2, positions 0–2 give 0 and positions 3–4 give 1, and anything later gives
     * -1.
     */
    public long getHeaderId(int position) {
        int total = 0;
        int count = 0;
        for (SectionData sectionData : messageSections) {
            if (total + sectionData.messages.size() > position) {
                return count;
            }

            total += sectionData.messages.size();
            count++;
        }

        return -1;
    }

    public String getSectionName(int position) {
        int total = 0;
        for (SectionData sectionData : messageSections) {
            if (total + sectionData.messages.size() > position) {
                return sectionData.getSectionName();
            }

            total += sectionData.messages.size();
        }

        // A position past the last section gives an empty name.
        return "";
    }

}
