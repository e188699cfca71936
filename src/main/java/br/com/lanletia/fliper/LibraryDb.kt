/*
 * Stores the offline library and per-profile player data in SQLite. Scanned files live in
 * local_files: replaceVolume replaces them one volume at a time, and files() reads them back. The
 * main profile keeps favorites and history in the unscoped favorites and history tables. Every
 * other profile uses profile_favorites and profile_history, keyed by profile name. Each player
 * method reads the volatile profile once, so all of its statements go to a single profile.
 */
package br.com.lanletia.fliper

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Banco offline da biblioteca e dos dados locais de CADA perfil. */
class LibraryDb(context: Context) :
    SQLiteOpenHelper(context, "library.db", null, 2) {

    /**
     * One local_files row: the LocalFile plus its volume, its size in bytes and its modified time,
     * which LocalFile does not carry.
     */
    data class Row(
        val file: LocalFile,
        val volume: String,
        val bytes: Long,
        val modified: Long
    )

    /**
     * A fresh install creates the version 1 table and then the version 2 tables, so it ends at the
     * same schema as an upgraded database.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE files(uri TEXT PRIMARY KEY, name TEXT NOT NULL, " +
                "bytes INTEGER NOT NULL, sha256 TEXT NOT NULL)"
        )
        db.execSQL("CREATE INDEX file_hash ON files(sha256)")
        createV2(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createV2(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A schema newer than version 2 throws instead of being altered, so the newer data is left
        // untouched.
        error("Banco mais novo que o app: preservar e atualizar o app")
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // Profile tables are created on each writable open, outside the versioned schema. IF NOT
        // EXISTS makes repeat opens do nothing, and read-only opens skip this step.
        if (db.isReadOnly) return
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS profile_favorites(" +
                "profile TEXT NOT NULL, id TEXT NOT NULL, PRIMARY KEY(profile,id))"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS profile_history(" +
                "profile TEXT NOT NULL, id TEXT NOT NULL, last_played INTEGER NOT NULL, " +
                "plays INTEGER NOT NULL, PRIMARY KEY(profile,id))"
        )
    }

    private fun main(profile: String): Boolean = profile == Profile.MAIN

    /**
     * These plain CREATE statements fail if the tables already exist, so this runs only from
     * onCreate or an upgrade from version 1.
     */
    private fun createV2(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE local_files(ref TEXT PRIMARY KEY, volume TEXT NOT NULL, " +
                "name TEXT NOT NULL, location TEXT NOT NULL, system TEXT NOT NULL, " +
                "bytes INTEGER NOT NULL, modified INTEGER NOT NULL, sha256 TEXT NOT NULL, " +
                "sha1 TEXT NOT NULL, crc32 TEXT NOT NULL, body INTEGER NOT NULL, " +
                "present INTEGER NOT NULL)"
        )
        db.execSQL("CREATE INDEX local_volume ON local_files(volume)")
        db.execSQL("CREATE TABLE favorites(id TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE history(id TEXT PRIMARY KEY, last_played INTEGER NOT NULL, plays INTEGER NOT NULL)")
    }

    /**
     * Returns the rows of every volume. The column indexes below follow the SELECT order, and the
     * list is built before use closes the cursor.
     */
    fun files(): List<Row> = readableDatabase.rawQuery(
        "SELECT ref,volume,name,location,system,bytes,modified,sha256,sha1,crc32,body,present " +
            "FROM local_files",
        null
    ).use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor else null }.map {
            // present is stored as 1 or 0, and body holds hashes.size as replaceVolume writes it.
            // An unknown location name makes Location.valueOf throw.
            Row(
                LocalFile(
                    it.getString(0), it.getString(2), Location.valueOf(it.getString(3)),
                    RomHashes(it.getString(7), it.getString(8), it.getString(9), it.getLong(10)),
                    it.getString(4), it.getInt(11) == 1
                ),
                it.getString(1), it.getLong(5), it.getLong(6)
            )
        }.toList()
    }

    /**
     * Deletes and reinserts one volume's rows in a single transaction. An empty list clears the
     * volume, and any failure keeps the old rows.
     */
    fun replaceVolume(volume: String, rows: List<Row>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("local_files", "volume=?", arrayOf(volume))
            for (row in rows) {
                // ref alone is the primary key, so a ref repeated in rows or already stored under
                // another volume throws here. setTransactionSuccessful is then skipped, and
                // endTransaction rolls the whole transaction back.
                db.insertOrThrow("local_files", null, ContentValues().apply {
                    put("ref", row.file.ref); put("volume", volume)
                    put("name", row.file.name); put("location", row.file.location.name)
                    put("system", row.file.system); put("bytes", row.bytes)
                    put("modified", row.modified); put("sha256", row.file.hashes.sha256)
                    put("sha1", row.file.hashes.sha1); put("crc32", row.file.hashes.crc32)
                    put("body", row.file.hashes.size)
                    put("present", if (row.file.present) 1 else 0)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun setVolumePresent(volume: String, present: Boolean) {
        // Flags a volume's rows as present or absent in place, keeping their hashes.
        writableDatabase.execSQL(
            "UPDATE local_files SET present=? WHERE volume=?",
            arrayOf(if (present) 1 else 0, volume)
        )
    }

    /**
     * The profile is read once, so both queries use the same table set and the same profile.
     */
    fun player(): PlayerData {
        val current = profile
        val isMain = main(current)
        // The main profile queries the unscoped tables with no arguments; any other profile binds
        // its name to the WHERE clause.
        val profileArgs = if (isMain) emptyArray<String>() else arrayOf(current)
        val favoritesSql = if (isMain) "SELECT id FROM favorites" else "SELECT id FROM profile_favorites WHERE profile=?"
        val historySql = if (isMain) "SELECT id,last_played FROM history" else "SELECT id,last_played FROM profile_history WHERE profile=?"
        val favorites = readableDatabase.rawQuery(favoritesSql, profileArgs).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }
        val history = readableDatabase.rawQuery(historySql, profileArgs).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to c.getLong(1) else null }.toMap()
        }
        return PlayerData(favorites, history)
    }

    fun setFavorite(id: String, on: Boolean) {
        val current = profile
        if (main(current)) {
            // CONFLICT_IGNORE makes adding an existing favorite a no-op, and deleting an absent
            // one changes nothing.
            if (on) writableDatabase.insertWithOnConflict(
                "favorites", null, ContentValues().apply { put("id", id) },
                SQLiteDatabase.CONFLICT_IGNORE
            ) else writableDatabase.delete("favorites", "id=?", arrayOf(id))
            return
        }
        if (on) writableDatabase.insertWithOnConflict(
            "profile_favorites", null,
            ContentValues().apply { put("profile", current); put("id", id) },
            SQLiteDatabase.CONFLICT_IGNORE
        ) else writableDatabase.delete(
            "profile_favorites", "profile=? AND id=?", arrayOf(current, id)
        )
    }

    /**
     * Volatile, so a change made on another thread is seen by the next call, which then copies it
     * into a local.
     */
    @Volatile
    var profile: String = Profile.MAIN

    fun played(id: String, now: Long) {
        val db = writableDatabase
        // Read once, so both statements go to the same profile.
        val current = profile
        // The update followed by insert-or-ignore works as an upsert. On a first play the update
        // matches nothing and the insert writes plays=1. On later plays the update increments
        // plays and the primary key makes the insert ignored. In the reverse order a first play
        // would end with plays=2.
        if (main(current)) {
            db.execSQL(
                "UPDATE history SET last_played=?, plays=plays+1 WHERE id=?",
                arrayOf(now, id)
            )
            db.execSQL(
                "INSERT OR IGNORE INTO history(id,last_played,plays) VALUES(?,?,1)",
                arrayOf(id, now)
            )
            return
        }
        db.execSQL(
            "UPDATE profile_history SET last_played=?, plays=plays+1 WHERE profile=? AND id=?",
            arrayOf(now, current, id)
        )
        db.execSQL(
            "INSERT OR IGNORE INTO profile_history(profile,id,last_played,plays) " +
                "VALUES(?,?,?,1)",
            arrayOf(current, id, now)
        )
    }
}
