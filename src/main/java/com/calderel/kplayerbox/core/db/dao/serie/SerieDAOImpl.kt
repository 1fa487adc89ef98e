/*
 * Keeps series in one SQLite table, each row keyed by the series id and holding its update date
 * and the whole object written as JSON by the shared Jackson mapper. Writes serialize the object.
 * Reads fetch only the JSON column and turn it back into a Serie for list or a SerieDetail for
 * find, so both views come from the same rows. Each public method opens the writable database and
 * closes it in a finally block, so no connection is kept between calls. A caught SQLiteException
 * becomes a false, null or empty-list result, and schema creation and migration are handed to
 * DBContract.
 */
package com.calderel.kplayerbox.core.db.dao.serie

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.calderel.kplayerbox.App
import com.calderel.kplayerbox.core.db.DBContract
import com.calderel.kplayerbox.core.db.DBContract.SerieEntry
import com.calderel.kplayerbox.core.model.Serie
import com.calderel.kplayerbox.core.model.SerieDetail
import com.calderel.kplayerbox.core.util.JsonObjectMapper
import java.util.ArrayList

/**
 * The helper's context comes from App.mainContext, so that must be available whenever this class
 * is constructed.
 */
class SerieDAOImpl() : SQLiteOpenHelper(App.mainContext, DBContract.DATABASE_NAME, null, DBContract.DATABASE_VERSION) {

    companion object {
        private const val TAG = "SerieDAOImpl"

        /**
         * The id column is INTEGER PRIMARY KEY, so a second row with an id that is already stored
         * breaks the constraint; the date and JSON are plain text.
         */
        val SQL_CREATE_ENTRIES = ("CREATE TABLE IF NOT EXISTS " + SerieEntry.TABLE_NAME + " (" +
                SerieEntry.COLUMN_ID_SERIE + " INTEGER PRIMARY KEY," +
                SerieEntry.COLUMN_UPDATE_DATE + " TEXT," +
                SerieEntry.COLUMN_JSON + " TEXT)")

        val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + SerieEntry.TABLE_NAME
    }

    private val jsonMapper: ObjectMapper
    private val jsonType: TypeReference<Serie>
    private val jsonTypeDetail: TypeReference<SerieDetail>

