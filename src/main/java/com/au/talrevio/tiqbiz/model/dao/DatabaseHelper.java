/*
 * Owns the app's single SQLite database through ORMLite: configure creates one shared helper from
 * a Context, and getInstance hands it to the entity classes, whose getDao methods call the typed
 * DAO getters here. Each DAO is created on first request and cached in a field for later calls.
 * Creating the database builds one table per entity plus a hand-written newsletter table, and any
 * version change drops every table and rebuilds the schema, discarding all stored rows. configure
 * must run before the first getInstance call, since getInstance never creates the helper itself.
 */
package com.au.talrevio.tiqbiz.model.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.au.talrevio.tiqbiz.contentprovider.TiqbizContentProviderContract.Newsletter;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getName();

    /**
     * Changing the file name opens a separate database file instead of upgrading the existing one.
     */
    private static final String DATABASE_NAME = "tiqbiz_5.db";
    /**
     * When the file on disk has a lower version, SQLiteOpenHelper calls onUpgrade, which here
     * wipes and recreates every table.
     */
    private static final int DATABASE_VERSION = 29;

    private static DatabaseHelper instance;

    /**
     * Only the first call creates the helper; later calls, whatever Context they pass, leave the
     * existing instance and its Context in place.
     */
    public static synchronized void configure(Context context) {

        if(instance == null) {

            instance = new DatabaseHelper(context);
        }
    }

    /**
     * Has no Context to build a helper with, so it throws a RuntimeException until configure has
     * run.
     */
    public static DatabaseHelper getInstance() {

        DatabaseHelper helper = DatabaseHelper.instance;
        if(helper != null) {

            return helper;
        }
        throw new RuntimeException("Database manager not configured");
    }

    /**
     * Each field stays null until its getter is first called, then holds the DAO for reuse.
     */
    private Dao<Category, Long> categoryDao;
    private Dao<Box, Long> boxDao;
    private Dao<Country, Long> countryDao;
    private Dao<Language, Long> languageDao;
    private Dao<One2oneConversation, Long> one2oneConversationDao;
    private Dao<One2oneMessage, Long> one2oneMessageDao;
    private Dao<One2oneAttachment, Long> one2oneAttachmentDao;
    private Dao<One2oneParticipant, Long> one2oneParticipantDao;
    private Dao<Account, Long> accountDao;
    private Dao<AccountBox, Long> accountBoxDao;
    private Dao<Post, Long> postDao;
    private Dao<QuickLink, Long> quickLinkDao;
    private Dao<PostBox, Long> postBoxDao;
    private Dao<PostForm, Long> postFormDao;
    private Dao<Form, Long> formDao;
    private Dao<PostAttachment, Long> postAttachmentDao;
    private Dao<TBNotification, Long> notificationDao;

    private DatabaseHelper(Context context) {
		// A null cursor factory makes SQLiteOpenHelper use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * SQLiteOpenHelper calls this when the database has no schema yet, and onUpgrade calls it
	 * again after dropping everything. A new entity class needs a createTable line here and a
	 * matching dropTable line in onUpgrade, or an upgrade will fail on a table that still exists.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {

        try {

            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, Box.class);
            TableUtils.createTable(connectionSource, Country.class);
            TableUtils.createTable(connectionSource, Language.class);
            TableUtils.createTable(connectionSource, One2oneConversation.class);
            TableUtils.createTable(connectionSource, One2oneMessage.class);
            TableUtils.createTable(connectionSource, One2oneAttachment.class);
            TableUtils.createTable(connectionSource, One2oneParticipant.class);
            TableUtils.createTable(connectionSource, Account.class);
            TableUtils.createTable(connectionSource, AccountBox.class);
            TableUtils.createTable(connectionSource, Post.class);
            TableUtils.createTable(connectionSource, QuickLink.class);
            TableUtils.createTable(connectionSource, PostBox.class);
            TableUtils.createTable(connectionSource, PostForm.class);
            TableUtils.createTable(connectionSource, Form.class);
            TableUtils.createTable(connectionSource, PostAttachment.class);
            TableUtils.createTable(connectionSource, TBNotification.class);
            // The content provider's newsletter table, which stays empty: the app stores no newsletters.
            db.execSQL("CREATE TABLE " + Newsletter.TABLE_NAME + " (" + Newsletter._ID + " INTEGER PRIMARY KEY, "
                    + Newsletter.SUBJECT + " TEXT, " + Newsletter.HTML_LINK + " TEXT)");
        }
        catch (SQLException e) {

            // Rethrowing unchecked lets the failure escape from opening the database instead of
            // carrying on with only some tables.
            Log.e(TAG, "Can't create database", e);
            throw new RuntimeException(e);
        }
	}

	/**
	 * oldVersion and newVersion are not consulted: every upgrade, whatever the step, drops all
	 * tables and rebuilds them, so no stored rows survive.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        try {

            // The true argument ignores errors, so a table that an older schema never had does not
            // stop the remaining drops.
            TableUtils.dropTable(connectionSource, Category.class, true);
            TableUtils.dropTable(connectionSource, Box.class, true);
            TableUtils.dropTable(connectionSource, Country.class, true);
            TableUtils.dropTable(connectionSource, Language.class, true);
            TableUtils.dropTable(connectionSource, One2oneConversation.class, true);
            TableUtils.dropTable(connectionSource, One2oneMessage.class, true);
            TableUtils.dropTable(connectionSource, One2oneAttachment.class, true);
            TableUtils.dropTable(connectionSource, One2oneParticipant.class, true);
            TableUtils.dropTable(connectionSource, Account.class, true);
            TableUtils.dropTable(connectionSource, AccountBox.class, true);
            TableUtils.dropTable(connectionSource, Post.class, true);
            TableUtils.dropTable(connectionSource, QuickLink.class, true);
            TableUtils.dropTable(connectionSource, PostBox.class, true);
            TableUtils.dropTable(connectionSource, PostForm.class, true);
            TableUtils.dropTable(connectionSource, Form.class, true);
            TableUtils.dropTable(connectionSource, PostAttachment.class, true);
            TableUtils.dropTable(connectionSource, TBNotification.class, true);
            // IF EXISTS plays the same role for the raw newsletter table.
            db.execSQL("DROP TABLE IF EXISTS " + Newsletter.TABLE_NAME);

            onCreate(db, connectionSource);
        }
        catch (SQLException e) {

            // As in onCreate, the unchecked rethrow aborts the upgrade.
            Log.e(TAG, "Can't drop databases", e);
            throw new RuntimeException(e);
        }
	}

    /**
     * Every DAO getter follows this pattern: the first call asks OrmLiteSqliteOpenHelper.getDao
     * for a DAO and stores it, and later calls return the stored one. A failure throws
     * SQLException and leaves the field null, so the next call tries again.
     */
    public Dao<Box, Long> getBoxDao() throws SQLException {

        if(boxDao == null) {

            boxDao = getDao(Box.class);
        }
        return boxDao;
    }

    public Dao<Category, Long> getCategoryDao() throws SQLException {

		if(categoryDao == null) {

			categoryDao = getDao(Category.class);
		}
		return categoryDao;
	}

    public Dao<Country, Long> getCountryDao() throws SQLException {

        if(countryDao == null) {

            countryDao = getDao(Country.class);
        }
        return countryDao;
    }

    public Dao<Language, Long> getLanguageDao() throws SQLException {

        if(languageDao == null) {

            languageDao = getDao(Language.class);
        }
        return languageDao;
    }

    public Dao<One2oneConversation, Long> getOne2oneConversationDao() throws SQLException {

        if(one2oneConversationDao == null) {

            one2oneConversationDao = getDao(One2oneConversation.class);
        }
        return one2oneConversationDao;
    }

    public Dao<One2oneMessage, Long> getOne2oneMessageDao() throws SQLException {

        if(one2oneMessageDao == null) {

            one2oneMessageDao = getDao(One2oneMessage.class);
        }
        return one2oneMessageDao;
    }

    public Dao<One2oneAttachment, Long> getOne2oneAttachmentDao() throws SQLException {

        if(one2oneAttachmentDao == null) {

            one2oneAttachmentDao = getDao(One2oneAttachment.class);
        }
        return one2oneAttachmentDao;
    }

    public Dao<One2oneParticipant, Long> getOne2oneParticipantDao() throws SQLException {

        if(one2oneParticipantDao == null) {

            one2oneParticipantDao = getDao(One2oneParticipant.class);
        }
        return one2oneParticipantDao;
    }

    public Dao<Account, Long> getAccountDao() throws SQLException {

        if(accountDao == null) {

            accountDao = getDao(Account.class);
        }
        return accountDao;
    }

    public Dao<AccountBox, Long> getAccountBoxDao() throws SQLException {

        if(accountBoxDao == null) {

            accountBoxDao = getDao(AccountBox.class);
        }
        return accountBoxDao;
    }

    public Dao<Post, Long> getPostDao() throws SQLException {

        if(postDao == null) {

            postDao = getDao(Post.class);
        }
        return postDao;
    }

    public Dao<QuickLink, Long> getQuickLinkDao() throws SQLException {

        if(quickLinkDao == null) {

            quickLinkDao = getDao(QuickLink.class);
        }
        return quickLinkDao;
    }

    public Dao<PostBox, Long> getPostBoxDao() throws SQLException {

        if(postBoxDao == null) {

            postBoxDao = getDao(PostBox.class);
        }
        return postBoxDao;
    }

    public Dao<PostForm, Long> getPostFormDao() throws SQLException {

        if(postFormDao == null) {

            postFormDao = getDao(PostForm.class);
        }
        return postFormDao;
    }

    public Dao<Form, Long> getFormDao() throws SQLException {

        if(formDao == null) {

            formDao = getDao(Form.class);
        }
        return formDao;
    }

    public Dao<PostAttachment, Long> getPostAttachmentDao() throws SQLException {

        if(postAttachmentDao == null) {

            postAttachmentDao = getDao(PostAttachment.class);
        }
        return postAttachmentDao;
    }

    public Dao<TBNotification, Long> getNotificationDao() throws SQLException {

        if(notificationDao == null) {

            notificationDao = getDao(TBNotification.class);
        }
        return notificationDao;
    }

    /**
     * Delegates to the inherited close; the cached DAO fields keep their references.
     */
    @Override
    public void close() {

        super.close();
    }
}
