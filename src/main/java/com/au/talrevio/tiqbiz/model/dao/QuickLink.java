package com.au.talrevio.tiqbiz.model.dao;

import android.content.Context;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.model.dao.json.UserInfo;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * A button in an account's quick links bar. Rows use the server's id as primary key, since id =
 * true is not generated. The server's "type" string picks what a tap does (see QuickLinkType) and
 * "link" is its target: a URL, or a group id, page name or handle for the social types.
 */
@DatabaseTable(tableName = "quick_link")
public class QuickLink {

    /**
     * The type strings the API sends in "type". Any other string, including "link", is a plain
     * link: a .pdf or .ics URL is downloaded and anything else opens in the web view.
     */
    public enum QuickLinkType {
        ATTACHMENT("attachment"),
        FORM("form"),
        CALENDAR("calendar"),
        FACEBOOK_GROUP("facebook_group"),
        FACEBOOK_PROFILE("facebook_profile"),
        FACEBOOK_PAGE("facebook_page"),
        INSTAGRAM_PROFILE("instagram_profile"),
        TWITTER("twitter"),
        AUDIO_STREAM("audio_stream"),
        LINK("link");

        private final String type;

        QuickLinkType(String type) {
            this.type = type;
        }
    }

    @DatabaseField(id = true, columnName = "_id")
    private Long id;

    /**
     * Refreshed whenever the quick link is read, so the account's name is at hand.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    Account account;

    @DatabaseField
    private String name;

    @DatabaseField
    private String nameTranslated;

    /**
     * The server's "icon": the name of one of the API's quick link icons, e.g. "facebook".
     */
    @DatabaseField
    private String iconUrl;

    @DatabaseField
    private String type;

    @DatabaseField
    private String link;

    @DatabaseField
    private Integer sortOrder;

    @DatabaseField
    private Boolean deleted;

    @DatabaseField
    private Integer attachmentId;

    @DatabaseField
    private String attachmentName;

    @DatabaseField
    private String attachmentMimeType;

    // Constructor for ORMLite use
    QuickLink() {}

    public QuickLink(long id) {
        this.id = id;
    }

    public static Dao<QuickLink, Long> getDao() throws SQLException {
        return DatabaseHelper.getInstance().getQuickLinkDao();
    }

    public Long getId() {
        return id;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameTranslated(String nameTranslated) {
        this.nameTranslated = nameTranslated;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setAttachmentId(Integer attachmentId) {
        this.attachmentId = attachmentId;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public void setAttachmentMimeType(String attachmentMimeType) {
        this.attachmentMimeType = attachmentMimeType;
    }

    public QuickLinkType getQuickLinkType() {
        for (QuickLinkType quickLinkType : QuickLinkType.values()) {
            if (TextUtils.equals(quickLinkType.type, type)) {
                return quickLinkType;
            }
        }
        return QuickLinkType.LINK;
    }

    /**
     * Same rules as Post.getTitleForDisplay: the translated name once the user has a translation
     * language, never null.
     */
    public String getNameForDisplay(Context context) {
        UserInfo userInfo = UserManager.getUserInfo(context);
        if (userInfo == null || TextUtils.isEmpty(userInfo.getTranslationLanguageCode())) {
            return getName() == null ? "" : getName();
        }
        return nameTranslated == null ? "" : nameTranslated;
    }

    /**
     * Example: icon "facebook" gives "quicklinks/icons/facebook/large/icon.png", or ".../small/..."
     * on hdpi-or-lower screens.
     */
    public String getIconUrlEndPoint(Context context) {
        String size = DeviceScreenHelper.isHdpiOrLower(context) ? "small" : "large";
        return "quicklinks/icons/" + iconUrl + "/" + size + "/icon.png";
    }

    public void clearQuickLinkIconImageCache(Context context) {
        ImageManager.getInstance().clearImageCacheForEndPoint(context, getIconUrlEndPoint(context));
    }

    /**
     * A null MIME type counts as not an image.
     */
    public boolean isImageAttachment() {
        return attachmentMimeType != null && attachmentMimeType.startsWith("image/");
    }

    /**
     * The attachment lives with the account's other attachments, e.g. "businesses/4/attachments/901".
     */
    public String getAttachmentEndPoint() {
        return "businesses/" + account.getId() + "/attachments/" + attachmentId;
    }

    public String getLargeImageEndPoint() {
        return getAttachmentEndPoint() + "/large";
    }

    /**
     * Compares everything the bar shows or a tap uses, so the bar is rebuilt only when a link
     * changed.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QuickLink)) {
            return false;
        }

        QuickLink other = (QuickLink) o;

        return isEqual(other.id, id)
                && TextUtils.equals(other.name, name)
                && TextUtils.equals(other.nameTranslated, nameTranslated)
                && TextUtils.equals(other.iconUrl, iconUrl)
                && TextUtils.equals(other.type, type)
                && TextUtils.equals(other.link, link)
                && isEqual(other.sortOrder, sortOrder)
                && isEqual(other.attachmentId, attachmentId)
                && TextUtils.equals(other.attachmentName, attachmentName)
                && TextUtils.equals(other.attachmentMimeType, attachmentMimeType);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    private static boolean isEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
