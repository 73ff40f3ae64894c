/*
 * Reads and writes meal plan items in SQLite through Room's connection helpers for the MealPlanDao
 * interface. Every read hands its prepared statement to one mapper that finds columns by name and
 * builds items in constructor order. getAll wraps that mapper in a Flow, while the other reads run
 * once on a read-only connection. Each write runs in its own writable transaction: inserts go
 * through the insert adapter, single deletes through an id-only delete adapter, and id-list
 * updates and deletes through one helper that builds an IN clause.
 */
package com.example.pullit.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.pullit.data.model.MealPlanItem
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Maps MealPlanItem to the meal_plan_items table. Inserts go through MealPlanItemInsertAdapter.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE", "RemoveRedundantQualifierName")
public class MealPlanDao_Impl(
  __db: RoomDatabase,
) : MealPlanDao {
  /**
   * Set once in init; every statement in this class runs against this database.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfMealPlanItem: MealPlanItemInsertAdapter

  /**
   * Built once in init and reused by every call to delete.
   */
  private val __deleteAdapterOfMealPlanItem: EntityDeleteOrUpdateAdapter<MealPlanItem>
  init {
    this.__db = __db
    this.__insertAdapterOfMealPlanItem = MealPlanItemInsertAdapter()
    this.__deleteAdapterOfMealPlanItem = object : EntityDeleteOrUpdateAdapter<MealPlanItem>() {
      // Matches on id alone.
      protected override fun createQuery(): String = "DELETE FROM `meal_plan_items` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MealPlanItem) {
        // Placeholder indices start at 1, so the id fills the single ? in the DELETE.
        statement.bindText(1, entity.id)
      }
    }
  }

  /**
   * Emits again whenever meal_plan_items is written through this database, oldest addedAt first.
   */
  public override fun getAll(): Flow<List<MealPlanItem>> {
    // Ascending addedAt puts the earliest added item first; rows with equal addedAt come back in
    // no set order.
    val _sql: String = "SELECT * FROM meal_plan_items ORDER BY addedAt ASC"
    // false keeps the query outside a transaction; the table array names what is watched, so
    // writes to other tables do not produce a new list.
    return createFlow(__db, false, arrayOf("meal_plan_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so a mapping failure such as a missing column does not
      // leak it; each emission prepares a fresh one.
      try {
        __readItems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same rows as getAll but read once and unordered; true, false means a read-only connection with
   * no transaction.
   */
  public override suspend fun getAllList(): List<MealPlanItem> {
    val _sql: String = "SELECT * FROM meal_plan_items"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readItems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows whose flag is exactly 1, in no fixed order.
   */
  public override suspend fun getDirty(): List<MealPlanItem> {
    // markClean is the call here that sets this flag back to 0.
    val _sql: String = "SELECT * FROM meal_plan_items WHERE needsSync = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readItems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the sync flag for the listed ids. An empty list changes no row.
   */
  public override suspend fun markClean(ids: List<String>): Unit = __executeWithIds("UPDATE meal_plan_items SET needsSync = 0 WHERE id IN (", ids)

  /**
   * false, true: a writable connection inside a transaction, which is rolled back if the insert
   * throws.
   */
  public override suspend fun upsert(item: MealPlanItem): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMealPlanItem.insert(_connection, item)
  }

  /**
   * The whole list goes in inside one transaction, so a failure part way leaves none of its rows
   * written.
   */
  public override suspend fun upsertAll(items: List<MealPlanItem>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMealPlanItem.insert(_connection, items)
  }

  /**
   * Only the item's id is bound; with no row of that id nothing happens.
   */
  public override suspend fun delete(item: MealPlanItem): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfMealPlanItem.handle(_connection, item)
  }

  /**
   * An empty list deletes nothing.
   */
  public override suspend fun deleteByIds(ids: List<String>): Unit = __executeWithIds("DELETE FROM meal_plan_items WHERE id IN (", ids)

  /**
   * No WHERE clause, so rows still flagged for sync are removed too.
   */
  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM meal_plan_items"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step runs the DELETE; it yields no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs [_sqlPrefix] followed by one placeholder per id and ")", binding the ids in order.
   */
  private suspend fun __executeWithIds(_sqlPrefix: String, ids: List<String>) {
    // Example: ids ["a", "b"] with the delete prefix give "DELETE FROM meal_plan_items WHERE id IN
    // (?,?)", then "a" binds to 1 and "b" to 2.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append(_sqlPrefix)
    val _inputSize: Int = ids.size
    // With zero ids nothing is appended, leaving "IN ()", which SQLite treats as an empty set.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding follows list order; a duplicate id binds twice but still matches its row once.
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __readItems(_stmt: SQLiteStatement): List<MealPlanItem> {
    // Indices are looked up once per query, not per row; getColumnIndexOrThrow throws when a
    // column is absent, so the query must return every mapped column, which SELECT * does.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfRecipeId: Int = getColumnIndexOrThrow(_stmt, "recipeId")
    val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
    val _columnIndexOfServings: Int = getColumnIndexOrThrow(_stmt, "servings")
    val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
    val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
    val _columnIndexOfMealType: Int = getColumnIndexOrThrow(_stmt, "mealType")
    val _columnIndexOfCalendarEventId: Int = getColumnIndexOrThrow(_stmt, "calendarEventId")
    val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
    val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
    val _columnIndexOfNeedsSync: Int = getColumnIndexOrThrow(_stmt, "needsSync")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _result: MutableList<MealPlanItem> = mutableListOf()
    while (_stmt.step()) {
      // Arguments are positional and must follow MealPlanItem's constructor order; nullable
      // columns check isNull first because getText and getLong return non-null types, servings is
      // narrowed from Long to Int, and any non-zero needsSync reads as true.
      val _item: MealPlanItem = MealPlanItem(
        _stmt.getText(_columnIndexOfId),
        if (_stmt.isNull(_columnIndexOfRecipeId)) null else _stmt.getText(_columnIndexOfRecipeId),
        if (_stmt.isNull(_columnIndexOfNote)) null else _stmt.getText(_columnIndexOfNote),
        _stmt.getLong(_columnIndexOfServings).toInt(),
        _stmt.getLong(_columnIndexOfAddedAt),
        if (_stmt.isNull(_columnIndexOfDate)) null else _stmt.getLong(_columnIndexOfDate),
        if (_stmt.isNull(_columnIndexOfMealType)) null else _stmt.getText(_columnIndexOfMealType),
        if (_stmt.isNull(_columnIndexOfCalendarEventId)) null else _stmt.getText(_columnIndexOfCalendarEventId),
        if (_stmt.isNull(_columnIndexOfGroupId)) null else _stmt.getText(_columnIndexOfGroupId),
        if (_stmt.isNull(_columnIndexOfCreatedByUserId)) null else _stmt.getText(_columnIndexOfCreatedByUserId),
        _stmt.getLong(_columnIndexOfNeedsSync).toInt() != 0,
        _stmt.getLong(_columnIndexOfUpdatedAt))
      _result.add(_item)
    }
    return _result
  }

  /**
   * No type converters are used: each column reads directly as text or integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
