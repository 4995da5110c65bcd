/*
 * Maps a stored message of a one-to-one conversation to an ORMLite table. It links to a required
 * conversation, an optional participant and a lazily loaded set of attachments. The helpers format
 * the creation time as a label relative to today and answer attachment questions by querying the
 * attachment table for rows that point at this message. They also build an avatar URL, falling
 * back from the message's own avatar to the participant's and then to the conversation's box logo.
 * Database errors in these helpers are swallowed and become false, null or an empty string.
 */
package com.au.talrevio.tiqbiz.model.dao;

import android.content.Context;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.helpers.DateHelper;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

/********************************
 * DATABASE
 *******************************/

@DatabaseTable(tableName = "one2one_message")
public class One2oneMessage {

    /**
     * The key is marked id rather than generatedId, so the caller must set it before the row is
     * created.
     */
    @DatabaseField(columnName = "_id", id = true)
    private Long id;
    @DatabaseField
    private Long userId;
    @DatabaseField
    private String userName;
    @DatabaseField
    private String messageText;
    @DatabaseField
    private String avatar;
    /**
     * DATE_STRING keeps the timestamp in a text column instead of a numeric one.
     */
    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date createdAt;

    /**
     * Only the conversation's key is stored here, and canBeNull=false means a message can't be
     * saved without one.
     */
    @DatabaseField(foreign = true, canBeNull = false)
    One2oneConversation conversation;
    @DatabaseField(foreign = true)
    One2oneParticipant participant;
    /**
     * Lazy: iterating this collection queries the database each time. The attachment helpers below
     * don't use it; they query the attachment DAO directly.
     */
    @ForeignCollectionField(eager = false)
    ForeignCollection<One2oneAttachment> attachments;


    /**
     * ORMLite builds rows read from the table through this no-argument constructor.
     */
    One2oneMessage() {
    }

    public One2oneMessage(Long id) {
        this.id = id;
    }

    /********************************
     * GETTERS AND SETTERS
     *******************************/
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public One2oneConversation getConversation() {
        return conversation;
    }

    public void setConversation(One2oneConversation conversation) {
        this.conversation = conversation;
    }

    public One2oneParticipant getParticipant() {
        return participant;
    }

    public void setParticipant(One2oneParticipant participant) {
        this.participant = participant;
    }

    public ForeignCollection<One2oneAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(ForeignCollection<One2oneAttachment> attachments) {
        this.attachments = attachments;
    }


    /********************************
     * HELPERS
     *******************************/

    public static Dao<One2oneMessage, Long> getDao() throws SQLException {
        return DatabaseHelper.getInstance().getOne2oneMessageDao();
    }

    public LocalDate getCreatedAtLocalDate() {
        return DateHelper.asLocalDate(getCreatedAt());
    }

    public LocalDateTime getCreatedAtLocalDateTime() {
        return DateHelper.asLocalDateTime(getCreatedAt());
    }

    /**
     * The checks run in a fixed order: today, then before this year, then within the last seven
     * days, then anything else. A date from last December three days ago therefore gets the full
     * d/MM/yy form, because the year check wins over the week check. With today a Wednesday, last
     * Thursday is after minusWeeks(1) and shows as a weekday. Last Wednesday is exactly a week
     * back, is not after that date, and falls through to "d MMM". Formatting uses the default
     * locale and time zone.
     */
    public String getCreatedAtString() {
        LocalDate currentDate = LocalDate.now();
        LocalDate date = getCreatedAtLocalDate();

        boolean isToday = date.isEqual(currentDate);
        boolean isBeforeThisYear = date.isBefore(LocalDate.of(currentDate.getYear(), 1, 1));
        boolean isThisWeek = date.isAfter(currentDate.minusWeeks(1L));

        SimpleDateFormat dateFormat;
        if (isToday) {
            dateFormat = new SimpleDateFormat("h:mmaa");
        } else if (isBeforeThisYear) {
            dateFormat = new SimpleDateFormat("d/MM/yy, h:mmaa");
        } else if (isThisWeek) {
            dateFormat = new SimpleDateFormat("EEE, h:mmaa");
        } else {
            dateFormat = new SimpleDateFormat("d MMM, h:mmaa");
        }

        return dateFormat.format(getCreatedAt());
    }

    /**
     * Counts matching rows instead of loading them; a query failure reads as no attachment.
     */
    public boolean isAttachment() {
        try {
            return getAttachmentsQuery().countOf() > 0;
        } catch (SQLException e) {
        }

        return false;
    }

    /**
     * Each call runs the count and the first-row query again, as do the other attachment helpers.
     */
    public boolean isAttachmentImage() {
        One2oneAttachment attachment = getFirstAttachment();
        if (attachment == null) {
            return false;
        }

        return attachment.isImage();
    }

    public boolean isAttachmentPdf() {
        One2oneAttachment attachment = getFirstAttachment();
        if (attachment == null) {
            return false;
        }

        return attachment.isPdf();
    }

    public String getAttachmentEndPoint() {
        One2oneAttachment attachment = getFirstAttachment();
        if (attachment == null) {
            return "";
        }

        return attachment.getAttachmentEndPoint();
    }

    /**
     * Requires userId to be set, since the comparison unboxes it. Any attachment that isn't a PDF
     * is labelled as an image.
     */
    public String getAttachmentPreviewText(Context context) {
        One2oneAttachment attachment = getFirstAttachment();
        if (attachment == null) {
            return "";
        }

        boolean isFromMe = Long.parseLong(UserManager.getUid(context)) == getUserId();
        if (isAttachmentPdf()) {
            return (isFromMe) ? "📄 File sent" : "📄 File received";
        } else {
            return (isFromMe) ? "🌅 Image sent" : "🌅 Image received";
        }
    }

    /**
     * Null means either no attachment rows or a failed query. When a message has several
     * attachments, only the first row returned is used.
     */
    public One2oneAttachment getFirstAttachment() {
        if (!isAttachment()) {
            return null;
        }

        try {
            return One2oneAttachment.getDao().queryForFirst(getAttachmentsQuery().prepare());
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Passing this message as the value makes ORMLite compare the message_id column against this
     * message's id.
     */
    private Where<One2oneAttachment, Long> getAttachmentsQuery() throws SQLException {
        return One2oneAttachment.getDao().queryBuilder().where().eq("message_id", this);
    }

    /**
     * Once a participant exists and its refresh succeeds, that participant's avatar is returned
     * even when empty. A failed refresh falls through to the box logo.
     */
    public String getAvatarUrl() {
        if (!TextUtils.isEmpty(getAvatar())) {
            return getAvatar();
        }

        if (getParticipant() != null) {
            try {
                One2oneParticipant.getDao().refresh(getParticipant());

                return getParticipant().getAvatar();
            } catch (SQLException e) {
            }
        }

        // A message read on its own holds only its conversation's id, so the conversation is
        // loaded before its account and box are read.
        if (getConversation().getAccountId() == null) {
            try {
                One2oneConversation.getDao().refresh(getConversation());
            } catch (SQLException e) {
            }
        }

        // Reached when there's no avatar of the message's own and the participant step gave
        // nothing. A failed conversation refresh is ignored, so the URL is built from whatever the
        // conversation already holds.
        return "https://" + ConnectionManager.API_DOMAIN_NAME + "/v6/" + getConversation().getBoxLogoEndPoint();
    }

    /**
     * Recomputes the same URL used for display, so it clears the matching cache entry. It can hit
     * the database to refresh the participant or the conversation.
     */
    public void clearAvatarImageCache(Context context) {
        ImageManager.getInstance().clearImageCacheForUrl(context, getAvatarUrl());
    }

}
