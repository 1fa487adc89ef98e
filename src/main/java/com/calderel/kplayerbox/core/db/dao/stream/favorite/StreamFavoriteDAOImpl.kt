/*
 * Stores and reads per-profile favorite streams and series in one SQLite table, through an Android
 * SQLiteOpenHelper whose schema setup and migrations are handed to DBContract. Every public method
 * gets the writable database, does one statement or query, and closes the database in its finally
 * block, so no connection or cursor outlives a call and the next call reopens it. Writes report
 * success as a Boolean taken from the row id or row count SQLite returns. Reads turn each cursor
 * row into a StreamFavorite through parseEntry, and return null or an empty list when nothing
 * matches or an SQLiteException is swallowed.
 */
package com.calderel.kplayerbox.core.db.dao.stream.favorite

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.calderel.kplayerbox.App
import com.calderel.kplayerbox.core.db.DBContract
import com.calderel.kplayerbox.core.model.StreamFavorite

class StreamFavoriteDAOImpl : SQLiteOpenHelper(App.mainContext, DBContract.DATABASE_NAME, null, DBContract.DATABASE_VERSION) {
    companion object {
        private val TAG =  "StreamFavoriteDAOImpl"
        /**
         * The id column autoincrements when no id is supplied, and sync defaults to 0 for rows
         * inserted without it; the private setter lets other code read these statements but lets
         * only this companion replace them.
         */
        var SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS " + DBContract.StreamFavoriteEntry.TABLE_NAME + " (" +
                DBContract.StreamFavoriteEntry.COLUMN_ID_STREAM_FAVORITE + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                DBContract.StreamFavoriteEntry.COLUMN_ID_STREAM + " INT," +
                DBContract.StreamFavoriteEntry.COLUMN_ID_PROFILE + " INT," +
                DBContract.StreamFavoriteEntry.COLUMN_ID_SERIE + " INT," +
                DBContract.StreamFavoriteEntry.COLUMN_DATE + " INT," +
                DBContract.StreamFavoriteEntry.COLUMN_SYNC + " INT NOT NULL DEFAULT 0," +
                DBContract.StreamFavoriteEntry.COLUMN_STREAM_TYPE + " TEXT)"
            private set
        var SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + DBContract.StreamFavoriteEntry.TABLE_NAME
            private set
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Table creation is delegated, so the schema actually created is whatever
        // DBContract.createSQL runs.
        DBContract.createSQL(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        DBContract.upgradeSQL(db, oldVersion, newVersion)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Without this override SQLiteOpenHelper throws on a version downgrade; here a downgrade
        // goes through the same DBContract path with oldVersion greater than newVersion.
        onUpgrade(db, oldVersion, newVersion)
    }

    @Throws(SQLiteConstraintException::class)
    fun insertList(favorites: ArrayList<StreamFavorite>): Boolean {
        val db = writableDatabase
        // All rows go in one transaction, so either the whole list is committed or, if an
        // exception escapes the loop, none of it is.
        db.beginTransaction()
        try {
            // One ContentValues is reused; each pass overwrites all seven keys, so no value from
            // the previous favorite is carried into the next row.
            val values = ContentValues()
            for (favorite in favorites) {
                values.put(DBContract.StreamFavoriteEntry.COLUMN_ID_STREAM_FAVORITE, favorite.id)
                values.put(DBContract.StreamFavoriteEntry.COLUMN_ID_PROFILE, favorite.idProfile)
                values.put(DBContract.StreamFavoriteEntry.COLUMN_ID_STREAM, favorite.idStream)
                values.put(DBContract.StreamFavoriteEntry.COLUMN_ID_SERIE, favorite.idSerie)
                values.put(DBContract.StreamFavoriteEntry.COLUMN_DATE, favorite.date)
                values.put(DBContract.StreamFavoriteEntry.COLUMN_STREAM_TYPE, favorite.streamType)
                values.put(DBContract.StreamFavoriteEntry.COLUMN_SYNC, favorite.sync)
                // The returned row id isn't checked, so the result only reflects whether an
                // SQLiteException escaped, not how many rows were stored.
                db.insert(DBContract.StreamFavoriteEntry.TABLE_NAME, null, values)
            }
            // An empty list reaches this line with no inserts and commits an empty transaction, so
            // the method returns true.
            db.setTransactionSuccessful()
        } catch (e: SQLiteException) {
            // The finally block still runs; since setTransactionSuccessful was skipped,
            // endTransaction rolls back every insert made so far.
            return false
        } finally {
            // endTransaction must come before close, because it commits or rolls back on this
            // connection.
            db.endTransaction()
            db.close()
        }
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun insert(streamFavorite: StreamFavorite): Boolean {
        val db = writableDatabase
        var result: Long = 0
        try {
            val values = ContentValues()
            // The favorite's own id is written as the primary key, so a second insert with an id
            // already in the table conflicts rather than getting a new autoincremented id.
            values.put(DBContract.StreamFavoriteEntry.COLUMN_ID_STREAM_FAVORITE, streamFavorite.id)
            values.put(DBContract.StreamFavoriteEntry.COLUMN_ID_PROFILE, streamFavorite.idProfile)
            values.put(DBContract.StreamFavoriteEntry.COLUMN_ID_STREAM, streamFavorite.idStream)
            values.put(DBContract.StreamFavoriteEntry.COLUMN_ID_SERIE, streamFavorite.idSerie)
            values.put(DBContract.StreamFavoriteEntry.COLUMN_DATE, streamFavorite.date)
            values.put(DBContract.StreamFavoriteEntry.COLUMN_STREAM_TYPE, streamFavorite.streamType)
            values.put(DBContract.StreamFavoriteEntry.COLUMN_SYNC, streamFavorite.sync)
            // insert yields the new row id or -1 when the row is rejected; for example a row
            // stored as id 5 makes the method return true, and -1 leaves it false.
            result = db.insert(DBContract.StreamFavoriteEntry.TABLE_NAME, null, values)
            Log.d(TAG, "Stream Favorite " + streamFavorite.idStream + " | " + streamFavorite.idSerie + " adicionada")
        } catch (e: SQLiteException) {
        } finally {
            db.close()
        }
        // result stays 0 if an SQLiteException was caught before the assignment, which also reads
        // as failure.
        return result > 0
    }

    @Throws(SQLiteConstraintException::class)
    fun update(streamFavorite: StreamFavorite): Boolean {
        val db = writableDatabase
        var result = 0
        try {
            val values = ContentValues()
            values.put(DBContract.StreamFavoriteEntry.COLUMN_ID_STREAM_FAVORITE, streamFavorite.id)
            values.put(DBContract.StreamFavoriteEntry.COLUMN_ID_PROFILE, streamFavorite.idProfile)
            values.put(DBContract.StreamFavoriteEntry.COLUMN_ID_STREAM, streamFavorite.idStream)
            values.put(DBContract.StreamFavoriteEntry.COLUMN_ID_SERIE, streamFavorite.idSerie)
            values.put(DBContract.StreamFavoriteEntry.COLUMN_DATE, streamFavorite.date)
            values.put(DBContract.StreamFavoriteEntry.COLUMN_STREAM_TYPE, streamFavorite.streamType)
            values.put(DBContract.StreamFavoriteEntry.COLUMN_SYNC, streamFavorite.sync)
            // Rows are matched by primary key only; the other columns, id included, are
            // overwritten with the favorite's values.
            val selection = DBContract.StreamFavoriteEntry.COLUMN_ID_STREAM_FAVORITE + " = ?"
            val selectionArgs = arrayOf("" + streamFavorite.id)
            // update returns the number of rows changed, so an id with no row gives 0 and the
            // method returns false.
            result = db.update(DBContract.StreamFavoriteEntry.TABLE_NAME, values, selection, selectionArgs)
            Log.d(TAG, "Stream Favorite " + streamFavorite.idStream + " | " + streamFavorite.idSerie+ " atualizada")
        } catch (e: SQLiteException) {
        } finally {
            db.close()
        }
        return if (result <= 0) false else true
    }

    @Throws(SQLiteConstraintException::class)
    fun deleteAll(idProfile: Int): Boolean {
        val db = writableDatabase
        var result = 0
        try {
            val selection = DBContract.StreamFavoriteEntry.COLUMN_ID_PROFILE + " = ?"
            val selectionArgs = arrayOf(idProfile.toString())
            // Removes every favorite of the profile; a profile with no rows gives a count of 0 and
            // returns false even though nothing failed.
            result = db.delete(DBContract.StreamFavoriteEntry.TABLE_NAME, selection, selectionArgs)
        } catch (e: SQLiteException) {
        } finally {
            db.close()
        }
        return if (result <= 0) false else true
    }

    @Throws(SQLiteConstraintException::class)
    fun delete(idStream: Int, idProfile: Int): Boolean {
        val db = writableDatabase
        var result = 0
        try {
            // Both conditions must match, so the same stream favorited by another profile is
            // untouched, while several rows for one stream and profile are all removed.
            val selection = DBContract.StreamFavoriteEntry.COLUMN_ID_STREAM + " = ? AND " + DBContract.StreamFavoriteEntry.COLUMN_ID_PROFILE + " = ?"
            val selectionArgs = arrayOf(idStream.toString(), idProfile.toString())
            result = db.delete(DBContract.StreamFavoriteEntry.TABLE_NAME, selection, selectionArgs)
            // This log line is written whatever the count, including when no row was deleted.
            Log.d(TAG, "Stream Favorite " + idStream + " removida")
        } catch (e: SQLiteException) {
        } finally {
            db.close()
        }
        return if (result <= 0) false else true
    }

    @Throws(SQLiteConstraintException::class)
    fun deleteSerie(idSerie: Int, idProfile: Int): Boolean {
        val db = writableDatabase
        var result = 0
        try {
            // Same pair of filters as delete, but keyed on the series column instead of the stream
            // column.
            val selection = DBContract.StreamFavoriteEntry.COLUMN_ID_SERIE + " = ? AND " + DBContract.StreamFavoriteEntry.COLUMN_ID_PROFILE + " = ?"
            val selectionArgs = arrayOf(idSerie.toString(), idProfile.toString())
            result = db.delete(DBContract.StreamFavoriteEntry.TABLE_NAME, selection, selectionArgs)
            Log.d(TAG, "Stream Favorite " + idSerie + " removida")
        } catch (e: SQLiteException) {
        } finally {
            db.close()
        }
        return if (result <= 0) false else true
    }

    fun find(idStream: Int, idProfile: Int): StreamFavorite? {
        // The writable handle is used for reading as well; it is closed in finally like the ones
        // the write methods open.
        val db = writableDatabase
        var c: Cursor? = null
        var favorite: StreamFavorite? = null
        val args = arrayOf(idStream.toString(), idProfile.toString())
        try {
            c = db.rawQuery("SELECT * FROM " + DBContract.StreamFavoriteEntry.TABLE_NAME + " WHERE " +
                    DBContract.StreamFavoriteEntry.COLUMN_ID_STREAM + "= ?  AND " +
                    DBContract.StreamFavoriteEntry.COLUMN_ID_PROFILE + "= ? ", args)
            if (c == null) {
                // NullPointerException isn't an SQLiteException, so it escapes the catch below and
                // reaches the caller once finally has closed the database.
                throw NullPointerException()
            }
            // Only the first matching row is read; if several rows share the stream and profile,
            // the rest are ignored, and with none the method returns null.
            if (c.moveToFirst()) {
                favorite = parseEntry(c)
            }
        } catch (e: SQLiteException) {
        } finally {
            c?.close()
            db.close()
        }
        return favorite
    }

    fun findBySerie(idSerie: Int, idProfile: Int): StreamFavorite? {
        val db = writableDatabase
        var c: Cursor? = null
        var favorite: StreamFavorite? = null
        val args = arrayOf(idSerie.toString(), idProfile.toString())
        try {
            // Same lookup as find, keyed on the series column, returning the first match or null.
            c = db.rawQuery("SELECT * FROM " + DBContract.StreamFavoriteEntry.TABLE_NAME + " WHERE " + DBContract.StreamFavoriteEntry.COLUMN_ID_SERIE + "= ?  AND " + DBContract.StreamFavoriteEntry.COLUMN_ID_PROFILE + "= ? ", args)
            if (c == null) {
                throw NullPointerException()
            }
            if (c.moveToFirst()) {
                favorite = parseEntry(c)
            }
        } catch (e: SQLiteException) {
        } finally {
            c?.close()
            db.close()
        }
        return favorite
    }


    fun list(): ArrayList<StreamFavorite> {
        val favorites = ArrayList<StreamFavorite>()
        val db = writableDatabase
        var c: Cursor? = null
        try {
            // No ORDER BY here, so rows come back in whatever order SQLite yields them, across all
            // profiles.
            c = db.rawQuery("select * from " + DBContract.StreamFavoriteEntry.TABLE_NAME, null)
            if (c == null) {
                throw NullPointerException()
            }
            if (c.moveToFirst()) {
                // Walks from the first row to past the last; an empty table fails moveToFirst and
                // the empty list is returned.
                while (!c.isAfterLast) {
                    favorites.add(parseEntry(c))
                    c.moveToNext()
                }
            }
        } catch (e: SQLiteException) {
        } finally {
            c?.close()
            db.close()
        }
        return favorites
    }

    fun list(idProfile: Int): ArrayList<StreamFavorite> {
        val favorites = ArrayList<StreamFavorite>()
        val db = writableDatabase
        var c: Cursor? = null
        val args = arrayOf(idProfile.toString())
        try {
            // Sorted by the date column descending, so the largest stored date comes first in the
            // list.
            c = db.rawQuery(
                    "select * from " + DBContract.StreamFavoriteEntry.TABLE_NAME + " WHERE " + DBContract.StreamFavoriteEntry.COLUMN_ID_PROFILE + "= ?  ORDER BY " + DBContract.StreamFavoriteEntry.COLUMN_DATE + " DESC"
                    , args)
            if (c == null) {
                throw NullPointerException()
            }
            if (c.moveToFirst()) {
                while (!c.isAfterLast) {
                    favorites.add(parseEntry(c))
                    c.moveToNext()
                }
            }
        } catch (e: SQLiteException) {
        } finally {
            c?.close()
            db.close()
        }
        return favorites
    }

    fun list(idProfile: Int, type: String): ArrayList<StreamFavorite> {
        val favorites = ArrayList<StreamFavorite>()
        val db = writableDatabase
        var c: Cursor? = null
        val args = arrayOf(idProfile.toString(), type)
        try {
            // Same as the profile listing, but also filtered on the stream type text, which must
            // match exactly.
            c = db.rawQuery(
                    "select * from " + DBContract.StreamFavoriteEntry.TABLE_NAME + " WHERE " + DBContract.StreamFavoriteEntry.COLUMN_ID_PROFILE + "= ?  AND " +
                            DBContract.StreamFavoriteEntry.COLUMN_STREAM_TYPE + "= ? " +
                            " ORDER BY " + DBContract.StreamFavoriteEntry.COLUMN_DATE + " DESC"
                    , args)
            if (c == null) {
                throw NullPointerException()
            }
            if (c.moveToFirst()) {
                while (!c.isAfterLast) {
                    favorites.add(parseEntry(c))
                    c.moveToNext()
                }
            }
        } catch (e: SQLiteException) {
        } finally {
            c?.close()
            db.close()
        }
        return favorites
    }


    private fun parseEntry(c: Cursor): StreamFavorite {
        // Columns are looked up by name each time, so the order of columns in the table doesn't
        // matter to this method.
        val idStreamFavorite = c.getInt(c.getColumnIndex(DBContract.StreamFavoriteEntry.COLUMN_ID_STREAM_FAVORITE))
        val idStream = c.getInt(c.getColumnIndex(DBContract.StreamFavoriteEntry.COLUMN_ID_STREAM))
        val idProfile = c.getInt(c.getColumnIndex(DBContract.StreamFavoriteEntry.COLUMN_ID_PROFILE))
        // getInt on a NULL value yields 0, so a row stored without a series id reads back with
        // idSerie 0.
        val idSerie = c.getInt(c.getColumnIndex(DBContract.StreamFavoriteEntry.COLUMN_ID_SERIE))
        val date = c.getLong(c.getColumnIndex(DBContract.StreamFavoriteEntry.COLUMN_DATE))
        val streamType = c.getString(c.getColumnIndex(DBContract.StreamFavoriteEntry.COLUMN_STREAM_TYPE))
        // Stored as an integer and turned into a Boolean: 1 gives true, 0 gives false.
        val sync = c.getInt(c.getColumnIndex(DBContract.StreamFavoriteEntry.COLUMN_SYNC)) > 0
        // The constructor takes idSerie before idProfile, unlike the order the columns are read
        // above, so a change to either signature has to keep these arguments aligned.
        return StreamFavorite(idStreamFavorite, idStream, idSerie, idProfile, date, streamType, sync)
    }
}
