/*
 * Maps one row of post_attachment through ORMLite, with each row tied to one Post by a required
 * foreign key. Besides the column accessors, it builds relative API paths for the file and for its
 * medium and large image renditions, and these paths need the owning account's id. The private
 * getAccount walks from attachment to post to account, refreshing each foreign reference from the
 * database, because ORMLite fills such references with only their ids. The path methods return ""
 * whenever a link is missing or a query fails.
 */
package com.au.talrevio.tiqbiz.model.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "post_attachment")
public class PostAttachment {

    /**
     * Supplied by the caller rather than generated, matching Post's keying.
     */
    @DatabaseField(columnName = "_id", id = true)
    private Long id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String mimeType;

    /**
     * Kept as text, not as a number, so no arithmetic is done on it here.
     */
    @DatabaseField
    private String fileSize;

    @DatabaseField
    private Integer imageSizeWidth;

    @DatabaseField
    private Integer imageSizeHeight;

    /**
     * Required; every attachment belongs to one post, and Post's attachment queries filter on this
     * post_id column.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    Post post;

    // Constructor for ORMLite use
    PostAttachment() {}

    public PostAttachment(Long id) {
        this.id = id;
    }

    public static Dao<PostAttachment, Long> getDao() throws SQLException {
        return DatabaseHelper.getInstance().getPostAttachmentDao();
    }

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

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public Integer getImageSizeWidth() {
        return imageSizeWidth;
    }

    public void setImageSizeWidth(Integer imageSizeWidth) {
        this.imageSizeWidth = imageSizeWidth;
    }

    public Integer getImageSizeHeight() {
        return imageSizeHeight;
    }

    public void setImageSizeHeight(Integer imageSizeHeight) {
        this.imageSizeHeight = imageSizeHeight;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    /**
     * With account 7 and attachment 42, this gives "businesses/7/attachments/42".
     */
    public String getAttachmentEndPoint() {
        Account account = getAccount();
        if (account == null) {
            return "";
        }
        return "businesses/" + account.getId() + "/attachments/" + getId();
    }

    public String getMediumImageEndPoint() {
        Account account = getAccount();
        if (account == null) {
            return "";
        }
        // Same path as getAttachmentEndPoint with "/medium" appended.
        return "businesses/" + account.getId() + "/attachments/" + getId() + "/medium";
    }

    public String getLargeImageEndPoint() {
        Account account = getAccount();
        if (account == null) {
            return "";
        }
        return "businesses/" + account.getId() + "/attachments/" + getId() + "/large";
    }

    public boolean isImageAttachment() {
        if (getMimeType() == null) {
            return false;
        }
        // A prefix check, so any image subtype counts, matching the LIKE filter in
        // Post.getImageAttachments.
        return getMimeType().startsWith("image/");
    }

    public boolean isPortrait() {
        // Non-images and images with unknown dimensions both report false.
        if (!isImageAttachment()) {
            return false;
        }
        // If we're unsure, return false
        if ((getImageSizeWidth() == null) || (getImageSizeHeight() == null)) {
            return false;
        }
        // Square images count as portrait
        return getImageSizeWidth() <= getImageSizeHeight();
    }

    // Convenience methods
    private Account getAccount() {
        try {
            Post post = getPost();
            if (post == null) {
                return null;
            }
            // Refreshing the post loads its account reference. Without this step,
            // post.getAccount() could be null or hold only an id.
            Post.getDao().refresh(post);
            Account account = post.getAccount();
            if (account == null) {
                return null;
            }
            // A second refresh loads the account row itself, though only its id is read by the
            // callers above.
            Account.getDao().refresh(account);
            return account;
        } catch (SQLException e) {
            return null;
        }
    }
}
