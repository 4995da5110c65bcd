/*
 * Maps one row of the country table through ORMLite and adds a placeholder flag that lives only in
 * memory. emptyCountry builds an unsaved country that carries just a name and that flag. getDao
 * reaches the table through the DatabaseHelper singleton, which must be configured first.
 */
package com.au.talrevio.tiqbiz.model.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "country")
public class Country {

    /**
     * A primitive key, so a country built by the no-argument constructor has id 0 until it is set.
     */
    @DatabaseField(id = true, columnName = "_id")
    private long id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String countryCode;

    @DatabaseField
    private Integer sortOrder;

    @DatabaseField
    private Boolean localContentOnly;

    @DatabaseField
    private Boolean deleted;

    /**
     * A column that TiqbizContentProviderContract.Country declares; the server sends no value for it.
     */
    @DatabaseField
    private Boolean canFilterSearch;

    private boolean isPlaceholder;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Boolean getLocalContentOnly() {
        return localContentOnly;
    }

    public void setLocalContentOnly(Boolean localContentOnly) {
        this.localContentOnly = localContentOnly;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isPlaceholder() {
        return isPlaceholder;
    }

    public void setPlaceholder(boolean isPlaceholder) {
        this.isPlaceholder = isPlaceholder;
    }

    Country() {

    }

    public Country(long id) {

        this.id = id;
    }

    /**
     * The result has id 0, null columns and isPlaceholder true; it is not written to the table.
     */
    public static Country emptyCountry(String name) {

        Country countryObj = new Country();
        countryObj.setName(name);
        countryObj.setPlaceholder(true);

        return countryObj;
    }

    /**
     * Throws a RuntimeException rather than SQLException when DatabaseHelper.configure has not
     * been called.
     */
    public static Dao<Country, Long> getDao() throws SQLException {

        return DatabaseHelper.getInstance().getCountryDao();
    }
}
