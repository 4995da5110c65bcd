/*
 * Maps one row of the post table through ORMLite and adds display logic on top of its columns. A
 * post whose type is "newsfeed" is a newsfeed item, and any other type value makes it a calendar
 * event. Its boxes, forms and attachments live in separate tables that point back by post_id. They
 * are read either through the lazy foreign collections or through a fresh query built on each
 * call. Title and body accessors choose the original or the translated text from the active user's
 * translation setting. The date helpers convert the stored Date columns to LocalDateTime through
 * DateHelper before comparing or formatting them.
 */
package com.au.talrevio.tiqbiz.model.dao;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.helpers.DateHelper;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.model.dao.json.UserInfo;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.threeten.bp.temporal.ChronoUnit;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

/**
 * Rows are keyed by _id. Unlike PostBox and PostForm, the key is supplied by the caller (id =
 * true) and is not generated by the database.
 */
@DatabaseTable(tableName = "post")
public class Post implements Comparable<Post> {

    /**
     * Must be set before the row is created, because the database does not assign it.
     */
    @DatabaseField(columnName = "_id", id = true)
    private Long id;

    @DatabaseField
    private String postType;

    @DatabaseField
    private String title;

    @DatabaseField
    private String titleTranslated;

    @DatabaseField
    private String body;

    @DatabaseField
    private String bodyTranslated;

    /**
     * Together with newBoxName, this marks a post that announces a newly added box; see
     * isPostTypeNewBoxAdded.
     */
    @DatabaseField
    private Long newBoxId;

    @DatabaseField
    private String newBoxName;

    @DatabaseField
    private Boolean newBoxHasPassword;

    @DatabaseField
    private String address;

    @DatabaseField
    private String location;

    /**
     * getLatLng treats a zero in either coordinate the same as a missing value.
     */
    @DatabaseField
    private Float latitude;

    @DatabaseField
    private Float longitude;

    @DatabaseField
    private String logo;

    @DatabaseField
    private Boolean unread;

    @DatabaseField
    private Boolean pinned;

    @DatabaseField
    private Boolean allDayEvent;

    /**
     * Null values sort ahead of all numbered posts in compareTo.
     */
    @DatabaseField
    private Integer sortOrder;

    @DatabaseField
    private Boolean deleted;

    /**
     * DATE_STRING stores the date as formatted text in the column rather than as a number.
     */
    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date publishedAt;

    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date startDate;

    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date endDate;

    /**
     * Required on every row. ORMLite fills this reference with only the account id, so callers
     * refresh it before reading any other field, as getWebViewUrl does.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    Account account;

    /**
     * The collection is lazy (eager = false), so each iteration or size() call reads the post_box
     * table, in ascending order column.
     */
    @ForeignCollectionField(eager = false, orderColumnName = "order")
    ForeignCollection<PostBox> postBoxes;

    @ForeignCollectionField(eager = false)
    ForeignCollection<PostForm> postForms;

    @ForeignCollectionField(eager = false)
    ForeignCollection<PostAttachment> attachments;

    // Constructor for ORMLite use
    Post() {}

    public Post(Long id) {
        this.id = id;
    }

    /**
     * Returns the shared DAO held by the DatabaseHelper singleton and passes on any SQLException
     * raised while obtaining it.
     */
    public static Dao<Post, Long> getDao() throws SQLException {
        return DatabaseHelper.getInstance().getPostDao();
    }

    /**
     * Compares case-insensitively, so "NewsFeed" also matches. The post type must be non-null
     * here.
     */
    public boolean isPostTypeNewsfeed() {
        return TextUtils.equals(getPostType().toLowerCase(), "newsfeed");
    }

    /**
     * Any type other than newsfeed counts as a calendar event, including unknown values.
     */
    public boolean isPostTypeCalendar() {
        return !isPostTypeNewsfeed();
    }

    /**
     * Calling size() on the lazy collection counts the linked post_form rows in the database, so a
     * post with at least one form is a form post.
     */
    public boolean isPostTypeForm() {
        return getPostForms().size() > 0;
    }

    /**
     * Both parts are required; an id with a null or empty name returns false.
     */
    public boolean isPostTypeNewBoxAdded() {
        return getNewBoxId() != null && !TextUtils.isEmpty(getNewBoxName());
    }

