/*
 * Builds and migrates the SDK's local SQLite database at schema version 5. onCreate first runs
 * every statement in Schema's tablesSQLList, then the two Schema migrations, and then migrate4to5,
 * which rebuilds the users table when it still carries an index. Upgrades replay this whole
 * sequence, and downgrades leave the database unchanged.
 */
package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.eltenix.analytics.internal.logger.Logger

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "eltenix.db", null, 5) {

    val schema = Schema

    override fun onCreate(db: SQLiteDatabase) {
        Logger.debug("It's a clean launch of the SDK")
        Logger.debug("[Database Module] Successfully opened connection to database at ${db.path}", null)

        with(schema) {
            tablesSQLList.forEach { db.execSQL(it) }
        }

        // add the eltenixIdTimestamp column if it is missing and create the A/B test tables
        schema.migrateAtDeviceIdentifiers(db)
        schema.migrateToSubscriptionTable(db)

        // rebuild the users table when it still has an index
        db.migrate4to5()
    }

    /**
     * Any upgrade, from any old version, replays onCreate on the existing database, so every step
     * there has to cope with tables and columns that already exist.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = onCreate(db)
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

}

private fun SQLiteDatabase.migrate4to5() {
    val userIdIndexCursor = rawQuery("PRAGMA INDEX_LIST('users')", null)
    var indexName: String = ""
    if (userIdIndexCursor.moveToFirst()) {
        do {
            indexName = userIdIndexCursor.getString(userIdIndexCursor.getColumnIndex("name"))
        } while (userIdIndexCursor.moveToNext())
    }
    userIdIndexCursor.close()
    if (indexName.isNotEmpty()) {
        val createTableSql = "CREATE TABLE IF NOT EXISTS usersTemp " +
                "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "projectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),\n" +
                "level INTEGER DEFAULT 1 NOT NULL,\n" +
                "sessionId INTEGER,\n" +
                "userId TEXT,\n" +
                "previousUserId TEXT,\n" +
                "lastForegroundTime INTEGER,\n" +
                "lastBackgroundTime INTEGER,\n" +
                "isDefaultUser INTEGER,\n" +
                "isResourceAggregationEnable INTEGER \n);"
        execSQL(createTableSql)
        // SELECT * copies columns by position, so usersTemp must have the same ten columns in the
        // same order as users. The rows are copied before users is dropped, and the renamed table
        // has no index.
        execSQL("INSERT INTO usersTemp SELECT * FROM users")
        execSQL("DROP TABLE IF EXISTS users")
        execSQL("ALTER TABLE usersTemp RENAME TO users")
    }
}
