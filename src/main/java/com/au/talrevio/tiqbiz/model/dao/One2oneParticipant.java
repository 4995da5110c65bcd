/*
 * Maps one participant of a one-to-one conversation to a one2one_participant row through ORMLite.
 * The row holds the server's user id, the names, an avatar URL and a required link to its
 * conversation. Rows are reached through getDao, and clearAvatarImageCache drops the image cached
 * for the avatar URL held now.
 */
package com.au.talrevio.tiqbiz.model.dao;

import android.content.Context;

import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/********************************
 * DATABASE
 *******************************/

@DatabaseTable(tableName = "one2one_participant")
public class One2oneParticipant {

    /**
     * Generated locally: the same user has one row in each conversation they take part in.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private Long id;
    /**
     * The server's user id.
     */
    @DatabaseField
    private Long participantId;
    @DatabaseField
    private String firstName;
    @DatabaseField
    private String lastName;
    /**
     * A full URL, not an API endpoint.
     */
    @DatabaseField
    private String avatar;
    /**
     * Required, so each row must be built with its conversation; when read back it holds only the
     * conversation's id until refreshed.
     */
    @DatabaseField(foreign = true, canBeNull = false)
    One2oneConversation conversation;


    /**
     * ORMLite needs this no-argument constructor.
     */
    One2oneParticipant() {
    }

    /**
     * The local id stays null until ORMLite generates it on insert.
     */
    public One2oneParticipant(long participantId, One2oneConversation conversation) {
        this.participantId = participantId;
        this.conversation = conversation;
    }

    /********************************
     * GETTERS AND SETTERS
     *******************************/
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }


    /********************************
     * HELPERS
     *******************************/

    public static Dao<One2oneParticipant, Long> getDao() throws SQLException {
        return DatabaseHelper.getInstance().getOne2oneParticipantDao();
    }

    /**
     * Clears only the entry for the avatar held now, so call it before setAvatar stores a new URL,
     * or the old image stays cached.
     */
    public void clearAvatarImageCache(Context context) {
        ImageManager.getInstance().clearImageCacheForUrl(context, getAvatar());
    }

}
