/*
 * Maps one row of the form table through ORMLite: a caller-keyed id, a name, an optional link to a
 * PostForm and the user's submission time, with its DAO taken from the configured DatabaseHelper
 * singleton.
 */
package com.au.talrevio.tiqbiz.model.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

@DatabaseTable(tableName = "form")
public class Form {

    @DatabaseField(id = true, columnName = "_id")
    private Long id;

    @DatabaseField
    private String name;

    /**
     * Stored as just the PostForm's id; without foreignAutoRefresh, a form read from the table
     * gets a PostForm with only its id filled in.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    PostForm postForm;

    /**
     * DATE_STRING saves the date as formatted text rather than a numeric timestamp; a null date
     * stays null.
     */
    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date userSubmitted;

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

    public Date getUserSubmitted() {
        return userSubmitted;
    }

    public void setUserSubmitted(Date userSubmitted) {
        this.userSubmitted = userSubmitted;
    }

    public PostForm getPostForm() {
        return postForm;
    }

    public void setPostForm(PostForm postForm) {
        this.postForm = postForm;
    }

    /**
     * Needed by ORMLite to instantiate forms read from the table.
     */
    Form() {

    }

    public Form(Long id) {

        this.id = id;
    }

    public static Dao<Form, Long> getDao() throws SQLException {

        return DatabaseHelper.getInstance().getFormDao();
    }
}
