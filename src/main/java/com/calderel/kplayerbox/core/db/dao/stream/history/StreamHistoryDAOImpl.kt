/*
 * Stores and reads the playback history of streams in one SQLite table, one row per watched item.
 * Each row holds its profile, stream, series, season, episode number, progress, player position,
 * timestamps and a sync flag. Writers copy a StreamHistory's fields into ContentValues, and
 * readers turn each cursor row back into a StreamHistory through parseEntry. Each query and write
 * method opens the writable database itself and closes it in its finally block, so calls need no
 * setup order and do not keep a connection open between them. The data methods catch
 * SQLiteException and report trouble through their return value instead.
 */
package com.calderel.kplayerbox.core.db.dao.stream.history

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.calderel.kplayerbox.App
import com.calderel.kplayerbox.core.db.DBContract
import com.calderel.kplayerbox.core.model.StreamHistory

import java.util.ArrayList

/**
 * The helper is built on the application-wide context from App, and the database name and version
 * come from DBContract, which also receives the create and upgrade callbacks below.
 */
class StreamHistoryDAOImpl : SQLiteOpenHelper(App.mainContext, DBContract.DATABASE_NAME, null, DBContract.DATABASE_VERSION) {

    /**
     * Runs only when the database file does not exist yet; creating the tables is left entirely to
     * DBContract.createSQL.
     */
    override fun onCreate(db: SQLiteDatabase) {
        DBContract.createSQL(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        DBContract.upgradeSQL(db, oldVersion, newVersion)
    }

    /**
     * A downgrade goes to the same upgrade routine, so DBContract.upgradeSQL can receive an
     * oldVersion greater than newVersion, for example 5 and 4. Without this override the default
     * helper throws on a downgrade.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    companion object {
        private var TAG = "StreamHistoryDAOImpl"
        /**
         * Schema for the history table. The row id auto-increments when an insert leaves it out,
         * sync defaults to 0 when not given, and every other column may hold NULL. IF NOT EXISTS
         * makes running it against an existing table a no-op.
         */
        val SQL_CREATE_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + DBContract.StreamHistoryEntry.TABLE_NAME + " (" + DBContract.StreamHistoryEntry.COLUMN_ID_STREAM_HISTORY + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        DBContract.StreamHistoryEntry.COLUMN_ID_PROFILE + " INT," +
                        DBContract.StreamHistoryEntry.COLUMN_ID_STREAM + " INT," +
                        DBContract.StreamHistoryEntry.COLUMN_ID_SERIE + " INT," +
                        DBContract.StreamHistoryEntry.COLUMN_DATE_CREATE + " INT," +
                        DBContract.StreamHistoryEntry.COLUMN_DATE_UPDATE + " INT," +
                        DBContract.StreamHistoryEntry.COLUMN_PROGRESS + " INT," +
                        DBContract.StreamHistoryEntry.COLUMN_PLAYER_POSITION + " INT," +
                        DBContract.StreamHistoryEntry.COLUMN_SEASON + " INT," +
                        DBContract.StreamHistoryEntry.COLUMN_NUMBER + " INT," +
                        DBContract.StreamHistoryEntry.COLUMN_SYNC + " INT NOT NULL DEFAULT 0," +
                        DBContract.StreamHistoryEntry.COLUMN_STREAM_TYPE + " STRING)"

        /**
         * Drops the history table if present; running this and then SQL_CREATE_ENTRIES leaves an
         * empty table.
         */
        val SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + DBContract.StreamHistoryEntry.TABLE_NAME
    }

