/*
 * Stores, reads and deletes user profiles in one SQLite table through Android's SQLiteOpenHelper,
 * converting between Profile objects and table rows. Creating, upgrading and downgrading the
 * schema are all handed to DBContract. Each public method opens the writable database, runs one
 * statement or one transaction, and closes the database in its finally block. SQLiteException is
 * caught and swallowed, so failures show up only as a default result: false, 0, null or an empty
 * list. Rows are looked up by profile id, by name or by the auto-incremented row id, depending on
 * the method.
 */
package com.calderel.kplayerbox.core.db.dao.profile

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.calderel.kplayerbox.App
import com.calderel.kplayerbox.core.db.DBContract
import com.calderel.kplayerbox.core.db.DBContract.ProfileEntry
import com.calderel.kplayerbox.core.model.Profile

/**
 * The helper is built from the application-wide context in App.mainContext, so each new instance
 * opens the same named database file at the contract's version.
 */
class ProfileDAOImpl : SQLiteOpenHelper(App.mainContext, DBContract.DATABASE_NAME, null, DBContract.DATABASE_VERSION) {

    companion object {
        private const val TAG = "ProfileDAOImpl"

        /**
         * Only the row id is auto-incremented; the profile id is a plain INT with no unique
         * constraint, so several rows can share one profile id or one name. The sync and kids
         * flags default to 0 when an insert leaves them out.
         */
        val SQL_CREATE_ENTRIES = ("CREATE TABLE IF NOT EXISTS " + ProfileEntry.TABLE_NAME + " ("
            + ProfileEntry.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + ProfileEntry.COLUMN_ID_PROFILE + " INT,"
            + ProfileEntry.COLUMN_ID_IMAGE + " INT,"
            + ProfileEntry.COLUMN_ID_LANGUAGE + " INT,"
            + ProfileEntry.COLUMN_NAME + " TEXT,"
            + ProfileEntry.COLUMN_IMAGE_URL + " TEXT,"
            + ProfileEntry.COLUMN_DATE_UPDATE + " INT,"
            + ProfileEntry.COLUMN_SYNC + " INT NOT NULL DEFAULT 0,"
            + ProfileEntry.COLUMN_KIDS + " INT NOT NULL DEFAULT 0)")


        /**
         * Drops only this table and, through IF EXISTS, does nothing when the table is absent.
         */
        val SQL_DELETE_ENTRIES: String = "DROP TABLE IF EXISTS " + ProfileEntry.TABLE_NAME
    }

