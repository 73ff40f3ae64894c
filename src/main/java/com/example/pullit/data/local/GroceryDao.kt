/*
 * Declares the queries on the grocery_items table that GroceryDao_Impl implements: a name-ordered
 * Flow, unordered full and dirty reads, flag clearing, replacing writes, and three kinds of
 * delete.
 */
package com.example.pullit.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.pullit.data.model.GroceryItem
import kotlinx.coroutines.flow.Flow

@Dao
interface GroceryDao {
    @Query("SELECT * FROM grocery_items ORDER BY name ASC")
    fun getAll(): Flow<List<GroceryItem>>

    /**
     * Unlike getAll, this query has no ORDER BY, so the row order is not defined.
     */
    @Query("SELECT * FROM grocery_items")
    suspend fun getAllList(): List<GroceryItem>

    @Query("SELECT * FROM grocery_items WHERE needsSync = 1")
    suspend fun getDirty(): List<GroceryItem>

    @Query("UPDATE grocery_items SET needsSync = 0 WHERE id IN (:ids)")
    suspend fun markClean(ids: List<String>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: GroceryItem)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<GroceryItem>)

    @Query("DELETE FROM grocery_items WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    /**
     * Removes ticked items only; rows with checked 0 stay.
     */
    @Query("DELETE FROM grocery_items WHERE checked = 1")
    suspend fun deleteChecked()

    @Query("DELETE FROM grocery_items")
    suspend fun deleteAll()
}
