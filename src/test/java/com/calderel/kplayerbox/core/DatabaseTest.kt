package com.calderel.kplayerbox.core

import android.database.sqlite.SQLiteDatabase
import com.calderel.kplayerbox.App
import com.calderel.kplayerbox.core.db.DBContract
import com.calderel.kplayerbox.core.db.dao.category.CategoryDAOImpl
import com.calderel.kplayerbox.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    private fun tables(db: SQLiteDatabase): Set<String> {
        val names = HashSet<String>()
        // The type filter keeps tables only, so indexes and views in sqlite_master are not
        // counted.
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use {
            while (it.moveToNext()) names.add(it.getString(0))
        }
        return names
    }

    private fun columns(db: SQLiteDatabase, table: String): Set<String> {
        val names = HashSet<String>()
        db.rawQuery("PRAGMA table_info($table)", null).use {
            while (it.moveToNext()) names.add(it.getString(1))
        }
        return names
    }

    @Test
    fun freshDatabaseIsCreatedAtVersion9AndVersion1IsUpgradedStepByStep() {
        val context = App.mainContext!!
        val path = context.getDatabasePath(DBContract.DATABASE_NAME)
        // The databases folder may not exist yet, and openOrCreateDatabase cannot create the file
        // without it.
        path.parentFile!!.mkdirs()

        // A version 1 install: history without season, number and type, an old profile table.
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("CREATE TABLE stream_history (id_stream_history INTEGER PRIMARY KEY AUTOINCREMENT, id_profile INT, id_stream INT, id_serie INT, date_create INT, date_update INT, progress INT, player_position INT, sync INT NOT NULL DEFAULT 0)")
            db.execSQL("INSERT INTO stream_history (id_profile, id_stream, progress) VALUES (1, 10, 50)")
            db.execSQL("CREATE TABLE profile (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)")
            db.execSQL("INSERT INTO profile (name) VALUES ('old')")
            // With the stored version set to 1, the open below finds an existing older database
            // and must upgrade it instead of creating one.
            db.version = 1
        }
        DBContract.HAS_UPDATE = false
        // A non-default player choice is stored before the upgrade, so the check after it shows
        // that the stored value was overwritten.
        prefs.setPref("PLAYER_PREFERRED_LIVE", "VLCPLAYER")

        CategoryDAOImpl().readableDatabase.use { db ->
            assertEquals(9, db.version)
            assertTrue(DBContract.HAS_UPDATE)
            assertTrue(columns(db, "stream_history").containsAll(listOf("season", "number", "stream_type")))
            // The history row inserted at version 1 does not survive the upgrade: the count is 0.
            db.rawQuery("SELECT COUNT(*) FROM stream_history", null).use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
            assertTrue(columns(db, "profile").containsAll(listOf("id_profile", "kids", "image_url")))
            assertTrue(tables(db).contains("stream_favorite"))
        }
        // V8 writes the resource defaults over the stored choices.
        assertEquals(context.getString(com.calderel.kplayerbox.R.string.DEFAULT_PLAYER_PREFERRED_LIVE), prefs.getPrefString("PLAYER_PREFERRED_LIVE"))

        // A fresh install gets the seven tables at the current version.
        context.deleteDatabase(DBContract.DATABASE_NAME)
        // Cleared again so the fresh create has to set it on its own.
        DBContract.HAS_UPDATE = false
        CategoryDAOImpl().readableDatabase.use { db ->
            assertEquals(9, db.version)
            assertTrue(DBContract.HAS_UPDATE)
            assertTrue(tables(db).containsAll(listOf("category", "live", "movie", "serie", "stream_history", "stream_favorite", "profile")))
        }
    }
}
