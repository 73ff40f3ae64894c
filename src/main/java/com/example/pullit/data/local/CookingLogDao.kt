/*
 * Declares the queries on the cooking_logs table: per-recipe history, newest first, as a Flow or a
 * list; full and dirty reads for sync; flag clearing; replacing writes; and deletes by entity, by
 * id, by id list, or of everything outside a kept id list.
 */
package com.example.pullit.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.pullit.data.model.CookingLog
import kotlinx.coroutines.flow.Flow

@Dao
interface CookingLogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(log: CookingLog)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(logs: List<CookingLog>)

    @Delete
    suspend fun delete(log: CookingLog)

    @Query("SELECT * FROM cooking_logs WHERE recipeId = :recipeId ORDER BY cookedAt DESC")
    fun getForRecipe(recipeId: String): Flow<List<CookingLog>>

    @Query("SELECT * FROM cooking_logs WHERE recipeId = :recipeId ORDER BY cookedAt DESC")
    suspend fun getForRecipeList(recipeId: String): List<CookingLog>

    @Query("SELECT * FROM cooking_logs")
    suspend fun getAllList(): List<CookingLog>

    @Query("SELECT * FROM cooking_logs WHERE needsSync = 1")
    suspend fun getDirty(): List<CookingLog>

    @Query("UPDATE cooking_logs SET needsSync = 0 WHERE id IN (:ids)")
    suspend fun markClean(ids: List<String>)

    @Query("DELETE FROM cooking_logs WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM cooking_logs WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    /**
     * Removes every row whose id is not listed, so the list passed in must name every log to keep.
     */
    @Query("DELETE FROM cooking_logs WHERE id NOT IN (:ids)")
    suspend fun deleteNotIn(ids: List<String>)
}
