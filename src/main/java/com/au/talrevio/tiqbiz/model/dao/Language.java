package com.au.talrevio.tiqbiz.model.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * A language posts can be translated into, keyed on the server by its code (e.g. "fr"). The id is
 * generated, so a language added in any place of the server's list gets a key of its own.
 */
@DatabaseTable(tableName = "language")
public class Language {

    @DatabaseField(generatedId = true, columnName = "_id")
    private Long id;

    @DatabaseField
    private String languageCode;

    @DatabaseField
    private String name;

    @DatabaseField
    private Boolean deleted;

    public String getLanguageCode() {
        return languageCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * No-arg constructor that ORMLite uses to build rows read from the table.
     */
    Language() {

    }

    public Language(long id, String languageCode) {

        this.id = id;
        this.languageCode = languageCode;
    }

    public static Dao<Language, Long> getDao() throws SQLException {

        return DatabaseHelper.getInstance().getLanguageDao();
    }
}
