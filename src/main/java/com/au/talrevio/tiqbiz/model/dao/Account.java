/*
 * Maps one row of the account table through ORMLite and adds helpers that build logo endpoint
 * paths, turn the stored colour and calendar strings into usable values, and query the newest
 * post. The three foreign collections are lazy, so their rows load from their own tables only when
 * a collection is iterated. getDao and getLatestPost reach the database through the DatabaseHelper
 * singleton, so DatabaseHelper.configure must have run first or they throw a RuntimeException.
 * clearAccountLogoImageCache reuses the two endpoint builders, so the cache keys it clears match
 * the paths used for loading.
 */
package com.au.talrevio.tiqbiz.model.dao;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "account")
public class Account {

    /**
     * Result of getAccountCalendarType; only GOOGLE and NONE come from matching stored strings,
     * and TIQBIZ covers everything else.
     */
    public enum AccountCalendarType {
        TIQBIZ,
        GOOGLE,
        NONE
    }

    /**
     * With id = true the key is not generated by the database, so the caller must set it before
     * the row is created.
     */
    @DatabaseField(id = true, columnName = "_id")
    private Long id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String desc;

    @DatabaseField
    private String address;

    @DatabaseField
    private String city;

    @DatabaseField
    private String state;

    @DatabaseField
    private String postCode;

    /**
     * Read by getColourObj through Color.parseColor, so it should hold a form that method accepts,
     * such as "#1A2B3C".
     */
    @DatabaseField
    private String colour;

    /**
     * Kept as a raw string and interpreted by getAccountCalendarType rather than stored as the
     * enum.
     */
    @DatabaseField
    private String calendarType;

    @DatabaseField
    private Integer badgeCount;

    @DatabaseField
    private Integer sortOrder;

    @DatabaseField
    private Boolean active;

    @DatabaseField
    private Boolean deleted;

    /**
     * Not fetched with the account; ORMLite queries the post table, ordered by publishedAt, each
     * time the collection is iterated.
     */
    @ForeignCollectionField(
            eager = false,
            orderColumnName = "publishedAt"
    )
    ForeignCollection<Post> posts;

    @ForeignCollectionField(
            eager = false,
            orderColumnName = "sortOrder"
    )
    ForeignCollection<QuickLink> quickLinks;

    @ForeignCollectionField(
            eager = false
    )
    ForeignCollection<AccountBox> accountBoxes;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public String getCalendarType() {
        return calendarType;
    }

    public void setCalendarType(String calendarType) {
        this.calendarType = calendarType;
    }

    public Integer getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(Integer badgeCount) {
        this.badgeCount = badgeCount;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public ForeignCollection<Post> getPosts() {
        return posts;
    }

    public void setPosts(ForeignCollection<Post> posts) {
        this.posts = posts;
    }

    public ForeignCollection<QuickLink> getQuickLinks() {
        return quickLinks;
    }

    public void setQuickLinks(ForeignCollection<QuickLink> quickLinks) {
        this.quickLinks = quickLinks;
    }

    public ForeignCollection<AccountBox> getAccountBoxes() {
        return accountBoxes;
    }

    public void setAccountBoxes(ForeignCollection<AccountBox> accountBoxes) {
        this.accountBoxes = accountBoxes;
    }

    /**
     * ORMLite needs a no-argument constructor to build accounts read from the table.
     */
    Account() {

    }

    public Account(Long id) {

        this.id = id;
    }

    /**
     * Throws a RuntimeException rather than SQLException when DatabaseHelper.configure has not
     * been called.
     */
    public static Dao<Account, Long> getDao() throws SQLException {

        return DatabaseHelper.getInstance().getAccountDao();
    }

    /**
     * For id 42 this yields "businesses/42/logo/large/logo.png".
     */
    public String getLargeBoxLogoEndPoint(){

        return "businesses/" + getId() + "/logo/large/logo.png";
    }

    /**
     * Picks the small image on hdpi or lower screens; elsewhere it returns the same path as
     * getLargeBoxLogoEndPoint, e.g. "businesses/42/logo/large/logo.png" for id 42.
     */
    public String getSmallBoxLogoEndPoint(Context context){

        String size = "large";

        if(DeviceScreenHelper.isHdpiOrLower(context)){

            size = "small";
        }

        return "businesses/" + getId() + "/logo/" + size + "/logo.png";
    }

    public int getColourObj(Context context) {

        try {

            // Any exception from parsing, including one from a missing or malformed colour, falls
            // back to the dark grey text colour; "#FF0000" parses to opaque red.
            return Color.parseColor(getColour());
        }
        catch (Exception e) {

            return context.getResources().getColor(R.color.text_dark_grey);
        }
    }

    public AccountCalendarType getAccountCalendarType() {

        // TextUtils.equals accepts null and compares case-sensitively, so a null calendar type or
        // "Google" falls through to TIQBIZ.
        if (TextUtils.equals(getCalendarType(), "google")) {

            return AccountCalendarType.GOOGLE;
        }
        else if (TextUtils.equals(getCalendarType(), "none")) {

            return AccountCalendarType.NONE;
        }

        return AccountCalendarType.TIQBIZ;
    }

    public Post getLatestPost() {

        try {

            // Selects this account's non-deleted posts in ascending sortOrder, so the first row is
            // the one with the lowest sortOrder; queryForFirst returns null when none match.
            PreparedQuery<Post> postQuery = Post.getDao().queryBuilder().orderBy("sortOrder", true).where().eq("deleted", false).and().eq("account_id", getId()).prepare();
            return Post.getDao().queryForFirst(postQuery);
        }
        catch (SQLException e) {

            // A query failure also yields null, so callers see the same result as for an account
            // with no posts.
            return null;
        }
    }

    /**
     * On screens above hdpi both endpoints are the same path, so the same cache entry is cleared
     * twice.
     */
    public void clearAccountLogoImageCache(Context context) {

        ImageManager.getInstance().clearImageCacheForEndPoint(context, getLargeBoxLogoEndPoint());
        ImageManager.getInstance().clearImageCacheForEndPoint(context, getSmallBoxLogoEndPoint(context));
    }
}
