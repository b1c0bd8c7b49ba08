/*
 * Creates the recent_lookups table if it is missing. query is its primary key, so each query
 * string is stored once; DomainListAdapter deletes rows through this helper.
 */
package app.domain;

public class RecentLookupsDao {

    public AppDatabaseHelper helper = null;

    public RecentLookupsDao(AppDatabaseHelper helper) {
        this.helper = helper;
        this.helper.getDb().execSQL("CREATE TABLE IF NOT EXISTS `recent_lookups` ( `query` varchar(255) NOT NULL, `query_date` datetime DEFAULT '0000-00-00 00:00:00', " +
                "        PRIMARY KEY (`query`) )");
    }
}