    /**
     * Inserts every entry inside one transaction, so the rows are committed together when
     * endTransaction runs after setTransactionSuccessful. Returns false only when an
     * SQLiteException reaches the catch, and then everything inserted so far is rolled back. An
     * empty list commits an empty transaction and returns true.
     */
    @Throws(SQLiteConstraintException::class)
    fun insertList(histories: ArrayList<StreamHistory>): Boolean {
        val db = this.writableDatabase
        db.beginTransaction()
        try {
            // One ContentValues is reused for all rows. This works because each pass puts all
            // twelve columns again, overwriting every key left by the previous entry.
            val values = ContentValues()
            for (streamHistory in histories) {
                // The row id is copied from the model rather than left to AUTOINCREMENT, so an
                // entry whose id already exists in the table collides with the primary key.
                values.put(DBContract.StreamHistoryEntry.COLUMN_ID_STREAM_HISTORY, streamHistory.id)
                values.put(DBContract.StreamHistoryEntry.COLUMN_ID_STREAM, streamHistory.idStream)
                values.put(DBContract.StreamHistoryEntry.COLUMN_ID_SERIE, streamHistory.idSerie)
                values.put(DBContract.StreamHistoryEntry.COLUMN_ID_PROFILE, streamHistory.idProfile)
                values.put(DBContract.StreamHistoryEntry.COLUMN_DATE_CREATE, streamHistory.date_create)
                values.put(DBContract.StreamHistoryEntry.COLUMN_DATE_UPDATE, streamHistory.date_update)
                values.put(DBContract.StreamHistoryEntry.COLUMN_PROGRESS, streamHistory.progress)
                values.put(DBContract.StreamHistoryEntry.COLUMN_PLAYER_POSITION, streamHistory.playerPosition)
                values.put(DBContract.StreamHistoryEntry.COLUMN_SEASON, streamHistory.season)
                values.put(DBContract.StreamHistoryEntry.COLUMN_NUMBER, streamHistory.number)
                values.put(DBContract.StreamHistoryEntry.COLUMN_STREAM_TYPE, streamHistory.streamType )
                values.put(DBContract.StreamHistoryEntry.COLUMN_SYNC, streamHistory.sync)
                // insert reports a rejected row by returning -1 rather than throwing, and that
                // value is not read here, so a rejected row is skipped and the rest of the batch
                // still commits.
                db.insert(DBContract.StreamHistoryEntry.TABLE_NAME, null, values)
            }
            db.setTransactionSuccessful()
        } catch (ignored: SQLiteException) {
            return false
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran; after the early return
            // from the catch it rolls back instead. It has to run before close.
            db.endTransaction()
            db.close()
        }

        return true
    }


    /**
     * Adds one row and returns its new row id as an Int. It returns -1 when SQLite rejects the
     * row, for example on a duplicate row id, and 0 when an SQLiteException is caught.
     */
    @Throws(SQLiteConstraintException::class)
    fun insert(streamHistory: StreamHistory): Int {
        val db = this.writableDatabase
        var id: Long = 0
        try {
            val values = ContentValues()
            values.put(DBContract.StreamHistoryEntry.COLUMN_ID_STREAM_HISTORY, streamHistory.id)
            values.put(DBContract.StreamHistoryEntry.COLUMN_ID_STREAM, streamHistory.idStream)
            values.put(DBContract.StreamHistoryEntry.COLUMN_ID_SERIE, streamHistory.idSerie)
            values.put(DBContract.StreamHistoryEntry.COLUMN_ID_PROFILE, streamHistory.idProfile)
            values.put(DBContract.StreamHistoryEntry.COLUMN_DATE_CREATE, streamHistory.date_create)
            values.put(DBContract.StreamHistoryEntry.COLUMN_DATE_UPDATE, streamHistory.date_update)
            values.put(DBContract.StreamHistoryEntry.COLUMN_PROGRESS, streamHistory.progress)
            values.put(DBContract.StreamHistoryEntry.COLUMN_PLAYER_POSITION, streamHistory.playerPosition)
            values.put(DBContract.StreamHistoryEntry.COLUMN_SEASON, streamHistory.season)
            values.put(DBContract.StreamHistoryEntry.COLUMN_NUMBER, streamHistory.number)
            values.put(DBContract.StreamHistoryEntry.COLUMN_STREAM_TYPE, streamHistory.streamType )
            values.put(DBContract.StreamHistoryEntry.COLUMN_SYNC, streamHistory.sync)
            id = db.insert(DBContract.StreamHistoryEntry.TABLE_NAME, null, values)
            // The debug line is written after every insert call, including one that returned -1.
            Log.d(TAG, "Stream History " + streamHistory.idStream + " adicionada")
        } catch (ignored: SQLiteException) {
            return 0
        } finally {
            db.close()
        }

        return id.toInt()
    }

