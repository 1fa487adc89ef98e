/*
 * Keeps Live objects in their own SQLite table, with the id and update date as columns and the
 * full object as Jackson JSON in a third column. Inserts, updates and deletes turn SQLiteException
 * into a false result, while find and list swallow it and return null or a partial list. Reading
 * relies on the JSON column only, via parseLiveEntry. Every method acquires writableDatabase and
 * closes it before returning, and lifecycle callbacks hand schema work to DBContract.
 */
package com.calderel.kplayerbox.core.db.dao.live

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.calderel.kplayerbox.App
import com.calderel.kplayerbox.core.db.DBContract
import com.calderel.kplayerbox.core.db.DBContract.LiveEntry
import com.calderel.kplayerbox.core.model.Live
import com.calderel.kplayerbox.core.util.JsonObjectMapper

class LiveDAOImpl : SQLiteOpenHelper(App.mainContext, DBContract.DATABASE_NAME, null, DBContract.DATABASE_VERSION) {
    private val jsonMapper = JsonObjectMapper.mapper
    /**
     * Type token that lets readValue in parseLiveEntry return a Live.
     */
    private val jsonType = object : TypeReference<Live>() {}

    override fun onCreate(db: SQLiteDatabase) {
        DBContract.createSQL(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        DBContract.upgradeSQL(db, oldVersion, newVersion)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Downgrades reuse the upgrade path with the old and new versions as given, which avoids
        // the exception SQLiteOpenHelper's default downgrade raises.
        onUpgrade(db, oldVersion, newVersion)
    }

    /**
     * All lives are written inside one transaction. A row rejected by the database, for example
     * for a duplicate id, makes insert return -1 rather than throw, so the loop carries on and the
     * remaining rows still commit.
     */
    @Throws(SQLiteConstraintException::class)
    fun insertList(lives: ArrayList<Live>): Boolean {
        val db = writableDatabase

        db.beginTransaction()

        try {
            // One ContentValues serves every row; each pass overwrites the same three keys, so
            // every insert sees only the current live's values.
            val values = ContentValues()

            for (live in lives) {
                values.put(LiveEntry.COLUMN_ID_LIVE, live.id)
                values.put(LiveEntry.COLUMN_UPDATE_DATE, live.updateDate)
                values.put(LiveEntry.COLUMN_JSON, jsonMapper.writeValueAsString(live))

                db.insert(LiveEntry.TABLE_NAME, null, values)
            }

            // Not reached if an SQLiteException leaves the loop; endTransaction then rolls back
            // the whole batch, and false is returned.
            db.setTransactionSuccessful()
        } catch (e: SQLiteException) {
            return false
        } finally {
            db.endTransaction()
            db.close()
        }
        return true
    }

    /**
     * Succeeds when the returned rowid is above zero; -1 means the insert failed. With an INT key
     * the rowid is SQLite's own number, not live.id.
     */
    @Throws(SQLiteConstraintException::class, JsonProcessingException::class)
    fun insert(live: Live): Boolean {
        val db = writableDatabase

        return try {

            val values = ContentValues()
            values.put(LiveEntry.COLUMN_ID_LIVE, live.id)
            values.put(LiveEntry.COLUMN_UPDATE_DATE, live.updateDate)
            values.put(LiveEntry.COLUMN_JSON, jsonMapper.writeValueAsString(live))

            db.insert(LiveEntry.TABLE_NAME, null, values) > 0
        } catch (e: SQLiteException) {
            false
        } finally {
            db.close()
        }

    }

    /**
     * Matching uses live.id, and the id column is rewritten with the same value. Zero changed
     * rows, meaning no such live, yields false; nothing is inserted.
     */
    @Throws(SQLiteConstraintException::class, JsonProcessingException::class)
    fun update(live: Live): Boolean {
        val db = writableDatabase

        return try {

            val values = ContentValues()
            values.put(LiveEntry.COLUMN_ID_LIVE, live.id)
            values.put(LiveEntry.COLUMN_UPDATE_DATE, live.updateDate)
            values.put(LiveEntry.COLUMN_JSON, jsonMapper.writeValueAsString(live))
            val selection = LiveEntry.COLUMN_ID_LIVE + " = ?"
            val selectionArgs = arrayOf(live.id.toString())

            db.update(LiveEntry.TABLE_NAME, values, selection, selectionArgs) > 0
        } catch (e: SQLiteException) {
            false
        } finally {
            db.close()
        }
    }

    /**
     * Returns true only if at least one row was removed, so an empty table gives false.
     */
    @Throws(SQLiteConstraintException::class)
    fun deleteAll(): Boolean {
        val db = writableDatabase
        return try {

            db.delete(LiveEntry.TABLE_NAME, null, null) > 0
        } catch (e: SQLiteException) {
            false
        } finally {
            db.close()
        }
    }

    /**
     * True only when a row with this id existed and was removed.
     */
    @Throws(SQLiteConstraintException::class)
    fun delete(id: Int): Boolean {
        val db = writableDatabase

        return try {
            val selection = LiveEntry.COLUMN_ID_LIVE + " = ?"
            val selectionArgs = arrayOf("" + id)

            db.delete(LiveEntry.TABLE_NAME, selection, selectionArgs) > 0
        } catch (e: SQLiteException) {
            false
        } finally {
            db.close()
        }
    }

    /**
     * At most one row can match the primary key. No match or an SQLiteException leaves result
     * null, and the cursor and database are closed either way.
     */
    fun find(id: Int): Live? {
        val db = writableDatabase
        var result: Live? = null
        var cursor: Cursor? = null
        val selectionArgs = arrayOf<String>(id.toString())
        try {
            cursor = db.rawQuery("SELECT * FROM " + LiveEntry.TABLE_NAME + " WHERE " + LiveEntry.COLUMN_ID_LIVE + "= ? ", selectionArgs)
            if (cursor == null) {
                throw NullPointerException()
            }
            if (cursor.moveToFirst()) {
                result = parseLiveEntry(cursor)
            }
        } catch (ignore: SQLiteException) {
        } finally {
            cursor?.close()
            db.close()
        }

        return result
    }

    /**
     * Walks the cursor from the first row until after the last, so an empty table yields an empty
     * list; an SQLiteException mid-walk keeps what was already added.
     */
    fun list(): ArrayList<Live> {
        val result = ArrayList<Live>()
        val db = writableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery("select * from " + LiveEntry.TABLE_NAME, null)
            if (cursor == null) {
                throw NullPointerException()
            }
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    result.add(parseLiveEntry(cursor))
                    cursor.moveToNext()
                }
            }
        } catch (ignore: SQLiteException) {
        } finally {
            cursor?.close()
            db.close()
        }
        return result
    }

    /**
     * Only the JSON column is read to rebuild a Live.
     */
    private fun parseLiveEntry(cursor: Cursor): Live {
        val json = cursor.getString(cursor.getColumnIndex(LiveEntry.COLUMN_JSON))
        return jsonMapper.readValue(json, jsonType)
    }

    companion object {

        private const val TAG = "LiveDAOImpl"

        /**
         * The id is the primary key, so duplicate ids are refused by the table; IF NOT EXISTS
         * keeps a repeated run harmless.
         */
        val SQL_CREATE_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + LiveEntry.TABLE_NAME + " (" +
                        LiveEntry.COLUMN_ID_LIVE + " INT PRIMARY KEY," +
                        LiveEntry.COLUMN_UPDATE_DATE + " TEXT," +
                        LiveEntry.COLUMN_JSON + " TEXT)"

        val SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + LiveEntry.TABLE_NAME
    }
}
