/*
 * Link row joining a post to one box it is published to, with a position held in the order column.
 * The id is generated by the database. Post.getPublishedToBoxesString queries these rows by
 * post_id in ascending order, and Post's postBoxes collection sorts on the same column.
 */
package com.au.talrevio.tiqbiz.model.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "post_box")
public class PostBox {

    /**
     * Generated by the database on insert, so new link rows are created without an id.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private Long id;

    /**
     * Both references are required columns and must be set before the row is created.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    Post post;

    @DatabaseField(canBeNull = false, foreign = true)
    Box box;

    /**
     * Post refers to this column by the literal name "order" in its orderBy and orderColumnName,
     * so renaming it breaks those queries.
     */
    @DatabaseField
    Integer order;

    // Constructor for ORMLite use
    PostBox() {}

    public PostBox(Post post, Box box, Integer order) {
        this.post = post;
        this.box = box;
        this.order = order;
    }

    public static Dao<PostBox, Long> getDao() throws SQLException {
        return DatabaseHelper.getInstance().getPostBoxDao();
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

    public Box getBox() {
        return box;
    }

    public void setBox(Box box) {
        this.box = box;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }
}
