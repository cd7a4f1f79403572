package com.obtetec.recognizer.Helpers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.obtetec.recognizer.Constructors.Song
import java.text.DateFormat
import java.util.Date

/** The history of recognised songs. */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "history.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, " +
                "artist TEXT NOT NULL, image TEXT, found_at INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Stores one find; the time of the find is now. */
    fun addH(title: String, artist: String, image: String?) {
        val values = ContentValues().apply {
            put("title", title)
            put("artist", artist)
            put("image", image)
            put("found_at", System.currentTimeMillis())
        }
        writableDatabase.insert("history", null, values)
    }

    /** The past finds, newest first; trackTime holds the date of the find. */
    fun getH(): ArrayList<Song> {
        val songs = ArrayList<Song>()
        readableDatabase.query(
            "history", arrayOf("title", "artist", "image", "found_at"),
            null, null, null, null, "id DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val date = DateFormat.getDateTimeInstance().format(Date(cursor.getLong(3)))
                songs += Song(cursor.getString(2) ?: "", "", cursor.getString(0), cursor.getString(1), date, false)
            }
        }
        return songs
    }
}
