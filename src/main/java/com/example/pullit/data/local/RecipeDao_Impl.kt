/*
 * Carries out RecipeDao's queries over Room's connection helpers. Every read hands its prepared
 * statement to one mapper that finds the 28 columns by name and turns each row into a Recipe.
 * getAll wraps that mapper in a Flow watching the recipes table, and getById binds one id and
 * keeps the first row. markClean and deleteByIds share a helper that expands the id list into an
 * IN clause, and upserts go through the insert adapter created once in init.
 */
package com.example.pullit.data.local

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.pullit.data.model.Recipe
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Maps Recipe to the recipes table. Writes run in a writable transaction through
 * performSuspending; reads open read-only connections. Inserts go through RecipeInsertAdapter.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE", "RemoveRedundantQualifierName")
public class RecipeDao_Impl(
  __db: RoomDatabase,
) : RecipeDao {
  /**
   * Set once in init; every read and write in this class goes through it.
   */
  private val __db: RoomDatabase

  /**
   * Created once and reused by upsert and upsertAll.
   */
  private val __insertAdapterOfRecipe: RecipeInsertAdapter
  init {
    this.__db = __db
    this.__insertAdapterOfRecipe = RecipeInsertAdapter()
  }

  /**
   * Emits again whenever recipes is written through this database. Newest addedAt first.
   */
  public override fun getAll(): Flow<List<Recipe>> {
    val _sql: String = "SELECT * FROM recipes ORDER BY addedAt DESC"
    // false keeps the query outside a transaction; only writes to recipes, the one table named in
    // the array, make it query again.
    return createFlow(__db, false, arrayOf("recipes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Closing in finally releases the statement even when mapping throws, for example on a
      // missing column.
      try {
        __readRecipes(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every row, in no fixed order.
   */
  public override suspend fun getAllList(): List<Recipe> {
    val _sql: String = "SELECT * FROM recipes"
    // true, false: a read-only connection and no transaction, since nothing is written.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readRecipes(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The row with this id, or null when there is none.
   */
  public override suspend fun getById(id: String): Recipe? {
    val _sql: String = "SELECT * FROM recipes WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters are 1-based; the single ? takes the id.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // All matching rows are mapped and only the first is kept.
        __readRecipes(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows whose flag is exactly 1, in no fixed order. markClean sets the flag back to 0.
   */
  public override suspend fun getDirty(): List<Recipe> {
    val _sql: String = "SELECT * FROM recipes WHERE needsSync = 1"
    // Example: rows flagged 1, 0 and 1 return the two flagged 1; a row's flag stays 1 until
    // markClean runs or an upsert with needsSync false replaces the row.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readRecipes(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the sync flag for the listed ids and leaves every other column as it was. An empty
   * list changes no row.
   */
  public override suspend fun markClean(ids: List<String>): Unit = __executeWithIds("UPDATE recipes SET needsSync = 0 WHERE id IN (", ids)

  /**
   * A row with the same id is replaced whole, including needsSync and updatedAt.
   */
  public override suspend fun upsert(recipe: Recipe): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecipe.insert(_connection, recipe)
  }

  /**
   * All rows go in under one transaction. An empty list writes nothing.
   */
  public override suspend fun upsertAll(recipes: List<Recipe>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecipe.insert(_connection, recipes)
  }

  /**
   * Ids with no row are ignored; an empty list deletes nothing.
   */
  public override suspend fun deleteByIds(ids: List<String>): Unit = __executeWithIds("DELETE FROM recipes WHERE id IN (", ids)

  /**
   * Runs [_sqlPrefix] followed by one placeholder per id and ")", binding the ids in order, in
   * one writable transaction.
   */
  private suspend fun __executeWithIds(_sqlPrefix: String, ids: List<String>) {
    // Example: markClean(["r1", "r2"]) builds "UPDATE recipes SET needsSync = 0 WHERE id IN (?,?)"
    // and binds r1 to 1 and r2 to 2.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append(_sqlPrefix)
    val _inputSize: Int = ids.size
    // Zero ids append nothing, giving "IN ()", which matches no row in SQLite.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the statement; UPDATE and DELETE give no rows to step through.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Steps through a SELECT * statement and maps each row. Columns are found by name, so the
   * table's column order does not matter here; the constructor call is positional and follows
   * Recipe's field order.
   */
  private fun __readRecipes(_stmt: SQLiteStatement): List<Recipe> {
    // Each lookup throws when its column is missing from the result, so every read that uses this
    // mapper must select all columns.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
    val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
    val _columnIndexOfDesc: Int = getColumnIndexOrThrow(_stmt, "desc")
    val _columnIndexOfCookTime: Int = getColumnIndexOrThrow(_stmt, "cookTime")
    val _columnIndexOfCalories: Int = getColumnIndexOrThrow(_stmt, "calories")
    val _columnIndexOfServings: Int = getColumnIndexOrThrow(_stmt, "servings")
    val _columnIndexOfNutritionJson: Int = getColumnIndexOrThrow(_stmt, "nutritionJson")
    val _columnIndexOfIngredientsJson: Int = getColumnIndexOrThrow(_stmt, "ingredientsJson")
    val _columnIndexOfStepsJson: Int = getColumnIndexOrThrow(_stmt, "stepsJson")
    val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
    val _columnIndexOfTranscription: Int = getColumnIndexOrThrow(_stmt, "transcription")
    val _columnIndexOfLabelsJson: Int = getColumnIndexOrThrow(_stmt, "labelsJson")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
    val _columnIndexOfFavorited: Int = getColumnIndexOrThrow(_stmt, "favorited")
    val _columnIndexOfCookbookIdsJson: Int = getColumnIndexOrThrow(_stmt, "cookbookIdsJson")
    val _columnIndexOfCoverImagePath: Int = getColumnIndexOrThrow(_stmt, "coverImagePath")
    val _columnIndexOfGalleryUrlsJson: Int = getColumnIndexOrThrow(_stmt, "galleryUrlsJson")
    val _columnIndexOfOriginalText: Int = getColumnIndexOrThrow(_stmt, "originalText")
    val _columnIndexOfOriginalImagePath: Int = getColumnIndexOrThrow(_stmt, "originalImagePath")
    val _columnIndexOfOriginalImagePathsJson: Int = getColumnIndexOrThrow(_stmt, "originalImagePathsJson")
    val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
    val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
    val _columnIndexOfForkedFromRecipeId: Int = getColumnIndexOrThrow(_stmt, "forkedFromRecipeId")
    val _columnIndexOfNeedsSync: Int = getColumnIndexOrThrow(_stmt, "needsSync")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    // Rows are collected in the order the statement returns them; with no match the list is empty.
    val _result: MutableList<Recipe> = mutableListOf()
    // favorited and needsSync read as true for any non-zero integer, and servings is narrowed from
    // Long to Int.
    while (_stmt.step()) {
      // Nullable TEXT columns read back as null when SQL NULL was stored.
      val _item: Recipe = Recipe(
        _stmt.getText(_columnIndexOfId),
        _stmt.getText(_columnIndexOfTitle),
        __textOrNull(_stmt, _columnIndexOfImageUrl),
        __textOrNull(_stmt, _columnIndexOfVideoUrl),
        __textOrNull(_stmt, _columnIndexOfDesc),
        __textOrNull(_stmt, _columnIndexOfCookTime),
        __textOrNull(_stmt, _columnIndexOfCalories),
        _stmt.getLong(_columnIndexOfServings).toInt(),
        __textOrNull(_stmt, _columnIndexOfNutritionJson),
        __textOrNull(_stmt, _columnIndexOfIngredientsJson),
        __textOrNull(_stmt, _columnIndexOfStepsJson),
        __textOrNull(_stmt, _columnIndexOfSourceUrl),
        __textOrNull(_stmt, _columnIndexOfTranscription),
        __textOrNull(_stmt, _columnIndexOfLabelsJson),
        _stmt.getLong(_columnIndexOfCreatedAt),
        _stmt.getLong(_columnIndexOfAddedAt),
        _stmt.getLong(_columnIndexOfFavorited).toInt() != 0,
        __textOrNull(_stmt, _columnIndexOfCookbookIdsJson),
        __textOrNull(_stmt, _columnIndexOfCoverImagePath),
        __textOrNull(_stmt, _columnIndexOfGalleryUrlsJson),
        __textOrNull(_stmt, _columnIndexOfOriginalText),
        __textOrNull(_stmt, _columnIndexOfOriginalImagePath),
        __textOrNull(_stmt, _columnIndexOfOriginalImagePathsJson),
        __textOrNull(_stmt, _columnIndexOfGroupId),
        __textOrNull(_stmt, _columnIndexOfOwnerUserId),
        __textOrNull(_stmt, _columnIndexOfForkedFromRecipeId),
        _stmt.getLong(_columnIndexOfNeedsSync).toInt() != 0,
        _stmt.getLong(_columnIndexOfUpdatedAt))
      _result.add(_item)
    }
    return _result
  }

  /**
   * getText returns a non-null String, so SQL NULL has to be checked with isNull first.
   */
  private fun __textOrNull(_stmt: SQLiteStatement, _index: Int): String? = if (_stmt.isNull(_index)) null else _stmt.getText(_index)

  public companion object {
    /**
     * Empty because every column binds directly as text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
