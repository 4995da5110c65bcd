package com.au.talrevio.tiqbiz.model.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Locale;

/********************************
 * DATABASE
 *******************************/

@DatabaseTable(tableName = "one2one_attachment")
public class One2oneAttachment {

    /**
     * The file name extensions shown as images. The API sends no MIME type, so the name decides.
     */
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};

    /**
     * The id is supplied by the caller and never generated.
     */
    @DatabaseField(columnName = "_id", id = true)
    private Long id;
    @DatabaseField
    private String name;
    /**
     * Kept as text exactly as received, e.g. "120 KB".
     */
    @DatabaseField
    private String size;
    @DatabaseField(foreign = true, canBeNull = false)
    One2oneMessage message;


    /**
     * ORMLite needs this no-argument constructor.
     */
    One2oneAttachment() {
    }

    public One2oneAttachment(Long id) {
        this.id = id;
    }

    /********************************
     * GETTERS AND SETTERS
     *******************************/
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setMessage(One2oneMessage message) {
        this.message = message;
    }


    /********************************
     * HELPERS
     *******************************/

    public static Dao<One2oneAttachment, Long> getDao() throws SQLException {
        return DatabaseHelper.getInstance().getOne2oneAttachmentDao();
    }

    public boolean isImage() {
        if (name == null) {
            return false;
        }
        for (String extension : IMAGE_EXTENSIONS) {
            if (name.toLowerCase(Locale.US).endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPdf() {
        return name != null && name.toLowerCase(Locale.US).endsWith(".pdf");
    }

    /**
     * With conversation 300 and attachment 77 this gives "one2one/300/attachments/77". Returns ""
     * when the message cannot be loaded.
     */
    public String getAttachmentEndPoint() {
        try {
            // The foreign message holds only its id until refreshed; its conversation id comes
            // with the refresh.
            One2oneMessage.getDao().refresh(message);
            return "one2one/" + message.getConversation().getId() + "/attachments/" + id;
        } catch (SQLException e) {
            return "";
        }
    }
}
