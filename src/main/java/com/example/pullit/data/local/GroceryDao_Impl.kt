/*
 * Implements GroceryDao on Room's driver API. An insert adapter binds GroceryItem fields to ten
 * columns, a shared reader rebuilds items from rows in the same order, and two helpers run
 * statements that return no rows, one of them sizing an IN list to its input. Each statement is
 * prepared on a connection from createFlow or performSuspending and closed in finally, so an
 * exception during bind or step does not leave it open.
 */
package com.example.pullit.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.pullit.data.model.GroceryItem
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Maps GroceryItem to the grocery_items table.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE", "RemoveRedundantQualifierName")
public class GroceryDao_Impl(
  __db: RoomDatabase,
) : GroceryDao {
  private val __db: RoomDatabase

  /**
   * One adapter serves both upsert and upsertAll.
   */
  private val __insertAdapterOfGroceryItem: EntityInsertAdapter<GroceryItem>
  init {
    this.__db = __db
    this.__insertAdapterOfGroceryItem = object : EntityInsertAdapter<GroceryItem>() {
      // OR REPLACE overwrites every column of a row with the same id.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `grocery_items` (`id`,`name`,`amount`,`checked`,`category`,`fromRecipesJson`,`groupId`,`createdByUserId`,`needsSync`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // The 1-based indexes must follow the column list of createQuery; name and amount are bound
      // as text with no null branch, so both fields are non-null.
      protected override fun bind(statement: SQLiteStatement, entity: GroceryItem) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.amount)
        // checked and needsSync are stored as 1 or 0, which are the values that deleteChecked and
        // getDirty compare against.
        val _tmpChecked: Int = if (entity.checked) 1 else 0
        statement.bindLong(4, _tmpChecked.toLong())
        val _tmpCategory: String? = entity.category
        if (_tmpCategory == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCategory)
        }
        val _tmpFromRecipesJson: String? = entity.fromRecipesJson
        if (_tmpFromRecipesJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpFromRecipesJson)
        }
        val _tmpGroupId: String? = entity.groupId
        if (_tmpGroupId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpGroupId)
        }
        val _tmpCreatedByUserId: String? = entity.createdByUserId
        if (_tmpCreatedByUserId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCreatedByUserId)
        }
        val _tmp: Int = if (entity.needsSync) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.updatedAt)
      }
    }
  }

  /**
   * Emits again whenever grocery_items is written through this database, by name.
   */
  public override fun getAll(): Flow<List<GroceryItem>> {
    val _sql: String = "SELECT * FROM grocery_items ORDER BY name ASC"
    // Room re-runs the query after writes to grocery_items, and false means the query is not
    // wrapped in a transaction.
    return createFlow(__db, false, arrayOf("grocery_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readItems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllList(): List<GroceryItem> {
    val _sql: String = "SELECT * FROM grocery_items"
    // true, false: a read-only connection with no transaction; rows come back in no fixed order.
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
  public override suspend fun getDirty(): List<GroceryItem> {
    val _sql: String = "SELECT * FROM grocery_items WHERE needsSync = 1"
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
  public override suspend fun markClean(ids: List<String>): Unit = __executeWithIds("UPDATE grocery_items SET needsSync = 0 WHERE id IN (", ids)

  /**
   * This uses a writable connection inside a transaction, and a row with the same id is fully
   * replaced.
   */
  public override suspend fun upsert(item: GroceryItem): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroceryItem.insert(_connection, item)
  }

  /**
   * All items are written in one transaction, so a failure keeps none of them.
   */
  public override suspend fun upsertAll(items: List<GroceryItem>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroceryItem.insert(_connection, items)
  }

  /**
   * An empty list deletes nothing.
   */
  public override suspend fun deleteByIds(ids: List<String>): Unit = __executeWithIds("DELETE FROM grocery_items WHERE id IN (", ids)

  /**
   * Deletes every ticked item in one statement, whatever its sync flag.
   */
  public override suspend fun deleteChecked(): Unit = __execute("DELETE FROM grocery_items WHERE checked = 1")

  /**
   * Empties the table, including rows still marked for sync.
   */
  public override suspend fun deleteAll(): Unit = __execute("DELETE FROM grocery_items")

  /**
   * Runs a statement that has no arguments and returns no rows, once, in a writable transaction.
   */
  private suspend fun __execute(_sql: String) {
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
    // Example: ids [x, y] with the deleteByIds prefix give DELETE FROM grocery_items WHERE id IN
    // (?,?), with x bound at 1 and y at 2; no ids give IN (), which matches nothing.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append(_sqlPrefix)
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // _argIndex advances with each id, so binding follows list order starting at 1.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // One step is enough, because the statement returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __readItems(_stmt: SQLiteStatement): List<GroceryItem> {
    // Columns are found by name, so the column order of SELECT * does not matter; a missing column
    // throws.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
    val _columnIndexOfChecked: Int = getColumnIndexOrThrow(_stmt, "checked")
    val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
    val _columnIndexOfFromRecipesJson: Int = getColumnIndexOrThrow(_stmt, "fromRecipesJson")
    val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
    val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
    val _columnIndexOfNeedsSync: Int = getColumnIndexOrThrow(_stmt, "needsSync")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _result: MutableList<GroceryItem> = mutableListOf()
    while (_stmt.step()) {
      // Arguments are positional and must follow the parameter order of GroceryItem's constructor.
      val _item: GroceryItem = GroceryItem(
        _stmt.getText(_columnIndexOfId),
        _stmt.getText(_columnIndexOfName),
        _stmt.getText(_columnIndexOfAmount),
        _stmt.getLong(_columnIndexOfChecked).toInt() != 0,
        if (_stmt.isNull(_columnIndexOfCategory)) null else _stmt.getText(_columnIndexOfCategory),
        if (_stmt.isNull(_columnIndexOfFromRecipesJson)) null else _stmt.getText(_columnIndexOfFromRecipesJson),
        if (_stmt.isNull(_columnIndexOfGroupId)) null else _stmt.getText(_columnIndexOfGroupId),
        if (_stmt.isNull(_columnIndexOfCreatedByUserId)) null else _stmt.getText(_columnIndexOfCreatedByUserId),
        _stmt.getLong(_columnIndexOfNeedsSync).toInt() != 0,
        _stmt.getLong(_columnIndexOfUpdatedAt))
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * The list is empty because every column maps to Kotlin text, Long or Boolean without
     * converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
