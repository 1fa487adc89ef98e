/*
 * Stores Movie objects in one SQLite table, one row per movie, keyed by its id, with its update
 * date and the whole object serialized as JSON text. Every write builds the three columns and
 * serializes the Movie with the shared Jackson mapper. Every read uses only the JSON column, which
 * parseMovieEntry turns back into a Movie. Each public method opens the writable database and
 * closes it in its finally block, so no connection is held between calls. SQLiteException is
 * caught and becomes a false, null or empty result, while table creation and version changes go to
 * DBContract.
 */
package com.calderel.kplayerbox.core.db.dao.movie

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
import com.calderel.kplayerbox.core.db.DBContract.MovieEntry
import com.calderel.kplayerbox.core.model.Movie
import com.calderel.kplayerbox.core.util.JsonObjectMapper

class MovieDAOImpl : SQLiteOpenHelper(App.mainContext, DBContract.DATABASE_NAME, null, DBContract.DATABASE_VERSION) {

    private val jsonMapper: ObjectMapper = JsonObjectMapper.mapper
    /**
     * Keeps the Movie type for readValue, so parseMovieEntry gets a Movie back and not an untyped
     * map.
     */
    private val jsonType = object : TypeReference<Movie>() {}

    companion object {
        private const val TAG = "MovieDAOImpl"

        /**
         * Companion property initializers and init blocks run in the order written, so the init
         * below replaces this literal with the same statement built from the MovieEntry names.
         */
        var SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS movie (" +
                "id_movie INTEGER PRIMARY KEY," +
                "update_date TEXT," +
                "json TEXT)"
            private set

        init {
            with(MovieEntry) {
                SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                        "$COLUMN_ID_MOVIE INTEGER PRIMARY KEY," +
                        "$COLUMN_UPDATE_DATE TEXT," +
                        "$COLUMN_JSON TEXT)"
            }
        }

        /**
         * Like SQL_CREATE_ENTRIES, the init that follows replaces this literal with a statement
         * built from MovieEntry.TABLE_NAME.
         */
        var SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS movie"
            private set

        init {
            with(MovieEntry) {
                SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS $TABLE_NAME"
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        DBContract.createSQL(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            DBContract.upgradeSQL(db, oldVersion, newVersion)

    /**
     * SQLiteOpenHelper throws on a downgrade by default, so downgrades are sent to
     * DBContract.upgradeSQL as well.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = onUpgrade(db, oldVersion, newVersion)

    @Throws(SQLiteConstraintException::class)
    fun insertList(movies: ArrayList<Movie>): Boolean {
        var db = this.writableDatabase
         // All rows are committed together. endTransaction commits only if
         // setTransactionSuccessful was reached, and otherwise rolls every insert back.
         db.beginTransaction()
        try {
            // One ContentValues is reused for every movie. Each pass puts the same three keys
            // again, so no values from the previous movie remain.
            val values = ContentValues()
            for (movie in movies) {
                with(MovieEntry) {
                    values.put(COLUMN_ID_MOVIE, movie.id)
                    values.put(COLUMN_UPDATE_DATE, movie.updateDate)
                    values.put(COLUMN_JSON, jsonMapper.writeValueAsString(movie))

                    // insert reports a failed row by returning -1 instead of throwing, so the loop
                    // goes on to the remaining movies.
                    db.insert(TABLE_NAME, null, values)
                }
            }
            db.setTransactionSuccessful()
        } catch (e: SQLiteException) {
            // The finally block still runs first. endTransaction without the success mark discards
            // the whole batch.
            return false
        } finally {
            db.endTransaction()
            db.close()
        }

        return true
    }

    @Throws(SQLiteConstraintException::class, JsonProcessingException::class)
    fun insert(movie: Movie): Boolean {
        var db = this.writableDatabase
        // insert returns the new rowid, and for an INTEGER PRIMARY KEY column this is the id
        // itself, for example 42. The return check below tests that value.
        var result = -1L
        try {
            val values = ContentValues()
            with(MovieEntry) {
                values.put(COLUMN_ID_MOVIE, movie.id)
                values.put(COLUMN_UPDATE_DATE, movie.updateDate)
                values.put(COLUMN_JSON, jsonMapper.writeValueAsString(movie))

                result = db.insert(TABLE_NAME, null, values)
            }

        } catch (e: SQLiteException) {

        } finally {
            db.close()
        }

        return if (result > 0) true else false
    }

    @Throws(SQLiteConstraintException::class, JsonProcessingException::class)
    fun update(movie: Movie): Boolean {
        var db = this.writableDatabase
        // update returns the number of matched rows. A movie id that is not stored gives 0, so the
        // method returns false and inserts nothing.
        var result = -1
        try {
            val values = ContentValues()
            with(MovieEntry) {
                values.put(COLUMN_ID_MOVIE, movie.id)
                values.put(COLUMN_UPDATE_DATE, movie.updateDate)
                values.put(COLUMN_JSON, jsonMapper.writeValueAsString(movie))

                val selection = "$COLUMN_ID_MOVIE = ?"
                val selectionArgs = arrayOf(movie.id.toString())

                result = db.update(TABLE_NAME,
                        values,
                        selection,
                        selectionArgs)
            }

        } catch (e: SQLiteException) {

        } finally {
            db.close()
        }
        return if (result > 0) true else false
    }

    @Throws(SQLiteConstraintException::class)
    fun deleteAll(): Boolean {
        val db = writableDatabase
        var deletedRows = -1

        try {
            deletedRows = db.delete(DBContract.MovieEntry.TABLE_NAME, null, null)
        } catch (e: SQLiteException) {

        } finally {
            db.close()
        }

        // An already empty table deletes 0 rows and also gives false, the same as a caught error.
        return if (deletedRows > 0) true else false
    }

    @Throws(SQLiteConstraintException::class)
    fun delete(id: Int): Boolean {
        val db = writableDatabase
        var deleteRows = -1

        try {
            val selection = "${DBContract.MovieEntry.COLUMN_ID_MOVIE} = ?"
            val selectionArgs = arrayOf(id.toString())

            // With the id bound as a selection argument, at most one row matches, because id_movie
            // is the primary key.
            deleteRows = db.delete(DBContract.MovieEntry.TABLE_NAME, selection, selectionArgs)
        } catch (e: SQLiteException) {

        } finally {
            db.close()
        }

        return if (deleteRows > 0) true else false
    }

    fun find(id: Int): Movie? {
        var movie: Movie? = null
        var db = this.writableDatabase
        var cursor: Cursor? = null

        try {
            val selectionArgs = arrayOf(id.toString())

            // The id is bound through the ? placeholder and is not spliced into the SQL text.
            cursor = db.rawQuery("SELECT * FROM ${DBContract.MovieEntry.TABLE_NAME} WHERE ${DBContract.MovieEntry.COLUMN_ID_MOVIE}= ? ", selectionArgs)
            when (cursor) {
                null -> throw NullPointerException()
            }

            // Only the first row is read, which is enough because the id is the primary key. With
            // no match, movie stays null.
            if (cursor.moveToFirst()) movie = parseMovieEntry(cursor)
        } catch (e: SQLiteException) {

        } finally {
            cursor?.close()
            db.close()
        }
        return movie
    }

    fun list(): ArrayList<Movie> {
        val movies = ArrayList<Movie>()
        val db = this.writableDatabase
        var cursor: Cursor? = null

        try {
            cursor = db.rawQuery("SELECT * FROM ${DBContract.MovieEntry.TABLE_NAME}", null)
            when (cursor) {
                null -> throw NullPointerException()
            }
            if (cursor.moveToFirst()) {
                // Each row is parsed and then the cursor is advanced, until it passes the last
                // row. An empty table skips the loop and returns an empty list.
                while (!cursor.isAfterLast) {
                    movies.add(parseMovieEntry(cursor))

                    cursor.moveToNext()
                }
            }
        } catch (e: SQLiteException) {

        } finally {
            cursor?.close()
            db.close()
        }
        return movies
    }

    private fun parseMovieEntry(cursor: Cursor): Movie {
        // Only the JSON column is read, and the stored id and update_date are not used. A
        // JsonProcessingException from readValue is not a SQLiteException, so it leaves find or
        // list after their finally blocks close the cursor and database.
        val json = cursor.getString(cursor.getColumnIndex(DBContract.MovieEntry.COLUMN_JSON))
        return jsonMapper.readValue(json, jsonType)
    }
}