    init{
        jsonMapper = JsonObjectMapper.mapper
        // The anonymous TypeReference subclasses keep the generic target type at runtime so
        // Jackson knows what to build; they are made once and reused by every read.
        jsonType = object : TypeReference<Serie>() {

        }
        jsonTypeDetail = object : TypeReference<SerieDetail>() {

        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        DBContract.createSQL(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        DBContract.upgradeSQL(db, oldVersion, newVersion)
    }

    // Downgrades go through the same migration path as upgrades
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    @Throws(SQLiteConstraintException::class)
    fun insertList(series: ArrayList<SerieDetail>): Boolean {
        val db = writableDatabase
        // All rows commit together at endTransaction only if setTransactionSuccessful was reached;
        // any exception before that rolls the whole list back.
        db.beginTransaction()
        try {
            // One ContentValues is reused, and each put overwrites the same three keys, so every
            // row gets only the current serie's values.
            val contentValues = ContentValues()
            for (serie in series) {
                contentValues.put(SerieEntry.COLUMN_ID_SERIE, serie.id)
                contentValues.put(SerieEntry.COLUMN_UPDATE_DATE, serie.updateDate)
                // A JsonProcessingException here is not caught, but finally still ends the
                // uncommitted transaction and closes the database before it propagates.
                contentValues.put(SerieEntry.COLUMN_JSON, jsonMapper.writeValueAsString(serie))

                // SQLiteDatabase.insert reports a failed row, such as a duplicate id, by returning
                // -1 instead of throwing, so the loop moves on to the next serie.
                db.insert(SerieEntry.TABLE_NAME, null, contentValues)
            }

            db.setTransactionSuccessful()
        } catch (e: SQLiteException) {
            // The finally block runs before this false is returned, so the rollback and close
            // still happen.
            return false
        } finally {
            db.endTransaction()
            db.close()
        }
        // Returns true whenever no SQLiteException rolled the list back, whatever the number of
        // rows stored.
        return true
    }

    @Throws(SQLiteConstraintException::class, JsonProcessingException::class)
    fun insert(serie: SerieDetail): Boolean {
        var inserted: Long = 0

        val db = writableDatabase
        try {
            val contentValues = ContentValues()
            contentValues.put(SerieEntry.COLUMN_ID_SERIE, serie.id)
            contentValues.put(SerieEntry.COLUMN_UPDATE_DATE, serie.updateDate)
            contentValues.put(SerieEntry.COLUMN_JSON, jsonMapper.writeValueAsString(serie))
            // insert gives the new row id, or -1 on failure; if an exception is caught, inserted
            // keeps its starting 0, and either case yields false.
            inserted = db.insert(SerieEntry.TABLE_NAME, null, contentValues)
        } catch (e: SQLiteException) {
        } finally {
            db.close()
        }
        return inserted > 0
    }

    @Throws(SQLiteConstraintException::class, JsonProcessingException::class)
    fun update(serie: Serie): Boolean {
        var updated = 0

        val db = writableDatabase
        try {
            val contentValues = ContentValues()
            contentValues.put(SerieEntry.COLUMN_ID_SERIE, serie.id)
            contentValues.put(SerieEntry.COLUMN_UPDATE_DATE, serie.updateDate)
            contentValues.put(SerieEntry.COLUMN_JSON, jsonMapper.writeValueAsString(serie))

            // The row is matched by id, and the id column is rewritten with the same value; if no
            // row has that id, update counts 0 and the method returns false.
            val where = SerieEntry.COLUMN_ID_SERIE + " = ?"
            val whereArgs = arrayOf<String>(serie.id.toString())

            updated = db.update(SerieEntry.TABLE_NAME, contentValues, where, whereArgs)
        } catch (e: SQLiteException) {
        } finally {
            db.close()
        }
        return updated > 0
    }

    @Throws(SQLiteConstraintException::class)
    fun deleteAll(): Boolean {
        val db = writableDatabase
        var deleted = 0
        try {
            // A null where clause removes every row, and delete returns the count, so an already
            // empty table yields false.
            deleted = db.delete(SerieEntry.TABLE_NAME, null, null)
        } catch (e: SQLiteException) {
        } finally {
            db.close()
        }
        return deleted > 0
    }

    @Throws(SQLiteConstraintException::class)
    fun delete(id: Int): Boolean {
        val db = writableDatabase
        var deleted = 0
        try {
            val where = SerieEntry.COLUMN_ID_SERIE + " = ?"
            val whereArgs = arrayOf<String>(id.toString())

            // Returns false when no row had this id, because delete then counts 0 rows.
            deleted = db.delete(SerieEntry.TABLE_NAME, where, whereArgs)
        } catch (e: SQLiteException) {
        } finally {
            db.close()
        }
        return deleted > 0
    }

    fun find(id: Int): SerieDetail? {
        val db = writableDatabase
        var serie: SerieDetail? = null
        var cursor: Cursor? = null
        val selectionArgs = arrayOf<String>(id.toString())

        try {
            cursor = db.rawQuery("SELECT * FROM " + SerieEntry.TABLE_NAME + " WHERE " + SerieEntry.COLUMN_ID_SERIE + "= ? ", selectionArgs)
            if (cursor != null) {
                // At most one row can match because id is the primary key; when none does,
                // moveToFirst fails and serie stays null.
                if (cursor.moveToFirst()) {
                    serie = parseSerieDetailEntry(cursor)
                }
            } else
                throw NullPointerException()
        } catch (e: SQLiteException) {
        } finally {
            cursor?.close()
            db.close()
        }
        return serie
    }

    fun list(): ArrayList<Serie> {
        val elements = ArrayList<Serie>()
        val db = writableDatabase
        var cursor: Cursor? = null

        try {
            cursor = db.rawQuery("SELECT * FROM " + SerieEntry.TABLE_NAME, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Reads from the first row until the cursor passes the last one, so an empty
                    // table returns an empty list.
                    while (!cursor.isAfterLast) {
                        elements.add(parseSerieEntry(cursor))
                        cursor.moveToNext()
                    }
                }
            } else
                throw NullPointerException()
        } catch (e: SQLiteException) {
        } finally {
            cursor?.close()
            db.close()
        }
        return elements
    }

    private fun parseSerieDetailEntry(cursor: Cursor): SerieDetail {
        val index = cursor.getColumnIndex(SerieEntry.COLUMN_JSON)
        val json: String = cursor.getString(index)

        // Jackson read errors are not SQLiteExceptions, so they leave find or list after their
        // finally blocks close the cursor and database.
        return jsonMapper.readValue(json, jsonTypeDetail)
    }

    private fun parseSerieEntry(cursor: Cursor): Serie {
        val index = cursor.getColumnIndex(SerieEntry.COLUMN_JSON)
        val json: String = cursor.getString(index)

        return jsonMapper.readValue(json, jsonType)
    }
}
