package com.syratec.omniclip.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Raising the version without a migration wipes both tables, because the builder below falls back
 * to destructive migration.
 */
@Database(entities = [OfflineClipEntity::class, MobileClipEntity::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun offlineClipDao(): OfflineClipDao
    abstract fun mobileClipDao(): MobileClipDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Once set, the instance is returned without locking. Under the lock it is checked again, so
         * threads racing on first use share one database. The application context keeps any
         * Activity from being held.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "omniclip_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
