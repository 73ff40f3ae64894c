/*
 * Declares the queries on the cookbooks table: ordered reads as a live Flow or as a one-shot list,
 * lookup by id, the needsSync round of fetching dirty rows and clearing their flags, replacing
 * writes, and deletes by id.
 */
package com.example.pullit.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.pullit.data.model.Cookbook
import kotlinx.coroutines.flow.Flow

@Dao
interface CookbookDao {
    @Query("SELECT * FROM cookbooks ORDER BY sortOrder ASC")
    fun getAll(): Flow<List<Cookbook>>

    @Query("SELECT * FROM cookbooks ORDER BY sortOrder ASC")
    suspend fun getAllList(): List<Cookbook>

    @Query("SELECT * FROM cookbooks WHERE id = :id")
    suspend fun getById(id: String): Cookbook?

    @Query("SELECT * FROM cookbooks WHERE needsSync = 1")
    suspend fun getDirty(): List<Cookbook>

    @Query("UPDATE cookbooks SET needsSync = 0 WHERE id IN (:ids)")
    suspend fun markClean(ids: List<String>)

    /**
     * With REPLACE, an upsert with an existing id overwrites the whole row, including needsSync.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(cookbook: Cookbook)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(cookbooks: List<Cookbook>)

    @Query("DELETE FROM cookbooks WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM cookbooks WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)
}
