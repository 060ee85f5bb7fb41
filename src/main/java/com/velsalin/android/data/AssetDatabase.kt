/*
 * Defines a Room database whose only entity is the asset, built lazily as one instance for the
 * whole process so that every caller shares it.
 */
package com.velsalin.android.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.velsalin.android.model.AssetAllocation

@Database(entities = [AssetAllocation::class], version = 1, exportSchema = false)
abstract class AssetDatabase : RoomDatabase() {
    abstract fun assetDao(): AssetDao

    companion object {
        @Volatile
        private var instance: AssetDatabase? = null

        fun get(context: Context): AssetDatabase {
            // Double-checked locking: once the database is built, the @Volatile read skips the
            // lock. The second null check inside synchronized stops two threads from each building
            // a database.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AssetDatabase::class.java,
                    "portflio_pulse.db"
                ).build().also { instance = it }
            }
        }
    }
}
