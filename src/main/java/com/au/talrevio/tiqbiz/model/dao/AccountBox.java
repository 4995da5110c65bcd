package com.au.talrevio.tiqbiz.model.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Join row for a box the user is subscribed to within an account. The foreign fields hold only
 * their ids until refreshed.
 */
@DatabaseTable(tableName = "account_box")
public class AccountBox {

    /**
     * Generated locally; the server has no id for a subscription.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private Long id;

    @DatabaseField(canBeNull = false, foreign = true)
    Account account;

    @DatabaseField(canBeNull = false, foreign = true)
    Box box;

    // Constructor for ORMLite use
    AccountBox() {}

    public AccountBox(Account account, Box box) {
        this.account = account;
        this.box = box;
    }

    public static Dao<AccountBox, Long> getDao() throws SQLException {
        return DatabaseHelper.getInstance().getAccountBoxDao();
    }

    public Account getAccount() {
        return account;
    }

    public Box getBox() {
        return box;
    }
}
