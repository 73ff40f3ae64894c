/*
 * Declares the recipes queries that RecipeDao_Impl carries out: a watched list newest first,
 * one-shot reads, the rows waiting for a push, and upserts and deletes.
 */
package com.example.pullit.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.pullit.data.model.Recipe
import kotlinx.coroutines.flow.Flow

@Dao
interface RecipeDao {
    @Query("SELECT * FROM recipes ORDER BY addedAt DESC")
    fun getAll(): Flow<List<Recipe>>

    @Query("SELECT * FROM recipes")
    suspend fun getAllList(): List<Recipe>

    @Query("SELECT * FROM recipes WHERE id = :id")
    suspend fun getById(id: String): Recipe?

    @Query("SELECT * FROM recipes WHERE needsSync = 1")
    suspend fun getDirty(): List<Recipe>

    /**
     * Room expands :ids to one placeholder per list element.
     */
    @Query("UPDATE recipes SET needsSync = 0 WHERE id IN (:ids)")
    suspend fun markClean(ids: List<String>)

    /**
     * REPLACE removes a row that conflicts on a unique key and inserts the new one in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(recipe: Recipe)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(recipes: List<Recipe>)

    @Query("DELETE FROM recipes WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)
}