    /**
     * Overwrites every column except the row id on the rows matched by stream id and profile, and
     * returns true when at least one row changed. If no row matches, or a caught SQLiteException
     * leaves result at 0, it returns false, so an entry not yet in the table is not written by
     * update.
     */
    @Throws(SQLiteConstraintException::class)
    fun update(streamHistory: StreamHistory): Boolean {
        var result = 0
        val db = this.writableDatabase
        try {
            val values = ContentValues()
            values.put(DBContract.StreamHistoryEntry.COLUMN_ID_STREAM, streamHistory.idStream)
            values.put(DBContract.StreamHistoryEntry.COLUMN_ID_SERIE, streamHistory.idSerie)
            values.put(DBContract.StreamHistoryEntry.COLUMN_ID_PROFILE, streamHistory.idProfile)
            values.put(DBContract.StreamHistoryEntry.COLUMN_DATE_CREATE, streamHistory.date_create)
            values.put(DBContract.StreamHistoryEntry.COLUMN_DATE_UPDATE, streamHistory.date_update)
            values.put(DBContract.StreamHistoryEntry.COLUMN_PROGRESS, streamHistory.progress)
            values.put(DBContract.StreamHistoryEntry.COLUMN_PLAYER_POSITION, streamHistory.playerPosition)
            values.put(DBContract.StreamHistoryEntry.COLUMN_SEASON, streamHistory.season)
            values.put(DBContract.StreamHistoryEntry.COLUMN_NUMBER, streamHistory.number)
            values.put(DBContract.StreamHistoryEntry.COLUMN_STREAM_TYPE, streamHistory.streamType )
            values.put(DBContract.StreamHistoryEntry.COLUMN_SYNC, streamHistory.sync)

            // Rows are matched by stream id and profile, not by row id. Every row of that profile
            // sharing that stream id receives these values.
            val selection = DBContract.StreamHistoryEntry.COLUMN_ID_STREAM + " = ? AND " + DBContract.StreamHistoryEntry.COLUMN_ID_PROFILE + " = ?"
            val selectionArgs = arrayOf(Integer.toString(streamHistory.idStream), Integer.toString(streamHistory.idProfile))

            // db.update returns the number of rows changed. Two rows for the same stream and
            // profile give 2, which still yields just true.
            result = db.update(DBContract.StreamHistoryEntry.TABLE_NAME, values, selection, selectionArgs)
            Log.d(TAG, "Stream History " + streamHistory.idStream + " atualizada")
        } catch (ignored: SQLiteException) {
        } finally {
            db.close()
        }

        return result > 0
    }

    /**
     * Removes every history row of one profile, across all stream types and series. Always returns
     * true, whether rows were deleted, none matched or an SQLiteException was caught.
     */
    @Throws(SQLiteConstraintException::class)
    fun deleteAll(idProfile: Int): Boolean {
        val db = this.writableDatabase
        try {
            val selection = DBContract.StreamHistoryEntry.COLUMN_ID_PROFILE + " = ?"
            val selectionArgs = arrayOf(Integer.toString(idProfile))

            db.delete(DBContract.StreamHistoryEntry.TABLE_NAME, selection, selectionArgs)
        } catch (ignored: SQLiteException) {
        } finally {
            db.close()
        }

        return true
    }

    /**
     * Removes a single row by its row id, not by stream id. The result is true every time, as in
     * deleteAll, so an id with no row still gives true, and the log line is written either way.
     */
    @Throws(SQLiteConstraintException::class)
    fun delete(id: Int): Boolean {
        val db = this.writableDatabase
        try {
            val selection = DBContract.StreamHistoryEntry.COLUMN_ID_STREAM_HISTORY + " = ?"
            val selectionArgs = arrayOf(Integer.toString(id))

            db.delete(DBContract.StreamHistoryEntry.TABLE_NAME, selection, selectionArgs)
            Log.d(TAG, "Stream History " + id + " removida")
        } catch (ignored: SQLiteException) {
        } finally {
            db.close()
        }

        return true
    }

