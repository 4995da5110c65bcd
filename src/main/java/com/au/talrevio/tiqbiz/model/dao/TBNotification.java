/*
 * Maps one stored notification row through ORMLite and derives what the notification list shows
 * from it. getNotificationType turns the raw postType into TEXT or CALENDAR, and that choice picks
 * the web-view URL path. getTitleForDisplay picks the original or translated title from the
 * signed-in user's settings. compareTo orders notifications newest first, and getPublishedAtString
 * picks a shorter or longer date format depending on how far the publish time is from today.
 */
package com.au.talrevio.tiqbiz.model.dao;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.helpers.DateHelper;
import com.au.talrevio.tiqbiz.model.dao.json.UserInfo;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

@DatabaseTable(tableName = "tb_notification")
public class TBNotification implements Comparable<TBNotification> {

    /**
     * Primary key stored in column "_id". It is marked as the id but not as generated, so each row
     * needs its id set before it is saved, as the TBNotification(Long) constructor does.
     */
    @DatabaseField(columnName = "_id", id = true)
    private Long id;
    @DatabaseField private Long accountId;
    @DatabaseField private String accountName;
    @DatabaseField private Long postId;
    @DatabaseField private String title;
    @DatabaseField private String titleTranslated;
    @DatabaseField private String postType;
    @DatabaseField private String logo;
    @DatabaseField private String poster;
    /**
     * Boxed Booleans, so a row can hold null as well as true or false, and unboxing a null result
     * of getRead or getDeleted throws.
     */
    @DatabaseField private Boolean read;
    @DatabaseField private Boolean deleted;
    /**
     * ORMLite persists this as a formatted date string rather than a numeric timestamp. compareTo
     * and the display methods dereference it, so it must be set.
     */
    @DatabaseField(dataType= DataType.DATE_STRING) private Date publishedAt;

    public enum NotificationType {
        TEXT, CALENDAR
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public Long getPostId() {
        return postId;
    }

    public void setPostId(Long postId) {
        this.postId = postId;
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

    public void setTitleTranslated(String titleTranslated) {
        this.titleTranslated = titleTranslated;
    }

    public String getPostType() {
        return postType;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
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

    /** Package-visible for use by orm-lite. */
    TBNotification() {

    }

    public TBNotification(Long id) {
        this.id = id;
    }

    public static Dao<TBNotification, Long> getDao() throws SQLException {
        return DatabaseHelper.getInstance().getNotificationDao();
    }

    public void clearAccountLogoImageCache(Context ctx) {
        ImageManager.getInstance().clearImageCacheForUrl(ctx, getLogo());
    }

    /**
     * Only a postType of exactly "newsfeed" gives TEXT. Every other value gives CALENDAR,
     * including null, which TextUtils.equals accepts.
     */
    public NotificationType getNotificationType() {
        if (TextUtils.equals(getPostType(), "newsfeed")) {
            return NotificationType.TEXT;
        }
        return NotificationType.CALENDAR;
    }

    /**
     * Uses the original title when no user info is stored or the user has no translation language,
     * and the translated title otherwise. A null in whichever title is chosen becomes "", so this
     * never returns null.
     */
    public String getTitleForDisplay(Context ctx) {
        UserInfo userInfo = UserManager.getUserInfo(ctx);
        if (userInfo == null) {
            return getTitle() == null ? "" : getTitle();
        }
        if (TextUtils.isEmpty(userInfo.getTranslationLanguageCode())) {
            return getTitle() == null ? "" : getTitle();
        } else {
            return getTitleTranslated() == null ? "" : getTitleTranslated();
        }
    }

    /**
     * Strips HTML markup and decodes entities in the chosen title, e.g. "<b>Sale</b> &amp; more"
     * becomes "Sale & more".
     */
    public String getTitlePlainText(Context ctx) {
        return Html.fromHtml(getTitleForDisplay(ctx)).toString();
    }

    public String getNotificationWebViewUrl() {
        switch (getNotificationType()) {
            case TEXT:
                return "https://" + ConnectionManager.WEB_VIEW_DOMAIN_NAME + "/business/" +
                        getAccountId() + "/newsfeed/" + getPostId();
            case CALENDAR:
                return "https://" + ConnectionManager.WEB_VIEW_DOMAIN_NAME + "/business/" +
                        getAccountId() + "/calendar/" + getPostId();
            default:
                return "";
        }
    }

    /**
     * Newest first, because the argument's date is compared against this one. Equal dates fall
     * back to title ascending, a missing title first, then id ascending. Both publishedAt and id
     * must be non-null.
     */
    @Override
    public int compareTo(TBNotification o) {
        int timeOrder = o.getPublishedAt().compareTo(getPublishedAt());
        if (timeOrder != 0) {
            return timeOrder;
        }
        int titleOrder = getTitle() == null ? (o.getTitle() == null ? 0 : -1) : (o.getTitle() == null ? 1 : getTitle().compareTo(o.getTitle()));
        if (titleOrder != 0) {
            return titleOrder;
        }
        return getId().compareTo(o.getId());
    }

    public LocalDateTime getPublishedAtLocalDateTime() {
        return DateHelper.asLocalDateTime(getPublishedAt());
    }

    /**
     * The branches are tested in order. A post published today shows only the time, e.g. "3:05PM"
     * in an English locale. One from before 1 January of the current year shows day/month/year
     * plus time. One within the last seven days shows the weekday, and an older one from this year
     * shows day and month. Because the year test runs before the week test, a post three days old
     * but from last year gets the full date. Future times this year take the weekday form.
     */
    public String getPublishedAtString()
    {
        LocalDate now = LocalDate.now();
        LocalDateTime publishedAt = getPublishedAtLocalDateTime();
        LocalDate thisYear = LocalDate.of(now.getYear(), 1, 1);
        // isAfter is strict, so a post dated exactly seven days ago falls through to the
        // day-and-month form.
        LocalDate oneWeekAgo = now.minusWeeks(1);

        DateFormat formatter;

        if (publishedAt.toLocalDate().isEqual(now))
        {
            formatter = new SimpleDateFormat("h:mmaa");
        }
        else if (publishedAt.toLocalDate().isBefore(thisYear))
        {
            formatter = new SimpleDateFormat("d/MM/yy, h:mmaa");
        }
        else if (publishedAt.toLocalDate().isAfter(oneWeekAgo))
        {
            formatter = new SimpleDateFormat("EEE, h:mmaa");
        }
        else
        {
            formatter = new SimpleDateFormat("d MMM, h:mmaa");
        }
        return formatter.format(getPublishedAt());
    }
}
