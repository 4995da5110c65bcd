/*
 * Maps one row of the box table through ORMLite, keyed by a caller-supplied id. It links to
 * conversations, post links and account links through lazy foreign collections that query their
 * tables only when iterated. Its DAO comes from the DatabaseHelper singleton, which must be
 * configured first.
 */
package com.au.talrevio.tiqbiz.model.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "box")
public class Box {

    /**
     * Not generated by the database; set it through the constructor or setId before the row is
     * created.
     */
    @DatabaseField(id = true, columnName = "_id")
    private Long id;

    @DatabaseField
    private String name;

    /**
     * Columns that TiqbizContentProviderContract.Box declares; the app stores only a box's id and
     * name, so they stay empty.
     */
    @DatabaseField
    private String boxDescription;

    @DatabaseField
    private Long companyId;

    @DatabaseField
    private Integer badgeCount;

    @DatabaseField
    private Integer serverSortOrder;

    /**
     * Filled in by ORMLite only for boxes read through the DAO; a Box built with a constructor
     * leaves these collections null.
     */
    @ForeignCollectionField(
            eager = false
    )
    ForeignCollection<One2oneConversation> conversations;

    @ForeignCollectionField(
            eager = false
    )
    ForeignCollection<PostBox> postBoxes;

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

    public ForeignCollection<One2oneConversation> getConversations() {
        return conversations;
    }

    public void setConversations(ForeignCollection<One2oneConversation> conversations) {
        this.conversations = conversations;
    }

    public ForeignCollection<PostBox> getPostBoxes() {
        return postBoxes;
    }

    public void setPostBoxes(ForeignCollection<PostBox> postBoxes) {
        this.postBoxes = postBoxes;
    }

    public ForeignCollection<AccountBox> getAccountBoxes() {
        return accountBoxes;
    }

    public void setAccountBoxes(ForeignCollection<AccountBox> accountBoxes) {
        this.accountBoxes = accountBoxes;
    }

    /**
     * Needed by ORMLite to instantiate boxes read from the table.
     */
    Box() {

    }

    /**
     * Takes a primitive, so unlike setId it cannot receive null; the value is boxed into the Long
     * field.
     */
    public Box(long id) {

        this.id = id;
    }

    public static Dao<Box, Long> getDao() throws SQLException {

        return DatabaseHelper.getInstance().getBoxDao();
    }
}