    /**
     * On hdpi-or-lower screens, the "/large/" path segment is swapped for "/small/", so
     * ".../large/a.png" becomes ".../small/a.png". A URL without that segment is returned
     * unchanged.
     */
    public String getLogoUrl(Context context) {
        if (!DeviceScreenHelper.isHdpiOrLower(context)) {
            return getLogo();
        }
        return getLogo().replace("/large/", "/small/");
    }

    /**
     * Queries the attachment table directly instead of the foreign collection. It keeps only the
     * exact MIME type application/pdf, sorted by ascending id. A database error yields an empty
     * list, so callers can iterate without checks.
     */
    public List<PostAttachment> getPdfAttachments() {
        try {
            QueryBuilder<PostAttachment, Long> qb = PostAttachment.getDao().queryBuilder();
            qb.orderBy("_id", true);
            qb.where().eq("post_id", getId())
                    .and()
                    .eq("mimeType", "application/pdf");
            return qb.query();
        } catch (SQLException e) {
            return new ArrayList<PostAttachment>();
        }
    }

    public List<PostAttachment> getImageAttachments() {
        try {
            QueryBuilder<PostAttachment, Long> qb = PostAttachment.getDao().queryBuilder();
            // LIKE "image/%" matches every image subtype, such as image/png or image/jpeg. There
            // is no orderBy, so the order is whatever the database returns. An error gives an
            // empty list.
            qb.where().eq("post_id", getId())
                    .and()
                    .like("mimeType", "image/%");
            return qb.query();
        } catch (SQLException e) {
            return new ArrayList<PostAttachment>();
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPostType() {
        return postType;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleTranslated() {
        return titleTranslated;
    }

    public void setTitleTranslated(String title) {
        this.titleTranslated = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBodyTranslated() {
        return bodyTranslated;
    }

    public void setBodyTranslated(String body) {
        this.bodyTranslated = body;
    }

    public Long getNewBoxId() {
        return newBoxId;
    }

    public void setNewBoxId(Long newBoxId) {
        this.newBoxId = newBoxId;
    }

    public String getNewBoxName() {
        return newBoxName;
    }

    public void setNewBoxName(String newBoxName) {
        this.newBoxName = newBoxName;
    }

    public Boolean getNewBoxHasPassword() {
        return newBoxHasPassword;
    }

    public void setNewBoxHasPassword(Boolean newBoxHasPassword) {
        this.newBoxHasPassword = newBoxHasPassword;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public Boolean getUnread() {
        return unread;
    }

    public void setUnread(Boolean unread) {
        this.unread = unread;
    }

    public Boolean getPinned() {
        return pinned;
    }

    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

    public Boolean getAllDayEvent() {
        return allDayEvent;
    }

    public void setAllDayEvent(Boolean allDayEvent) {
        this.allDayEvent = allDayEvent;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Date getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(Date publishedAt) {
        this.publishedAt = publishedAt;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public ForeignCollection<PostBox> getPostBoxes() {
        return postBoxes;
    }

    public void setPostBoxes(ForeignCollection<PostBox> postBoxes) {
        this.postBoxes = postBoxes;
    }

    public ForeignCollection<PostForm> getPostForms() {
        return postForms;
    }

    public void setPostForms(ForeignCollection<PostForm> postForms) {
        this.postForms = postForms;
    }

    public ForeignCollection<PostAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(ForeignCollection<PostAttachment> attachments) {
        this.attachments = attachments;
    }

    public String getTitleForDisplay(Context context) {
        // If the active user doesn't have a translation language set, then return the
        // original title, otherwise return the automatically translated title.
        UserInfo userInfo = UserManager.getUserInfo(context);
        // Without stored user info the original text is used, the same as when no translation
        // language is set.
        if (userInfo == null) {
            return getTitle() == null ? "" : getTitle();
        } else if (TextUtils.isEmpty(userInfo.getTranslationLanguageCode())) {
            return getTitle() == null ? "" : getTitle();
        } else {
            // When a translation language is set, a null translated title gives "" and does not
            // fall back to the original title.
            return getTitleTranslated() == null ? "" : getTitleTranslated();
        }
    }

    /**
     * Strips HTML markup and decodes entities, e.g. "A &amp; <b>B</b>" becomes "A & B".
     */
    public String getTitlePlainText(Context context) {
        return Html.fromHtml(getTitleForDisplay(context)).toString();
    }

    public String getBodyForDisplay(Context context) {
        // If the active user doesn't have a translation language set, then return the
        // original body, otherwise return the automatically translated body.
        UserInfo userInfo = UserManager.getUserInfo(context);
        // Same selection rule as getTitleForDisplay. A null user or an empty language code keeps
        // the original body, and null fields become "".
        if (userInfo == null) {
            return getBody() == null ? "" : getBody();
        } else if (TextUtils.isEmpty(userInfo.getTranslationLanguageCode())) {
            return getBody() == null ? "" : getBody();
        } else {
            return getBodyTranslated() == null ? "" : getBodyTranslated();
        }
    }

    public String getBodyPlainText(Context context) {
        // Strips markup and decodes entities from whichever body getBodyForDisplay chose, in the
        // same way as getTitlePlainText.
        return Html.fromHtml(getBodyForDisplay(context)).toString();
    }

    public LatLng getLatLng() {
        // Returns null if either coordinate is missing or exactly zero, so callers must handle a
        // post with no map position.
        if ((getLatitude() == null) || (getLongitude() == null) || (getLatitude() == 0) || (getLongitude() == 0)) {
            return null;
        }
        return new LatLng(getLatitude(), getLongitude());
    }

    // Returns true if the given date is the event's start date, its end date,
    // or lies between the two.
    public boolean isEventOnDate(LocalDate otherDateInPhoneTimezone) {

        // Requires a start date. Unlike the end date, it is not null-checked before conversion.
        LocalDate eventStartLocalDateInPhoneTimezone = getStartDateLocalDateTime().toLocalDate();

        // If this event starts on the same day as the other date, then we've got a match!
        if (eventStartLocalDateInPhoneTimezone.equals(otherDateInPhoneTimezone)) {
            return true;
        }

        // See if we've got an end date, if we don't we can't be on the same day as other date.
        LocalDateTime eventEndLocalDateTimeInPhoneTimezone = getEndDateLocalDateTime();

        // With no end date, the event occupies only its start day, which was already checked
        // above.
        if (eventEndLocalDateTimeInPhoneTimezone == null) {
            return false;
        }

        LocalDate eventEndLocalDateInPhoneTimezone = eventEndLocalDateTimeInPhoneTimezone.toLocalDate();

        // See if the end date is on the same day as other date
        if (eventEndLocalDateInPhoneTimezone.equals(otherDateInPhoneTimezone)) {
            return true;
        }

        // The comparison is strict, because the start and end days themselves are matched by the
        // equality checks above. For an event on days 3 to 6, day 5 matches and day 7 does not.
        if (otherDateInPhoneTimezone.isAfter(eventStartLocalDateInPhoneTimezone)
                && otherDateInPhoneTimezone.isBefore(eventEndLocalDateInPhoneTimezone)) {
            return true;
        }

        return false;
    }

    // Returns the number of days between this event and the specified date.
    // 0 if the event is on this day.
    public long getNumberOfDaysBetween(LocalDate date) {
        // Any day the event covers, from start through end, counts as zero distance.
        if (isEventOnDate(date)) {
           return 0;
        }

        LocalDate eventStartLocalDateInPhoneTimezone = getStartDateLocalDateTime().toLocalDate();
        LocalDateTime eventEndLocalDateTimeInPhoneTimezone = getEndDateLocalDateTime();

        // The distance to the start day is taken as an absolute value, because the given date may
        // fall before or after the event.
        long result = Math.abs(ChronoUnit.DAYS.between(eventStartLocalDateInPhoneTimezone, date));

        if (eventEndLocalDateTimeInPhoneTimezone == null) {
            // An event without an end date is measured only from its start.
            return result;
        }

        LocalDate eventEndLocalDateInPhoneTimezone = eventEndLocalDateTimeInPhoneTimezone.toLocalDate();

        // Keeps the nearer of the two ends. For an event on days 3 to 6, day 10 gives min(7, 4) =
        // 4, and day 1 gives min(2, 5) = 2.
        result = Math.min(result, Math.abs(ChronoUnit.DAYS.between(eventEndLocalDateInPhoneTimezone, date)));

        // Make sure it's positive and return
        return Math.abs(result);
    }

    public String getStartDateDateString() {
        // Day and full month name only, with no year, in the default locale.
        return getShortFormatDateString(getStartDateLocalDateTime());
    }

    public String getEndDateDateString() {
        return getShortFormatDateString(getEndDateLocalDateTime());
    }

    // Returns a string of the form
    // 'EEE d MMMM yyyy, h:mmaa' if no end date is present
    // EEE d MMMM yyyy, h:mmaa - h:mmaa if an end date is present with the same day
    // EEE d MMMM yyyy, h:mmaa - EEE d MMMM yyyy, h:mmaa if an end date is present on two different days.
    // The forms change if this is an all day event:
    // EEE d MMMM yyyy, All day if no end date or the end date is on the same day
    // EEE d MMMM yyyy - EEE d MMMM yyyy if the end date is on a different day
    public String getStartDateEndDateFormattedString() {
        LocalDateTime myStartDateLocalDateTime = getStartDateLocalDateTime();
        // Null when there is no end date; each branch below checks it before use.
        LocalDateTime myEndDateLocalDateTime = getEndDateLocalDateTime();

        String result = "";

        // The Boolean is unboxed, so allDayEvent must be non-null on every post that reaches this
        // method.
        if (getAllDayEvent()) {
            result += getLongFormatDateString(myStartDateLocalDateTime);
            if (myEndDateLocalDateTime == null) {
                result += ", All day";
            } else {
                // Only calendar days are compared, because both sides are truncated to midnight.
                // Two times on the same day therefore count as the same day.
                if (myStartDateLocalDateTime.toLocalDate().atStartOfDay()
                        .equals(myEndDateLocalDateTime.toLocalDate().atStartOfDay())) {
                    result += ", All day";
                } else {
                    result += " - " + getLongFormatDateString(myEndDateLocalDateTime);
                }
            }
        } else {
            // Not an all day event
            result += getLongFormatDateTimeString(myStartDateLocalDateTime);
            if (myEndDateLocalDateTime != null) {
                if (myStartDateLocalDateTime.toLocalDate().atStartOfDay()
                        .equals(myEndDateLocalDateTime.toLocalDate().atStartOfDay())) {
                    // On the same day, only the end time is appended, so the date is not repeated.
                    result += " - " + getLongFormatTimeString(myEndDateLocalDateTime);
                } else {
                    result += " - " + getLongFormatDateTimeString(myEndDateLocalDateTime);
                }
            }
        }
        return result;
    }

    private static String getLongFormatDateTimeString(LocalDateTime date) {
        // A new formatter is built on each call. It uses the default locale and time zone after
        // DateHelper converts the value back to a Date.
        return new SimpleDateFormat("EEE d MMMM yyyy, h:mmaa").format(DateHelper.asDate(date));
    }

    private static String getShortFormatDateString(LocalDateTime date) {
        return new SimpleDateFormat("d MMMM").format(DateHelper.asDate(date));
    }

    private static String getLongFormatDateString(LocalDateTime date) {
        return new SimpleDateFormat("EEE d MMMM yyyy").format(DateHelper.asDate(date));
    }

    private static String getLongFormatTimeString(LocalDateTime date) {
        return new SimpleDateFormat("h:mmaa").format(DateHelper.asDate(date));
    }

    public LocalDateTime getStartDateLocalDateTime() {
        return DateHelper.asLocalDateTime(getStartDate());
    }

    public LocalDateTime getEndDateLocalDateTime() {
        // Returns null instead of converting, so callers can tell that the event has no end date.
        if (getEndDate() == null) {
            return null;
        }
        return DateHelper.asLocalDateTime(getEndDate());
    }

    public LocalDateTime getPublishedAtLocalDateTime() {
        return DateHelper.asLocalDateTime(getPublishedAt());
    }

    // Returns string dependent on time elapsed since post published
    // "6:25pm" if published today
    // "24/07/13, 6:25pm" if published before this year
    // "Thu, 6:30pm" if published during the last week
    // "19 Mar, 6:15pm" if published before this week but this year.
    public String getPublishedAtRelativeFormatString() {
        // Get today's date.
        LocalDate dateNow = LocalDate.now();
        LocalDateTime myPublishedAtLocalDateTime = getPublishedAtLocalDateTime();
        LocalDate firstDateOfThisYear = LocalDate.of(dateNow.getYear(), 1, 1);
        // isAfter is strict, so a post published exactly seven days ago falls through to the "d
        // MMM" form.
        LocalDate oneWeekAgo = dateNow.minusWeeks(1);
        SimpleDateFormat dateFormat;
        // The order of checks matters. Today wins first, then any earlier year. A post from a few
        // days ago that falls in the previous calendar year therefore gets the "d/MM/yy" form, not
        // the weekday form.
        if (myPublishedAtLocalDateTime.toLocalDate().isEqual(dateNow)) {
            dateFormat = new SimpleDateFormat("h:mmaa");
        } else if (myPublishedAtLocalDateTime.toLocalDate().isBefore(firstDateOfThisYear)) {
            dateFormat = new SimpleDateFormat("d/MM/yy, h:mmaa");
        } else if (myPublishedAtLocalDateTime.toLocalDate().isAfter(oneWeekAgo)) {
            dateFormat = new SimpleDateFormat("EEE, h:mmaa");
        } else {
            dateFormat = new SimpleDateFormat("d MMM, h:mmaa");
        }
        // Formats the stored Date directly in the default time zone, not the converted
        // LocalDateTime used for the comparisons.
        return dateFormat.format(getPublishedAt());
    }

    public String getPublishedToBoxesString() {
        // -1 means no limit on the number of box names.
        return getPublishedToBoxesString(-1);
    }

    /**
     * Returns the names of the boxes in ascending order, joined by ", ". With three boxes and
     * maxBoxes 2 the result is "A, B". A value of 0, or any negative other than -1, gives "". A
     * query failure also gives "".
     */
    public String getPublishedToBoxesString(int maxBoxes) {
        StringBuilder builder = new StringBuilder();

        // Query the boxes this post is published to, in order
        List<PostBox> postBoxes;
        try {
            QueryBuilder<PostBox, Long> qb = PostBox.getDao().queryBuilder();
            qb.orderBy("order", true);
            // Passing the Post object works because ORMLite matches a foreign column by the
            // object's id.
            qb.where().eq("post_id", this);
            postBoxes = qb.query();
        } catch (SQLException e) {
            return "";
        }

        int boxCount = 0;

        for (PostBox postBox : postBoxes) {
            // Once the limit is reached, the loop keeps running but appends nothing more.
            if ((maxBoxes == -1) || (boxCount < maxBoxes)) {
                try {
                    // The box reference holds only its id until it is refreshed, which loads the
                    // name. If a refresh fails, that box is skipped and does not count toward the
                    // limit.
                    Box.getDao().refresh(postBox.getBox());
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(postBox.getBox().getName());
                    boxCount++;
                } catch (SQLException e) {}
            }
        }

        return builder.toString();
    }

    // Posts without a sort order come first
    @Override
    public int compareTo(Post other) {
        // Two posts without a sort order are treated as equal.
        if ((getSortOrder() == null) && (other.getSortOrder() == null)) {
            return 0;
        }
        if ((getSortOrder() == null) && (other.getSortOrder() != null)) {
            return -1;
        }
        if ((getSortOrder() != null) && (other.getSortOrder() == null)) {
            return 1;
        }
        // Ascending by sort order, so 2 against 5 gives -3 and the post with 2 sorts first.
        return getSortOrder() - other.getSortOrder();
    }

    public String getWebViewUrl() {
        try {
            // Loads the foreign account row before its id is used. If the refresh fails, the
            // method returns "" instead of a URL.
            Account.getDao().refresh(getAccount());
        } catch (SQLException e) {
            return "";
        }
        // The URL path segment follows the same newsfeed-or-calendar split as isPostTypeCalendar.
        if (isPostTypeCalendar()) {
            return "https://" + ConnectionManager.WEB_VIEW_DOMAIN_NAME + "/business/" + getAccount().getId() + "/calendar/" + getId();
        } else {
            return "https://" + ConnectionManager.WEB_VIEW_DOMAIN_NAME + "/business/" + getAccount().getId() + "/newsfeed/" +  getId();
        }
    }
}
