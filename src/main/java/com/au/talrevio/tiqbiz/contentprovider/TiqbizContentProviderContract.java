/*
 * Defines the authority, URIs, table names, columns, default sort orders and full projections that
 * the content provider and its callers share.
 */
package com.au.talrevio.tiqbiz.contentprovider;

import android.net.Uri;
import android.provider.BaseColumns;

public class TiqbizContentProviderContract {

    /**
     * The matcher registers every pattern under this authority, so URIs with any other authority
     * never match.
     */
    public static final String AUTHORITY = "com.au.talrevio.tiqbiz";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * BaseColumns supplies the _ID column that the single-row filter uses.
     */
    public static class Category implements BaseColumns {

        public static final String BASE_PATH = "category";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TiqbizContentProviderContract.CONTENT_URI, BASE_PATH);

        /**
         * The table name equals the path segment, so renaming one renames the other.
         */
        public static final String TABLE_NAME = BASE_PATH;

        public static final String NAME = "name";

        public static final String SORT_ORDER_DEFAULT = NAME + " ASC";

        public static final String[] PROJECTION_ALL = {_ID, NAME};
    }

    public static class Country implements BaseColumns {

        public static final String BASE_PATH = "country";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TiqbizContentProviderContract.CONTENT_URI, BASE_PATH);

        public static final String TABLE_NAME = BASE_PATH;

        public static final String NAME = "name";
        public static final String CAN_FILTER_SEARCH = "canFilterSearch";

        public static final String SORT_ORDER_DEFAULT = NAME + " ASC";

        public static final String[] PROJECTION_ALL = {
                _ID,
                NAME,
                CAN_FILTER_SEARCH
        };
    }

    public static class Box implements BaseColumns {

        public static final String BASE_PATH = "box";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TiqbizContentProviderContract.CONTENT_URI, BASE_PATH);

        public static final String TABLE_NAME = BASE_PATH;

        public static final String NAME = "name";
        public static final String DESCRIPTION = "boxDescription";
        public static final String COMPANY_ID = "companyId";
        public static final String BADGE_COUNT = "badgeCount";
        public static final String SERVER_SORT_ORDER = "serverSortOrder";

        /**
         * Boxes sort by the order stored from the server, not by name.
         */
        public static final String SORT_ORDER_DEFAULT = SERVER_SORT_ORDER + " ASC";

        /**
         * PROJECTION_ALL lists every column named here, for callers that want whole rows.
         */
        public static final String[] PROJECTION_ALL = {
                _ID,
                NAME,
                DESCRIPTION,
                COMPANY_ID,
                BADGE_COUNT,
                SERVER_SORT_ORDER
        };
    }

    public static class Newsletter implements BaseColumns {

        public static final String BASE_PATH = "newsletter";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TiqbizContentProviderContract.CONTENT_URI, BASE_PATH);

        public static final String TABLE_NAME = BASE_PATH;

        public static final String SUBJECT = "subject";
        public static final String HTML_LINK = "htmlLink";

        public static final String SORT_ORDER_DEFAULT = SUBJECT + " ASC";

        public static final String[] PROJECTION_ALL = {
                _ID,
                SUBJECT,
                HTML_LINK
        };
    }
}
