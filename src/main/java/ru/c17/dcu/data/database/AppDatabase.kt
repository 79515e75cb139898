/*
 * Defines the Room database holding one cached-response table. It is reached through a lazily
 * built singleton that uses double-checked locking.
 */
package ru.c17.dcu.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Changing the entity needs a higher version and a migration, or Room fails when it opens the
 * database.
 */
@Database(entities = [CachedResponse::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun cachedResponseDao(): CachedResponseDao

    companion object {
        /**
         * Volatile ensures other threads see the instance once it has been assigned.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                // The application context keeps the singleton from holding on to an activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "app_database"
                ).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
