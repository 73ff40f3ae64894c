/*
 * Uses a SharedPreferences flag so that the signed-out data hand-over runs once per device, and
 * always ends by asking SyncEngine to push.
 */
package com.example.pullit.data.sync

import android.content.Context
import com.example.pullit.data.local.AppDatabase

/**
 * On the first sign-in on this device, hands the rows made while signed out to the account:
 * unowned recipes, cookbooks and cooking logs get the user's id, and every personal row is
 * marked for sync; then everything is pushed. Later sign-ins only push what is still dirty.
 */
class MigrationService(private val context: Context, private val syncEngine: SyncEngine) {

    /**
     * Each table is read whole, filtered and written back with upsertAll; meal plan and grocery
     * rows get no owner, only the sync flag.
     */
    suspend fun migrateLocalData(db: AppDatabase, userId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The flag is per device, so rows made while signed out after the first sign-in are not
        // handed over here.
        if (!prefs.getBoolean(KEY_DONE, false)) {
            db.recipeDao().upsertAll(
                db.recipeDao().getAllList().filter { it.ownerUserId == null && it.groupId == null }
                    .map { it.copy(ownerUserId = userId, needsSync = true) }
            )
            db.cookbookDao().upsertAll(
                db.cookbookDao().getAllList().filter { it.ownerUserId == null }
                    .map { it.copy(ownerUserId = userId, needsSync = true) }
            )
            db.mealPlanDao().upsertAll(
                db.mealPlanDao().getAllList().filter { it.groupId == null }.map { it.copy(needsSync = true) }
            )
            db.groceryDao().upsertAll(
                db.groceryDao().getAllList().filter { it.groupId == null }.map { it.copy(needsSync = true) }
            )
            db.cookingLogDao().upsertAll(
                db.cookingLogDao().getAllList().filter { it.userId == null }
                    .map { it.copy(userId = userId, needsSync = true) }
            )
            // The flag is saved only after all five upserts. If one throws, the push is skipped
            // and the next call repeats the hand-over, which for recipes, cookbooks and logs picks
            // up only rows still unowned.
            prefs.edit().putBoolean(KEY_DONE, true).apply()
        }
        syncEngine.pushAll(userId)
    }

    private companion object {
        const val PREFS = "pullit_migration"
        const val KEY_DONE = "local_data_migrated"
    }
}
