/*
 * Link row joining a post to one form, with an id generated by the database. Post.isPostTypeForm
 * counts these rows through its postForms collection, so a post with at least one of them is
 * treated as a form post.
 */
package com.au.talrevio.tiqbiz.model.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "post_form")
public class PostForm {

    @DatabaseField(columnName = "_id", generatedId = true)
    private Long id;

    /**
     * Required, together with form; both must be non-null before the row is created.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    Post post;

    @DatabaseField(canBeNull = false, foreign = true)
    Form form;

    // Constructor for ORMLite use
    PostForm() {}

    /**
     * Both arguments end up in non-null columns, so neither may be null when the row is saved.
     */
    public PostForm(Post post, Form form) {
        this.post = post;
        this.form = form;
    }

    public static Dao<PostForm, Long> getDao() throws SQLException {
        return DatabaseHelper.getInstance().getPostFormDao();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }
}
