/*
 * Builds the single Room database for the five entity tables at schema version 7. get() creates it
 * on the first call and returns the same instance afterwards, and callers reach the queries
 * through dao().
 */
package com.galvavex.eczadolabi.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [Person::class, Medicine::class, Regimen::class, DoseLog::class, BodyMetric::class],
    version = 7,
    exportSchema = false,
)
abstract class EczaDatabase : RoomDatabase() {
    abstract fun dao(): EczaDao

    companion object {
        @Volatile private var INSTANCE: EczaDatabase? = null

        // v6 → v7 : SKT. Eski kayıtlar için 0 — "bilgi yok".
        private val MIGRATION_6_7 =
            object : Migration(6, 7) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Existing rows get 0, the value Medicine treats as an unknown expiry.
                    db.execSQL("ALTER TABLE medicine ADD COLUMN expiry INTEGER NOT NULL DEFAULT 0")
                }
            }

        fun get(context: Context): EczaDatabase {
            // Double-checked locking: the @Volatile read skips the lock once the instance is set,
            // and the second check stops two threads from building separate instances.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    EczaDatabase::class.java,
                    "ecza-dolabi.db",
                )
                    .addMigrations(MIGRATION_6_7)
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
