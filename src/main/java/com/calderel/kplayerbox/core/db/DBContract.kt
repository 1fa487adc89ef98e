/*
 * Defines the names of the app's SQLite tables and columns, and the routines that build or rebuild
 * those tables when the database is first created or its version rises. createSQL runs every DAO's
 * create statement on an empty database. upgradeSQL always rebuilds the category, live, movie and
 * serie tables, then adds steps chosen by how old the installed schema is. Both routines set the
 * shared HAS_UPDATE flag, which nothing here resets. The nested Entry classes hold the table and
 * column strings that the upgrade statements use.
 */
package com.calderel.kplayerbox.core.db

import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns
import android.util.Log
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.db.dao.category.CategoryDAOImpl
import com.calderel.kplayerbox.core.db.dao.live.LiveDAOImpl
import com.calderel.kplayerbox.core.db.dao.movie.MovieDAOImpl
import com.calderel.kplayerbox.core.db.dao.profile.ProfileDAOImpl
import com.calderel.kplayerbox.core.db.dao.serie.SerieDAOImpl
import com.calderel.kplayerbox.core.db.dao.stream.favorite.StreamFavoriteDAOImpl
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.mainContext
import com.calderel.kplayerbox.prefs

class DBContract {
    companion object {
        val TAG = "DBContract"
        /**
         * Raising this number makes upgradeSQL run on existing installs, with the stored version
         * as oldVersion. The step thresholds 1, 3 and 8 all sit below 9, so each of them is
         * reachable.
         */
        val DATABASE_VERSION = 9
        val DATABASE_NAME = "kplayerbox.db"

        /**
         * A process-wide flag set to true by createSQL and upgradeSQL. It stays true for the rest
         * of the process, because no code in this class sets it back to false.
         */
        var HAS_UPDATE = false

        /**
         * Creates all seven tables in their current shape, so none of the upgradeFrom steps run
         * here. The preference defaults written by upgradeFromV8 are not set on this path either.
         */
        fun createSQL(db: SQLiteDatabase) {
            Log.d(TAG, "createSQL CALLED")
            HAS_UPDATE = true
            db.execSQL(CategoryDAOImpl.SQL_CREATE_ENTRIES)
            db.execSQL(LiveDAOImpl.SQL_CREATE_ENTRIES)
            db.execSQL(MovieDAOImpl.SQL_CREATE_ENTRIES)
            db.execSQL(SerieDAOImpl.SQL_CREATE_ENTRIES)
            db.execSQL(StreamHistoryDAOImpl.SQL_CREATE_ENTRIES)
            db.execSQL(StreamFavoriteDAOImpl.SQL_CREATE_ENTRIES)
            db.execSQL(ProfileDAOImpl.SQL_CREATE_ENTRIES)
        }

        /**
         * Drops and recreates the four catalog tables on every upgrade, whatever oldVersion is, so
         * their cached rows are lost. The checks that follow are separate ifs, not else-ifs, so
         * older versions run every step that applies, in order. For example, oldVersion 1 runs V1,
         * V3 and V8; oldVersion 2 runs V3 and V8; oldVersion 5 runs only V8.
         */
        fun upgradeSQL(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            Log.d(TAG, "upgradeSQL CALLED")
            HAS_UPDATE = true
            db.execSQL(CategoryDAOImpl.SQL_DELETE_ENTRIES)
            db.execSQL(CategoryDAOImpl.SQL_CREATE_ENTRIES)
            db.execSQL(LiveDAOImpl.SQL_DELETE_ENTRIES)
            db.execSQL(LiveDAOImpl.SQL_CREATE_ENTRIES)
            db.execSQL(MovieDAOImpl.SQL_DELETE_ENTRIES)
            db.execSQL(MovieDAOImpl.SQL_CREATE_ENTRIES)
            db.execSQL(SerieDAOImpl.SQL_DELETE_ENTRIES)
            db.execSQL(SerieDAOImpl.SQL_CREATE_ENTRIES)

            if (oldVersion <= 1) {
                upgradeFromV1(db)
            }

            if (oldVersion <= 3) {
                upgradeFromV3(db)
            }

            if (oldVersion <= 8) {
                upgradeFromV8(db)
            }
        }

        /**
         * Writes default player choices and auto-update switches, read from app resources through
         * the global mainContext, into prefs. Any values already stored under these keys are
         * overwritten. The statements do not touch the database.
         */
        private fun upgradeFromV8(db: SQLiteDatabase) {
            val DEFAULT_PLAYER_PREFERRED_LIVE = mainContext.resources.getString(R.string.DEFAULT_PLAYER_PREFERRED_LIVE)
            prefs.setPref("PLAYER_PREFERRED_LIVE", DEFAULT_PLAYER_PREFERRED_LIVE)

            val DEFAULT_PLAYER_PREFERRED_VOD_MOVIE = mainContext.getString(R.string.DEFAULT_PLAYER_PREFERRED_VOD_MOVIE)
            prefs.setPref("PLAYER_PREFERRED_VOD_MOVIE", DEFAULT_PLAYER_PREFERRED_VOD_MOVIE)

            val DEFAULT_PLAYER_PREFERRED_VOD_SERIE = mainContext.getString(R.string.DEFAULT_PLAYER_PREFERRED_VOD_SERIE)
            prefs.setPref("PLAYER_PREFERRED_VOD_SERIE", DEFAULT_PLAYER_PREFERRED_VOD_SERIE)

            val DEFAULT_EPG_AUTO_UPDATE_STATUS = mainContext.resources.getBoolean(R.bool.DEFAULT_EPG_AUTO_UPDATE_STATUS)
            prefs.setPref("EPG_AUTO_UPDATE_STATUS", DEFAULT_EPG_AUTO_UPDATE_STATUS)

            val DEFAULT_APP_AUTO_UPDATE_STATUS = mainContext.resources.getBoolean(R.bool.DEFAULT_APP_AUTO_UPDATE_STATUS)
            prefs.setPref("APP_AUTO_UPDATE_STATUS", DEFAULT_APP_AUTO_UPDATE_STATUS)
        }

        /**
         * Drops and recreates the user tables for history, favorites and profiles, so every row in
         * them is discarded.
         */
        private fun upgradeFromV3(db: SQLiteDatabase) {
            db.execSQL(StreamHistoryDAOImpl.SQL_DELETE_ENTRIES)
            db.execSQL(StreamHistoryDAOImpl.SQL_CREATE_ENTRIES)
            db.execSQL(StreamFavoriteDAOImpl.SQL_DELETE_ENTRIES)
            db.execSQL(StreamFavoriteDAOImpl.SQL_CREATE_ENTRIES)
            db.execSQL(ProfileDAOImpl.SQL_DELETE_ENTRIES)
            db.execSQL(ProfileDAOImpl.SQL_CREATE_ENTRIES)
        }

        /**
         * Builds ALTER TABLE statements by joining fragments with spaces. For the season column,
         * the result is "ALTER TABLE stream_history ADD COLUMN season INT NULL". The new columns
         * are nullable, so rows that already exist get NULL in them.
         */
        private fun upgradeFromV1(db: SQLiteDatabase) {
            val CMD_ALTER_TABLE = "ALTER TABLE"
            val CMD_ADD_COLUMN = "ADD COLUMN"
            val CMD_INT_NULL = "INT NULL"
            val CMD_DELETE = "DELETE FROM"

            val SQL_ADD_STREAM_HISTORY_SEASON = CMD_ALTER_TABLE + " " +
                    StreamHistoryEntry.TABLE_NAME + " " + CMD_ADD_COLUMN + " " +
                    StreamHistoryEntry.COLUMN_SEASON + " " + CMD_INT_NULL
            val SQL_ADD_STREAM_HISTORY_NUMBER = CMD_ALTER_TABLE + " " +
                    StreamHistoryEntry.TABLE_NAME + " " + CMD_ADD_COLUMN + " " +
                    StreamHistoryEntry.COLUMN_NUMBER + " " + CMD_INT_NULL
            val SQL_ADD_STREAM_HISTORY_STREAM_TYPE = CMD_ALTER_TABLE + " " +
                    StreamHistoryEntry.TABLE_NAME + " " + CMD_ADD_COLUMN + " " +
                    StreamHistoryEntry.COLUMN_STREAM_TYPE + " " + CMD_INT_NULL
            // The DELETE has no WHERE clause, so it empties stream_history once the three columns
            // have been added.
            val SQL_DELETE_STREAM_HISTORY = CMD_DELETE + " " + StreamHistoryEntry.TABLE_NAME

            db.execSQL(SQL_ADD_STREAM_HISTORY_SEASON)
            db.execSQL(SQL_ADD_STREAM_HISTORY_NUMBER)
            db.execSQL(SQL_ADD_STREAM_HISTORY_STREAM_TYPE)
            db.execSQL(SQL_DELETE_STREAM_HISTORY)
        }
    }

