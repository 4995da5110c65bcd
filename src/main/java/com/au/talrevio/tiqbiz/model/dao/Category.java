package com.au.talrevio.tiqbiz.model.dao;

import com.au.talrevio.tiqbiz.contentprovider.TiqbizContentProviderContract;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * The table and its columns are the ones TiqbizContentProviderContract.Category names, so the
 * content provider reads this table.
 */
@DatabaseTable(tableName = TiqbizContentProviderContract.Category.TABLE_NAME)
public class Category {

    @DatabaseField(id = true, columnName = TiqbizContentProviderContract.Category._ID)
    private Long id;

    @DatabaseField(columnName = TiqbizContentProviderContract.Category.NAME)
    private String name;

    /**
     * No-arg constructor that ORMLite uses to build rows read from the table.
     */
    Category() {

    }

    public static Dao<Category, Long> getDao() throws SQLException {

        return DatabaseHelper.getInstance().getCategoryDao();
    }
}
