/*
 * Declares the Room database over the five entity tables and hands out one shared instance per
 * database file path. getInstance and close coordinate through the companion's lock, so a closed
 * shared instance is forgotten and the next caller opens a fresh one.
 */
package com.example.pullit.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.pullit.data.model.Cookbook
import com.example.pullit.data.model.CookingLog
import com.example.pullit.data.model.GroceryItem
import com.example.pullit.data.model.MealPlanItem
import com.example.pullit.data.model.Recipe

/**
 * The app's Room database, schema version 7. AppDatabase_Impl holds the schema and builds the DAOs.
 */
@Database(
    entities = [Recipe::class, Cookbook::class, MealPlanItem::class, GroceryItem::class, CookingLog::class],
    version = 7,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun recipeDao(): RecipeDao
    abstract fun cookbookDao(): CookbookDao
    abstract fun mealPlanDao(): MealPlanDao
    abstract fun groceryDao(): GroceryDao
    abstract fun cookingLogDao(): CookingLogDao

    /** Closing the shared instance drops it, so the next getInstance opens the file again. */
    override fun close() {
        synchronized(AppDatabase) {
            // The identity check means that closing some other instance never clears the shared
            // one.
            if (INSTANCE === this) INSTANCE = null
        }
        super.close()
    }

    companion object {
        private const val DB_NAME = "pullit.db"

        @Volatile
        private var INSTANCE: AppDatabase? = null
        private var instancePath: String? = null

        /**
         * One database per process. A context whose database file lies elsewhere (a new app data
         * directory) gets a database on that file instead.
         */
        fun getInstance(context: Context): AppDatabase {
            // Paths are compared rather than contexts, so any context of the same app reuses the
            // open database.
            val path = context.applicationContext.getDatabasePath(DB_NAME).absolutePath
            // This returns without locking when the open instance is for the same file; otherwise
            // the check is repeated under the lock.
            INSTANCE?.let { if (instancePath == path) return it }
            return synchronized(this) {
                INSTANCE?.takeIf { instancePath == path } ?: Room.databaseBuilder(context.applicationContext, DB_NAME) {
                    AppDatabase_Impl()
                }.build().also {
                    INSTANCE = it
                    instancePath = path
                }
            }
        }
    }
}
