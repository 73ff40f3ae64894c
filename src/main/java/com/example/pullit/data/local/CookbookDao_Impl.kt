/*
 * Implements CookbookDao on Room's driver API. An insert adapter binds Cookbook fields to eight
 * columns, and a shared reader turns result rows back into Cookbook objects in the same field
 * order. Every query prepares a statement on a connection supplied by createFlow or
 * performSuspending and closes it in finally, so a throwing bind or step does not leave it open.
 * The two id-list operations share one builder that sizes the IN list to the input.
 */
package com.example.pullit.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.pullit.data.model.Cookbook
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Maps Cookbook to the cookbooks table. Writes run in a writable transaction through
 * performSuspending; reads open read-only connections.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE", "RemoveRedundantQualifierName")
public class CookbookDao_Impl(
  __db: RoomDatabase,
) : CookbookDao {
  private val __db: RoomDatabase

  /**
   * The adapter is built once in init and reused for both single and batch upserts.
   */
  private val __insertAdapterOfCookbook: EntityInsertAdapter<Cookbook>
  init {
    this.__db = __db
    this.__insertAdapterOfCookbook = object : EntityInsertAdapter<Cookbook>() {
      // OR REPLACE overwrites every column of a row with the same id.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cookbooks` (`id`,`title`,`recipeIdsJson`,`tagsJson`,`ownerUserId`,`sortOrder`,`needsSync`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

      // Indexes are 1-based and follow the column list in createQuery; reordering one side without
      // the other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: Cookbook) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        val _tmpRecipeIdsJson: String? = entity.recipeIdsJson
        // Nullable text columns get an explicit bindNull, because bindText takes only non-null
        // strings.
        if (_tmpRecipeIdsJson == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpRecipeIdsJson)
        }
        val _tmpTagsJson: String? = entity.tagsJson
        if (_tmpTagsJson == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpTagsJson)
        }
        val _tmpOwnerUserId: String? = entity.ownerUserId
        if (_tmpOwnerUserId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpOwnerUserId)
        }
        // sortOrder is an Int stored as a 64-bit integer; the reader converts it back with toInt.
        statement.bindLong(6, entity.sortOrder.toLong())
        // SQLite has no boolean type, so needsSync is stored as 1 or 0; getDirty relies on the
        // value being exactly 1.
        val _tmp: Int = if (entity.needsSync) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.updatedAt)
      }
    }
  }

  /**
   * Emits again whenever cookbooks is written through this database, in sortOrder.
   */
  public override fun getAll(): Flow<List<Cookbook>> {
    val _sql: String = "SELECT * FROM cookbooks ORDER BY sortOrder ASC"
    // The table list tells Room which invalidations re-run the query, and false means the query
    // does not run inside a transaction.
    return createFlow(__db, false, arrayOf("cookbooks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readCookbooks(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllList(): List<Cookbook> {
    val _sql: String = "SELECT * FROM cookbooks ORDER BY sortOrder ASC"
    // true, false: a read-only connection, outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readCookbooks(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The row with this id, or null when there is none.
   */
  public override suspend fun getById(id: String): Cookbook? {
    val _sql: String = "SELECT * FROM cookbooks WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The id is bound as text at index 1, matching the single ? in the query.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // The reader walks every matching row; firstOrNull keeps the first one and yields null
        // when none matched.
        __readCookbooks(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows whose flag is exactly 1, in no fixed order.
   */
  public override suspend fun getDirty(): List<Cookbook> {
    val _sql: String = "SELECT * FROM cookbooks WHERE needsSync = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readCookbooks(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the sync flag for the listed ids. An empty list changes no row.
   */
  public override suspend fun markClean(ids: List<String>): Unit = __executeWithIds("UPDATE cookbooks SET needsSync = 0 WHERE id IN (", ids)

  /**
   * false, true: a writable connection inside a transaction, so a failing insert leaves the table
   * unchanged.
   */
  public override suspend fun upsert(cookbook: Cookbook): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCookbook.insert(_connection, cookbook)
  }

  /**
   * The whole list is written in one transaction; if one row fails, none is kept.
   */
  public override suspend fun upsertAll(cookbooks: List<Cookbook>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCookbook.insert(_connection, cookbooks)
  }

  /**
   * Deleting an id that has no row is a no-op.
   */
  public override suspend fun deleteById(id: String): Unit {
    val _sql: String = "DELETE FROM cookbooks WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An empty list deletes nothing.
   */
  public override suspend fun deleteByIds(ids: List<String>): Unit = __executeWithIds("DELETE FROM cookbooks WHERE id IN (", ids)

  /**
   * Runs [_sqlPrefix] followed by one placeholder per id and ")", binding the ids in order.
   */
  private suspend fun __executeWithIds(_sqlPrefix: String, ids: List<String>) {
    // Example: ids [a, b, c] with the markClean prefix build UPDATE cookbooks SET needsSync = 0
    // WHERE id IN (?,?,?), with a, b and c bound to 1, 2 and 3; an empty list yields IN (), which
    // matches no row.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append(_sqlPrefix)
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The SQL string is built outside the transaction; only prepare, bind and step hold the
    // connection.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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

  private fun __readCookbooks(_stmt: SQLiteStatement): List<Cookbook> {
    // Column positions are looked up by name once per query, so the reader does not depend on the
    // column order of SELECT *; a missing column throws.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfRecipeIdsJson: Int = getColumnIndexOrThrow(_stmt, "recipeIdsJson")
    val _columnIndexOfTagsJson: Int = getColumnIndexOrThrow(_stmt, "tagsJson")
    val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
    val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
    val _columnIndexOfNeedsSync: Int = getColumnIndexOrThrow(_stmt, "needsSync")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _result: MutableList<Cookbook> = mutableListOf()
    while (_stmt.step()) {
      // Constructor arguments are positional and must match Cookbook's parameter order.
      val _item: Cookbook = Cookbook(
        _stmt.getText(_columnIndexOfId),
        _stmt.getText(_columnIndexOfTitle),
        if (_stmt.isNull(_columnIndexOfRecipeIdsJson)) null else _stmt.getText(_columnIndexOfRecipeIdsJson),
        if (_stmt.isNull(_columnIndexOfTagsJson)) null else _stmt.getText(_columnIndexOfTagsJson),
        if (_stmt.isNull(_columnIndexOfOwnerUserId)) null else _stmt.getText(_columnIndexOfOwnerUserId),
        _stmt.getLong(_columnIndexOfSortOrder).toInt(),
        _stmt.getLong(_columnIndexOfNeedsSync).toInt() != 0,
        _stmt.getLong(_columnIndexOfUpdatedAt))
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * No type converters are needed, since every column is text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
