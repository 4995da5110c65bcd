/*
 * Serves read-only queries over four SQLite tables (category, country, box and newsletter) through
 * content URIs. Each table has a list URI and a single-row URI ending in a numeric id. The static
 * matcher maps a URI to one of eight codes, and query uses that code to pick the table and either
 * the default sort or the id filter. The database comes from the DatabaseHelper singleton on each
 * query. insert, update and delete return null or zero, and getType returns null, without touching
 * the database.
 */
package com.au.talrevio.tiqbiz.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.model.dao.DatabaseHelper;

public class TiqbizContentProvider extends ContentProvider {

    /**
     * Match codes only need to be distinct; their values carry no order.
     */
    private static final int CATEGORY_LIST = 1;
    private static final int CATEGORY_ID = 2;
    private static final int COUNTRY_LIST = 7;
    private static final int COUNTRY_ID = 8;
    private static final int BOX_LIST = 3;
    private static final int BOX_ID = 4;
    private static final int NEWSLETTER_LIST = 5;
    private static final int NEWSLETTER_ID = 6;

    /**
     * URIs with no registered pattern, including the bare authority, match NO_MATCH and reach the
     * default branch. The # wildcard only matches digits, so box/abc is unsupported while box/42
     * is BOX_ID.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(TiqbizContentProviderContract.AUTHORITY, TiqbizContentProviderContract.Category.BASE_PATH, CATEGORY_LIST);
        URI_MATCHER.addURI(TiqbizContentProviderContract.AUTHORITY, TiqbizContentProviderContract.Category.BASE_PATH + "/#", CATEGORY_ID);
        URI_MATCHER.addURI(TiqbizContentProviderContract.AUTHORITY, TiqbizContentProviderContract.Country.BASE_PATH, COUNTRY_LIST);
        URI_MATCHER.addURI(TiqbizContentProviderContract.AUTHORITY, TiqbizContentProviderContract.Country.BASE_PATH + "/#", COUNTRY_ID);
        URI_MATCHER.addURI(TiqbizContentProviderContract.AUTHORITY, TiqbizContentProviderContract.Box.BASE_PATH, BOX_LIST);
        URI_MATCHER.addURI(TiqbizContentProviderContract.AUTHORITY, TiqbizContentProviderContract.Box.BASE_PATH + "/#", BOX_ID);
        URI_MATCHER.addURI(TiqbizContentProviderContract.AUTHORITY, TiqbizContentProviderContract.Newsletter.BASE_PATH, NEWSLETTER_LIST);
        URI_MATCHER.addURI(TiqbizContentProviderContract.AUTHORITY, TiqbizContentProviderContract.Newsletter.BASE_PATH + "/#", NEWSLETTER_ID);
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the database is fetched when a query runs.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
            case CATEGORY_LIST:
                builder.setTables(TiqbizContentProviderContract.Category.TABLE_NAME);
                // List URIs fall back to the table's default sort only when the caller gives none.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = TiqbizContentProviderContract.Category.SORT_ORDER_DEFAULT;
                }
                break;
            case CATEGORY_ID:
                builder.setTables(TiqbizContentProviderContract.Category.TABLE_NAME);
                builder.appendWhere(TiqbizContentProviderContract.Category._ID + " = " + uri.getLastPathSegment());
                break;
            case COUNTRY_LIST:
                builder.setTables(TiqbizContentProviderContract.Country.TABLE_NAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = TiqbizContentProviderContract.Country.SORT_ORDER_DEFAULT;
                }
                break;
            case COUNTRY_ID:
                builder.setTables(TiqbizContentProviderContract.Country.TABLE_NAME);
                builder.appendWhere(TiqbizContentProviderContract.Country._ID + " = " + uri.getLastPathSegment());
                break;
            case BOX_LIST:
                builder.setTables(TiqbizContentProviderContract.Box.TABLE_NAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = TiqbizContentProviderContract.Box.SORT_ORDER_DEFAULT;
                }
                break;
            case BOX_ID:
                builder.setTables(TiqbizContentProviderContract.Box.TABLE_NAME);
                builder.appendWhere(TiqbizContentProviderContract.Box._ID + " = " + uri.getLastPathSegment());
                break;
            case NEWSLETTER_LIST:
                builder.setTables(TiqbizContentProviderContract.Newsletter.TABLE_NAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = TiqbizContentProviderContract.Newsletter.SORT_ORDER_DEFAULT;
                }
                break;
            case NEWSLETTER_ID:
                builder.setTables(TiqbizContentProviderContract.Newsletter.TABLE_NAME);
                builder.appendWhere(TiqbizContentProviderContract.Newsletter._ID + " = " + uri.getLastPathSegment());
                break;
            default:
                // Unknown or malformed URIs throw rather than returning an empty cursor.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // No grouping or having clause is used, and a null projection returns every column.
        Cursor cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);

        // Registers the cursor so its observers are told when notifyChange is called for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