    override fun onCreate(db: SQLiteDatabase) {
        DBContract.createSQL(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        DBContract.upgradeSQL(db, oldVersion, newVersion)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A downgrade is routed through the same path as an upgrade, so DBContract.upgradeSQL
        // receives oldVersion greater than newVersion in that case.
        onUpgrade(db, oldVersion, newVersion)
    }

    /**
     * Inserts every profile inside one transaction and returns false only when a SQLiteException
     * escapes the loop. In that case, the finally block ends the transaction without it being
     * marked successful, so every insert from this call is rolled back.
     */
    @Throws(SQLiteConstraintException::class)
    fun insertList(profiles: ArrayList<Profile>): Boolean {
        val db = writableDatabase

        db.beginTransaction()
        try {
            // One ContentValues is reused for every item; this works because each column is
            // written again on every pass.
            val values = ContentValues()
            for (item in profiles) {
                values.put(ProfileEntry.COLUMN_ID_PROFILE, item.idProfile)
                values.put(ProfileEntry.COLUMN_ID_LANGUAGE, item.idLanguage)
                values.put(ProfileEntry.COLUMN_ID_IMAGE, item.idImage)
                values.put(ProfileEntry.COLUMN_NAME, item.name)
                values.put(ProfileEntry.COLUMN_IMAGE_URL, item.imageUrl)
                values.put(ProfileEntry.COLUMN_KIDS, item.kids)
                values.put(ProfileEntry.COLUMN_DATE_UPDATE, item.updateDate)
                values.put(ProfileEntry.COLUMN_SYNC, item.sync)
                // db.insert reports a failed row by returning -1 rather than throwing, so the loop
                // goes on and the rest of the batch is still committed.
                db.insert(ProfileEntry.TABLE_NAME, null, values)
            }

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
     * Returns the new row id narrowed to Int, e.g. row id 5 gives 5. It returns -1 when db.insert
     * reports a failure, and 0 when a SQLiteException is swallowed.
     */
    @Throws(SQLiteConstraintException::class)
    fun insert(profile: Profile): Int {
        val db = writableDatabase
        var result: Long = 0
        try {
            val values = ContentValues()
            values.put(ProfileEntry.COLUMN_ID_PROFILE, profile.idProfile)
            values.put(ProfileEntry.COLUMN_ID_LANGUAGE, profile.idLanguage)
            values.put(ProfileEntry.COLUMN_ID_IMAGE, profile.idImage)
            values.put(ProfileEntry.COLUMN_NAME, profile.name)
            values.put(ProfileEntry.COLUMN_IMAGE_URL, profile.imageUrl)
            values.put(ProfileEntry.COLUMN_KIDS, profile.kids)
            values.put(ProfileEntry.COLUMN_DATE_UPDATE, profile.updateDate)
            values.put(ProfileEntry.COLUMN_SYNC, profile.sync)
            result = db.insert(ProfileEntry.TABLE_NAME, null, values)
        } catch (e: SQLiteException) {
        } finally {
            db.close()
        }
        return result.toInt()
    }

    /**
     * Matches rows by profile id rather than row id, and leaves the profile id column itself
     * unchanged. It returns true when at least one row was changed.
     */
    @Throws(SQLiteConstraintException::class)
    fun update(profile: Profile): Boolean {
        val db = writableDatabase
        var result = 0
        try {
            val values = ContentValues()
            values.put(ProfileEntry.COLUMN_ID_LANGUAGE, profile.idLanguage)
            values.put(ProfileEntry.COLUMN_ID_IMAGE, profile.idImage)
            values.put(ProfileEntry.COLUMN_NAME, profile.name)
            values.put(ProfileEntry.COLUMN_IMAGE_URL, profile.imageUrl)
            values.put(ProfileEntry.COLUMN_KIDS, profile.kids)
            values.put(ProfileEntry.COLUMN_DATE_UPDATE, profile.updateDate)
            values.put(ProfileEntry.COLUMN_SYNC, profile.sync)

            result = db.update(
                ProfileEntry.TABLE_NAME, values, "${ProfileEntry.COLUMN_ID_PROFILE} = ?",
                arrayOf(profile.idProfile.toString())
            )
        } catch (e: SQLiteException) {

        } finally {
            db.close()
        }
        return result > 0
    }

    /**
     * Matches by name and rewrites every column, the profile id included. Every row sharing that
     * name is changed, so two rows named the same both receive this profile's values.
     */
    @Throws(SQLiteConstraintException::class)
    fun updateByName(profile: Profile): Boolean {
        val db = writableDatabase
        var result = 0
        try {
            val values = ContentValues()
            values.put(ProfileEntry.COLUMN_ID_PROFILE, profile.idProfile)
            values.put(ProfileEntry.COLUMN_ID_LANGUAGE, profile.idLanguage)
            values.put(ProfileEntry.COLUMN_ID_IMAGE, profile.idImage)
            values.put(ProfileEntry.COLUMN_NAME, profile.name)
            values.put(ProfileEntry.COLUMN_IMAGE_URL, profile.imageUrl)
            values.put(ProfileEntry.COLUMN_KIDS, profile.kids)
            values.put(ProfileEntry.COLUMN_DATE_UPDATE, profile.updateDate)
            values.put(ProfileEntry.COLUMN_SYNC, profile.sync)

            result = db.update(ProfileEntry.TABLE_NAME, values, "${ProfileEntry.COLUMN_NAME} = ?",
                    arrayOf(profile.name))
        } catch (e: SQLiteException) {

        } finally {
            db.close()
        }
        return result > 0
    }

    /**
     * Returns false both for an empty table and for a swallowed error, since the deleted-row count
     * stays 0 in either case.
     */
    @Throws(SQLiteConstraintException::class)
    fun deleteAll(): Boolean {
        val db = writableDatabase
        var result = 0
        try {
            result = db.delete(ProfileEntry.TABLE_NAME, null, null)
        } catch (e: SQLiteException) {

        } finally {
            db.close()
        }
        return result > 0
    }

    /**
     * The id here is the auto-incremented row id, not the profile id used by find and update, so
     * pass Profile's first constructor value, not idProfile.
     */
    @Throws(SQLiteConstraintException::class)
    fun delete(id: Int): Boolean {
        val db = writableDatabase
        var result = 0
        try {
            result = db.delete(ProfileEntry.TABLE_NAME, "${ProfileEntry.COLUMN_ID} = ?",
                    arrayOf(id.toString()))
        } catch (e: SQLiteException) {

        } finally {
            db.close()
        }
        return result > 0
    }

    /**
     * Returns the first matching row, or null if none matches or a SQLiteException occurs. The
     * database is opened writable even though it is only read.
     */
    fun find(idProfile: Int): Profile? {
        var out: Profile? = null
        val db = this.writableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(
                "SELECT * FROM " + ProfileEntry.TABLE_NAME + " WHERE " + ProfileEntry.COLUMN_ID_PROFILE + "= ? ",
                arrayOf(idProfile.toString())
            )

            // This NullPointerException is not a SQLiteException, so it leaves the method; the
            // finally block still closes the database first.
            if (cursor == null) throw NullPointerException()

            if (cursor.moveToFirst()) {
                out = parseEntry(cursor)
            }

        } catch (e: SQLiteException) {

        } finally {
            cursor?.close()
            db.close()
        }
        return out
    }

    /**
     * Name comparison follows SQLite's default for = on TEXT, so it is case-sensitive. Only the
     * first row is returned when the name is duplicated.
     */
    fun findByName(name: String): Profile? {
        var out: Profile? = null
        val db = this.writableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(
                    "SELECT * FROM " + ProfileEntry.TABLE_NAME + " WHERE " + ProfileEntry.COLUMN_NAME + "= ? ",
                    arrayOf(name)
            )

            if (cursor == null) throw NullPointerException()

            if (cursor.moveToFirst()) {
                out = parseEntry(cursor)
            }

        } catch (e: SQLiteException) {

        } finally {
            cursor?.close()
            db.close()
        }
        return out
    }

    /**
     * Returns all profiles sorted by name. An empty table, or a SQLiteException thrown while
     * reading, leaves the list empty or holding only the rows read before the failure.
     */
    fun list(): ArrayList<Profile> {
        val out = arrayListOf<Profile>()
        val db = this.writableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(
                    "select * from ${ProfileEntry.TABLE_NAME} ORDER BY ${ProfileEntry.COLUMN_NAME} ASC", null
            )


            if (cursor == null) throw NullPointerException()

            // moveToFirst returns false on an empty result, which skips the loop; otherwise rows
            // are read until the cursor passes the last one.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    out.add(parseEntry(cursor))
                    cursor.moveToNext()
                }
            }
        } catch (e: SQLiteException) {

        } finally {
            cursor?.close()
            db.close()
        }
        return out
    }


    /**
     * Reads columns by name rather than position, so it does not depend on the column order of
     * SELECT *.
     */
    private fun parseEntry(c: Cursor): Profile {
        val id = c.getInt(c.getColumnIndex(ProfileEntry.COLUMN_ID))
        val idProfile = c.getInt(c.getColumnIndex(ProfileEntry.COLUMN_ID_PROFILE))
        val idLanguage = c.getInt(c.getColumnIndex(ProfileEntry.COLUMN_ID_LANGUAGE))
        val idImage = c.getInt(c.getColumnIndex(ProfileEntry.COLUMN_ID_IMAGE))
        val name = c.getString(c.getColumnIndex(ProfileEntry.COLUMN_NAME))
        val imageUrl = c.getString(c.getColumnIndex(ProfileEntry.COLUMN_IMAGE_URL))
        // Any stored value above zero reads as true, so 1 becomes true and the default 0 becomes
        // false. The sync flag below is read the same way.
        val kids = c.getInt(c.getColumnIndex(ProfileEntry.COLUMN_KIDS)) > 0
        val updateDate = c.getLong(c.getColumnIndex(ProfileEntry.COLUMN_DATE_UPDATE))
        val sync = c.getInt(c.getColumnIndex(ProfileEntry.COLUMN_SYNC)) > 0

        // The row id is passed first and idImage comes before idLanguage, matching Profile's
        // constructor order rather than the order of the columns above.
        return Profile(id, idProfile, name, imageUrl, idImage, idLanguage, kids, updateDate, sync)
    }
}
