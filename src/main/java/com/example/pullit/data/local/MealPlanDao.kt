/*
 * Declares the queries on the meal_plan_items table: an addedAt-ordered Flow, unordered full and
 * dirty reads for sync, flag clearing, replacing writes, and deletes by entity, by id list, or of
 * all rows.
 */
package com.example.pullit.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.pullit.data.model.MealPlanItem
import kotlinx.coroutines.flow.Flow

@Dao
interface MealPlanDao {
    /**
     * Items come oldest added first, in a Flow that Room re-runs when the table changes.
     */
    @Query("SELECT * FROM meal_plan_items ORDER BY addedAt ASC")
    fun getAll(): Flow<List<MealPlanItem>>

    @Query("SELECT * FROM meal_plan_items")
    suspend fun getAllList(): List<MealPlanItem>

    @Query("SELECT * FROM meal_plan_items WHERE needsSync = 1")
    suspend fun getDirty(): List<MealPlanItem>

    @Query("UPDATE meal_plan_items SET needsSync = 0 WHERE id IN (:ids)")
    suspend fun markClean(ids: List<String>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: MealPlanItem)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<MealPlanItem>)

    @Delete
    suspend fun delete(item: MealPlanItem)

    @Query("DELETE FROM meal_plan_items WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    /**
     * Deletes every row, including rows not yet synced.
     */
    @Query("DELETE FROM meal_plan_items")
    suspend fun deleteAll()
}