    /**
     * Returns the first row for this stream and profile, or null when none matches or an
     * SQLiteException is caught. The query has no ORDER BY, so when several rows share the stream
     * and profile, the query does not fix which one comes first.
     */
    fun find(idStream: Int, idProfile: Int): StreamHistory? {
        // Reads also go through writableDatabase, and the first open of the helper can run
        // onCreate or onUpgrade here.
        val db = this.writableDatabase
        var cursor: Cursor? = null
        var streamHistory: StreamHistory? = null
        // Both ids are bound as strings, in the same order as the two placeholders. The integer
        // affinity of those columns makes SQLite compare them as numbers.
        val selectionArgs = arrayOf(Integer.toString(idStream), Integer.toString(idProfile))
        try {
            cursor = db.rawQuery("SELECT * FROM " + DBContract.StreamHistoryEntry.TABLE_NAME + " WHERE " + DBContract.StreamHistoryEntry.COLUMN_ID_STREAM + "= ?  AND " + DBContract.StreamHistoryEntry.COLUMN_ID_PROFILE + "= ? ", selectionArgs)

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    streamHistory = parseEntry(cursor)
                }
            } else {
                // A null cursor becomes a NullPointerException. The SQLiteException catch does not
                // handle it, so it reaches the caller after finally closes the database.
                throw NullPointerException()
            }
        } catch (ignored: SQLiteException) {
        } finally {
            // The cursor is closed before the database; it stays null if rawQuery threw, hence the
            // ?. call.
            cursor?.close()
            db.close()
        }

        return streamHistory
    }

    /**
     * Same lookup as find but keyed on series id. It returns one row, with no fixed choice among
     * the episodes of that series for the profile, or null.
     */
    fun findBySerie(idSerie: Int, idProfile: Int): StreamHistory? {
        val db = this.writableDatabase
        var cursor: Cursor? = null
        var streamHistory: StreamHistory? = null
        val selectionArgs = arrayOf(Integer.toString(idSerie), Integer.toString(idProfile))
        try {
            cursor = db.rawQuery("SELECT * FROM " + DBContract.StreamHistoryEntry.TABLE_NAME + " WHERE " + DBContract.StreamHistoryEntry.COLUMN_ID_SERIE + "= ?  AND " + DBContract.StreamHistoryEntry.COLUMN_ID_PROFILE + "= ? ", selectionArgs)

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    streamHistory = parseEntry(cursor)
                }
            } else {
                throw NullPointerException()
            }
        } catch (ignored: SQLiteException) {
        } finally {
            cursor?.close()
            db.close()
        }

        return streamHistory
    }

    /**
     * Returns rows of every profile and type in the order SQLite yields them, with no filter or
     * sort. An empty table and a caught SQLiteException both give an empty list.
     */
    fun list(): ArrayList<StreamHistory> {
        val entries = arrayListOf<StreamHistory>()
        val db = this.writableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery("select * from " + DBContract.StreamHistoryEntry.TABLE_NAME, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // moveToFirst has already placed the cursor on the first row, so the loop
                    // reads before advancing. Stopping at isAfterLast reads each row exactly once.
                    while (!cursor.isAfterLast) {
                        entries.add(parseEntry(cursor))
                        cursor.moveToNext()
                    }
                }
            } else {
                throw NullPointerException()
            }
        } catch (ignored: SQLiteException) {
        } finally {
            cursor?.close()
            db.close()
        }

        return entries
    }

    /**
     * Returns one profile's rows whose stream type equals type exactly, most recently updated
     * first by date_update. The text comparison is case-sensitive under SQLite's default
     * collation.
     */
    fun list(idProfile: Int, type: String): ArrayList<StreamHistory> {
        val entries = arrayListOf<StreamHistory>()
        val db = this.writableDatabase
        var cursor: Cursor? = null
        val selectionArgs = arrayOf(Integer.toString(idProfile), type)

        try {
            cursor = db.rawQuery("select * from " + DBContract.StreamHistoryEntry.TABLE_NAME + " WHERE " + DBContract.StreamHistoryEntry.COLUMN_ID_PROFILE + "= ?  AND " + DBContract.StreamHistoryEntry.COLUMN_STREAM_TYPE + "= ?  ORDER BY " + DBContract.StreamHistoryEntry.COLUMN_DATE_UPDATE + " DESC", selectionArgs)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        entries.add(parseEntry(cursor))
                        cursor.moveToNext()
                    }
                }
            } else {
                throw NullPointerException()
            }
        } catch (ignored: SQLiteException) {
        } finally {
            cursor?.close()
            db.close()
        }

        return entries
    }

    /**
     * Returns all rows of one series for one profile, newest update first. Season and then episode
     * number, both descending, only break ties between equal date_update values.
     */
    fun listBySerie(idSerie: Int, idProfile: Int): ArrayList<StreamHistory> {
        val entries = arrayListOf<StreamHistory>()
        val db = this.writableDatabase
        var cursor: Cursor? = null
        val selectionArgs =  arrayOf(Integer.toString(idSerie), Integer.toString(idProfile))
        try {
            // For example, two rows with the same date_update, season 2 number 3 and season 2
            // number 5, come out as number 5 and then number 3.
            cursor = db.rawQuery("SELECT * FROM " + DBContract.StreamHistoryEntry.TABLE_NAME
                    + " WHERE " + DBContract.StreamHistoryEntry.COLUMN_ID_SERIE + " = ? "
                    + " AND " + DBContract.StreamHistoryEntry.COLUMN_ID_PROFILE + " = ? "
                    + " ORDER BY " + DBContract.StreamHistoryEntry.COLUMN_DATE_UPDATE + " DESC" + ","
                    + DBContract.StreamHistoryEntry.COLUMN_SEASON + " DESC" + ","
                    + DBContract.StreamHistoryEntry.COLUMN_NUMBER + " DESC", selectionArgs)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        entries.add(parseEntry(cursor))
                        cursor.moveToNext()
                    }
                }
            } else {
                throw NullPointerException()
            }
        } catch (ignored: SQLiteException) {
        } finally {
            cursor?.close()
            db.close()
        }

        return entries
    }

    /**
     * Builds a StreamHistory from the row the cursor is on, so the caller must have moved it onto
     * a row. Each column is found by name, so the column order of SELECT * does not matter. sync
     * becomes true for any stored value above 0, so 1 gives true and 0 gives false.
     */
    private fun parseEntry(cursor: Cursor): StreamHistory {
        return StreamHistory(
                id = cursor.getInt(cursor.getColumnIndex(DBContract.StreamHistoryEntry.COLUMN_ID_STREAM_HISTORY)),
                idStream = cursor.getInt(cursor.getColumnIndex(DBContract.StreamHistoryEntry.COLUMN_ID_STREAM)),
                idProfile = cursor.getInt(cursor.getColumnIndex(DBContract.StreamHistoryEntry.COLUMN_ID_PROFILE)),
                idSerie = cursor.getInt(cursor.getColumnIndex(DBContract.StreamHistoryEntry.COLUMN_ID_SERIE)),
                streamType = cursor.getString(cursor.getColumnIndex(DBContract.StreamHistoryEntry.COLUMN_STREAM_TYPE)),
                date_create = cursor.getLong(cursor.getColumnIndex(DBContract.StreamHistoryEntry.COLUMN_DATE_CREATE)),
                date_update = cursor.getLong(cursor.getColumnIndex(DBContract.StreamHistoryEntry.COLUMN_DATE_UPDATE)),
                playerPosition = cursor.getLong(cursor.getColumnIndex(DBContract.StreamHistoryEntry.COLUMN_PLAYER_POSITION)),
                progress = cursor.getInt(cursor.getColumnIndex(DBContract.StreamHistoryEntry.COLUMN_PROGRESS)),
                season = cursor.getInt(cursor.getColumnIndex(DBContract.StreamHistoryEntry.COLUMN_SEASON)),
                number = cursor.getInt(cursor.getColumnIndex(DBContract.StreamHistoryEntry.COLUMN_NUMBER)),
                sync = cursor.getInt(cursor.getColumnIndex(DBContract.StreamHistoryEntry.COLUMN_SYNC)) > 0
        )
    }
}
