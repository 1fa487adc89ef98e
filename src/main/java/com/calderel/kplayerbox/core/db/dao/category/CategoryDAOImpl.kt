/*
 * Stores Category objects in one SQLite table; each row holds the id and update date as columns
 * beside the whole object serialized to JSON by Jackson. Writes fill those three columns, while
 * reads deserialize only the JSON column through parseEntry. Each public method opens the writable
 * database and closes it in its finally block, so no call keeps a handle open for the next. Schema
 * creation and upgrades go through DBContract, which LiveDAOImpl also uses with the same database
 * name and version.
 */
package com.calderel.kplayerbox.core.db.dao.category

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
import com.calderel.kplayerbox.core.db.DBContract.CategoryEntry
import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.util.JsonObjectMapper

class CategoryDAOImpl : SQLiteOpenHelper(App.mainContext, DBContract.DATABASE_NAME, null, DBContract.DATABASE_VERSION) {
    private val jsonMapper = JsonObjectMapper.mapper
    /**
     * Carries the Category type to Jackson's readValue in parseEntry.
     */
    private val jsonType = object : TypeReference<Category>() {}

    override fun onCreate(db: SQLiteDatabase) {
        DBContract.createSQL(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        DBContract.upgradeSQL(db, oldVersion, newVersion)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A lower stored version is sent through the same DBContract.upgradeSQL with both numbers
        // unchanged, instead of the platform default, which throws on downgrade.
        onUpgrade(db, oldVersion, newVersion)
    }

    /**
     * Inserts the whole list in one transaction. SQLiteDatabase.insert signals a failed row, such
     * as a duplicate id, by returning -1 instead of throwing, so that row is skipped and the
     * others still commit. A JsonProcessingException from serialization is not caught; finally
     * rolls the batch back and closes the database before it propagates.
     */
    @Throws(SQLiteConstraintException::class)
    fun insertList(categories: ArrayList<Category>): Boolean {
        val db = writableDatabase

        db.beginTransaction()
        try {
            for (category in categories) {
                val values = ContentValues()
                values.put(CategoryEntry.COLUMN_ID_CATEGORY, category.id)
                values.put(CategoryEntry.COLUMN_UPDATE_DATE, category.updateDate)
                values.put(CategoryEntry.COLUMN_JSON, jsonMapper.writeValueAsString(category))

                db.insert(CategoryEntry.TABLE_NAME, null, values)
            }

            // Skipped when an SQLiteException leaves the loop, so endTransaction then rolls back
            // every row already inserted; the method then returns false.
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
     * The result is true when the new row id is positive, since insert returns -1 on failure. The
     * key column is declared INT, not INTEGER, so it is not a rowid alias, and the returned number
     * is SQLite's rowid, not category.id.
     */
    @Throws(SQLiteConstraintException::class, JsonProcessingException::class)
    fun insert(category: Category): Boolean {
        val db = writableDatabase

        return try {

            val values = ContentValues()
            values.put(CategoryEntry.COLUMN_ID_CATEGORY, category.id)
            values.put(CategoryEntry.COLUMN_UPDATE_DATE, category.updateDate)
            values.put(CategoryEntry.COLUMN_JSON, jsonMapper.writeValueAsString(category))

            db.insert(CategoryEntry.TABLE_NAME, null, values) > 0
        } catch (e: SQLiteException) {
            false
        } finally {
            db.close()
        }
    }

    /**
     * Rewrites the row whose id equals category.id. It returns false when no row matched, because
     * the changed-row count is then 0, and it never inserts a missing category.
     */
    @Throws(SQLiteConstraintException::class, JsonProcessingException::class)
    fun update(category: Category): Boolean {
        val db = writableDatabase

        return try {
            val values = ContentValues()
            values.put(CategoryEntry.COLUMN_ID_CATEGORY, category.id)
            values.put(CategoryEntry.COLUMN_UPDATE_DATE, category.updateDate)
            values.put(CategoryEntry.COLUMN_JSON, jsonMapper.writeValueAsString(category))
            val selection = CategoryEntry.COLUMN_ID_CATEGORY + " = ?"
            val selectionArgs = arrayOf(category.id.toString())

            db.update(CategoryEntry.TABLE_NAME, values, selection, selectionArgs) > 0
        } catch (e: SQLiteException) {
            false
        } finally {
            db.close()
        }
    }

    @Throws(SQLiteConstraintException::class)
    fun deleteAll(): Boolean {
        val db = writableDatabase
        return try {

            // Also false on an already empty table, because zero rows were deleted.
            db.delete(CategoryEntry.TABLE_NAME, null, null) > 0
        } catch (e: SQLiteException) {
            false
        } finally {
            db.close()
        }
    }

    @Throws(SQLiteConstraintException::class)
    fun delete(id: Int): Boolean {
        val db = writableDatabase

        return try {
            val selection = CategoryEntry.COLUMN_ID_CATEGORY + " = ?"
            val selectionArgs = arrayOf("" + id)

            db.delete(CategoryEntry.TABLE_NAME, selection, selectionArgs) > 0
        } catch (e: SQLiteException) {
            false
        } finally {
            db.close()
        }
    }

    /**
     * The id is the primary key, so at most one row matches; the result is null when none does or
     * when the query raises SQLiteException.
     */
    fun find(id: Int): Category? {
        val db = writableDatabase
        var result: Category? = null
        var cursor: Cursor? = null
        val selectionArgs = arrayOf<String>(id.toString())
        try {
            cursor = db.rawQuery("SELECT * FROM " + CategoryEntry.TABLE_NAME + " WHERE " + CategoryEntry.COLUMN_ID_CATEGORY + "= ? ", selectionArgs)
            if (cursor == null) {
                throw NullPointerException()
            }
            if (cursor.moveToFirst()) {
                result = parseEntry(cursor)
            }
        } catch (ignore: SQLiteException) {
        } finally {
            cursor?.close()
            db.close()
        }

        return result
    }

    /**
     * An empty table gives an empty list; after an SQLiteException partway through, the entries
     * parsed so far are returned.
     */
    fun list(): ArrayList<Category> {
        val result = ArrayList<Category>()
        val db = writableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery("select * from " + CategoryEntry.TABLE_NAME, null)
            if (cursor == null) {
                throw NullPointerException()
            }
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    result.add(parseEntry(cursor))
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
     * Rebuilds the object from the JSON text alone; the id and update date columns are not read.
     */
    private fun parseEntry(cursor: Cursor): Category {
        val json = cursor.getString(cursor.getColumnIndex(CategoryEntry.COLUMN_JSON))
        return jsonMapper.readValue(json, jsonType)
    }

    companion object {
        private const val TAG = "CategoryDAOImpl"

        /**
         * Makes the id the primary key, so a second row with the same id is rejected; IF NOT
         * EXISTS lets the statement run again without error.
         */
        val SQL_CREATE_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + CategoryEntry.TABLE_NAME + " (" +
                        CategoryEntry.COLUMN_ID_CATEGORY + " INT PRIMARY KEY," +
                        CategoryEntry.COLUMN_UPDATE_DATE + " TEXT," +
                        CategoryEntry.COLUMN_JSON + " TEXT)"

        val SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + CategoryEntry.TABLE_NAME
    }
}
