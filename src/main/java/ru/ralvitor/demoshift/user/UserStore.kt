/*
 * Stores users in one SQLite table. users reads them all, in id order, into User objects. add
 * inserts one and lets SQLite assign the id. Both open the database lazily through the helper.
 */
package ru.ralvitor.demoshift.user

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.content.contentValuesOf

/** The users, kept in the app's SQLite database. */
class UserStore(context: Context) : SQLiteOpenHelper(context, "users.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, full_name TEXT NOT NULL, " +
                "position TEXT NOT NULL, organization TEXT NOT NULL, expires INTEGER NOT NULL, " +
                "certificate BLOB NOT NULL)"
        )
    }

    /**
     * With version 1 fixed in the constructor, onUpgrade is not called, and it is a no-op.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun users(): List<User> = readableDatabase.rawQuery(
        "SELECT id, full_name, position, organization, expires, certificate FROM users ORDER BY id", null
    ).use { c ->
        generateSequence {
            if (c.moveToNext()) {
                User(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4), c.getBlob(5))
            } else null
        }.toList()
    }

    fun add(user: User) {
        writableDatabase.insertOrThrow(
            "users", null, contentValuesOf(
                "full_name" to user.fullName, "position" to user.position,
                "organization" to user.organization, "expires" to user.expires,
                "certificate" to user.certificate
            )
        )
    }
}