    /**
     * These classes implement BaseColumns, which supplies the _ID and _COUNT constants. The id
     * column names defined in each companion are separate strings from those constants.
     */
    class ProfileEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "profile"
            val COLUMN_ID = "id"
            val COLUMN_ID_PROFILE = "id_profile"
            val COLUMN_ID_LANGUAGE = "id_language"
            val COLUMN_ID_IMAGE = "id_image"
            val COLUMN_NAME = "name"
            val COLUMN_IMAGE_URL = "image_url"
            val COLUMN_KIDS = "kids"
            val COLUMN_DATE_UPDATE = "date_update"
            val COLUMN_SYNC = "sync"
        }
    }

    /**
     * Stream type values stored in the favorites table. Here a series is tagged SERIE, while the
     * history table uses EPISODE instead, so the allowed values differ between the two tables.
     */
    class StreamFavoriteEntry : BaseColumns {
        companion object {
            val STREAM_TYPE_LIVE = "LIVE"
            val STREAM_TYPE_MOVIE = "MOVIE"
            val STREAM_TYPE_SERIE = "SERIE"

            val TABLE_NAME = "stream_favorite"
            val COLUMN_ID_STREAM_FAVORITE = "id_stream_favorite"
            val COLUMN_ID_SERIE = "id_serie"
            val COLUMN_DATE = "date"
            val COLUMN_STREAM_TYPE = "stream_type"
            val COLUMN_ID_PROFILE = "id_profile"
            val COLUMN_ID_STREAM = "id_stream"
            val COLUMN_SYNC = "sync"
        }
    }

    /**
     * COLUMN_SEASON, COLUMN_NUMBER and COLUMN_STREAM_TYPE are the three columns that upgradeFromV1
     * adds with ALTER TABLE.
     */
    class StreamHistoryEntry : BaseColumns {
        companion object {
            val STREAM_TYPE_LIVE = "LIVE"
            val STREAM_TYPE_MOVIE = "MOVIE"
            val STREAM_TYPE_EPISODE = "EPISODE"

            val TABLE_NAME = "stream_history"
            val COLUMN_ID_STREAM_HISTORY = "id_stream_history"
            val COLUMN_ID_SERIE = "id_serie"
            val COLUMN_DATE_CREATE = "date_create"
            val COLUMN_DATE_UPDATE = "date_update"
            val COLUMN_PROGRESS = "progress"
            val COLUMN_PLAYER_POSITION = "player_position"
            val COLUMN_SEASON = "season"
            val COLUMN_NUMBER = "number"
            val COLUMN_STREAM_TYPE = "stream_type"
            val COLUMN_ID_PROFILE = "id_profile"
            val COLUMN_ID_STREAM = "id_stream"
            val COLUMN_SYNC = "sync"
        }
    }

    /**
     * The four catalog tables below share the same layout: an id column, an update date and a json
     * column.
     */
    class CategoryEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "category"
            val COLUMN_ID_CATEGORY = "id_category"
            val COLUMN_UPDATE_DATE = "update_date"
            val COLUMN_JSON = "json"
        }
    }

    class SerieEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "serie"
            val COLUMN_ID_SERIE = "id_serie"
            val COLUMN_UPDATE_DATE = "update_date"
            val COLUMN_JSON = "json"
        }
    }

    class MovieEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "movie"
            val COLUMN_ID_MOVIE = "id_movie"
            val COLUMN_UPDATE_DATE = "update_date"
            val COLUMN_JSON = "json"
        }
    }

    class LiveEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "live"
            val COLUMN_ID_LIVE = "id_live"
            val COLUMN_UPDATE_DATE = "update_date"
            val COLUMN_JSON = "json"
        }
    }
}
