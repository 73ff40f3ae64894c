/*
 * Stores and reads CookingLog rows in the SQLite table cooking_logs through Room, as the
 * implementation of CookingLogDao. Two adapters are built once in init and hold the write SQL. One
 * binds all thirteen columns for an insert-or-replace, and the other binds only id for a delete by
 * key. Each read prepares its SQL on a connection that Room lends, finds column positions by name,
 * turns each row into a CookingLog and closes the statement in a finally block. Writes run inside
 * a transaction, one-shot reads run read-only without one, and getForRecipe returns a Flow that
 * queries again when the table changes. getDirty and markClean work through the needsSync flag,
 * which is stored as 1 or 0.
 */
package com.example.pullit.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.pullit.data.model.CookingLog
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Every public method opens its own connection scope through performSuspending or createFlow on
 * the one RoomDatabase passed in, so calls need no set order. Apart from the database and the two
 * adapters, the instance keeps no state between calls.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE", "RemoveRedundantQualifierName")
public class CookingLogDao_Impl(
  __db: RoomDatabase,
) : CookingLogDao {
  /**
   * The database that every method borrows connections from, held for the life of the instance.
   */
  private val __db: RoomDatabase

  /**
   * Used by upsert and upsertAll: it pairs the INSERT OR REPLACE statement with the binder that
   * maps one CookingLog onto its 13 parameters.
   */
  private val __insertAdapterOfCookingLog: EntityInsertAdapter<CookingLog>

  /**
   * Used by delete(log). It matches on id only, so the other fields of the log passed in have no
   * effect on which row is removed.
   */
  private val __deleteAdapterOfCookingLog: EntityDeleteOrUpdateAdapter<CookingLog>
  init {
    this.__db = __db
    this.__insertAdapterOfCookingLog = object : EntityInsertAdapter<CookingLog>() {
      // OR REPLACE turns the insert into an upsert. When the new row clashes with an existing one
      // on a unique or primary key, SQLite removes the old row and writes the new values, so every
      // column is overwritten, needsSync and updatedAt included. The order of the column list
      // fixes the parameter numbers used in bind below.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cooking_logs` (`id`,`userId`,`recipeId`,`note`,`nextReminder`,`ratingRaw`,`actualMinutes`,`actualServings`,`cookedAt`,`photoPathsJson`,`localPhotosJson`,`needsSync`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter numbers start at 1 and follow the column list in createQuery, so moving a column
      // there means renumbering here. Every nullable property gets an explicit bindNull, which
      // stores a null property as SQL NULL.
      protected override fun bind(statement: SQLiteStatement, entity: CookingLog) {
        statement.bindText(1, entity.id)
        val _tmpUserId: String? = entity.userId
        if (_tmpUserId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpUserId)
        }
        statement.bindText(3, entity.recipeId)
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpNote)
        }
        val _tmpNextReminder: String? = entity.nextReminder
        if (_tmpNextReminder == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpNextReminder)
        }
        val _tmpRatingRaw: String? = entity.ratingRaw
        if (_tmpRatingRaw == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpRatingRaw)
        }
        // Int values are widened to Long for bindLong, and reads narrow them back with toInt(), so
        // values in Int range round-trip unchanged.
        val _tmpActualMinutes: Int? = entity.actualMinutes
        if (_tmpActualMinutes == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpActualMinutes.toLong())
        }
        val _tmpActualServings: Int? = entity.actualServings
        if (_tmpActualServings == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpActualServings.toLong())
        }
        // cookedAt is bound with no null branch because the property is a non-null Long. It is
        // also the sort key for the two recipe queries.
        statement.bindLong(9, entity.cookedAt)
        val _tmpPhotoPathsJson: String? = entity.photoPathsJson
        if (_tmpPhotoPathsJson == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpPhotoPathsJson)
        }
        val _tmpLocalPhotosJson: String? = entity.localPhotosJson
        if (_tmpLocalPhotosJson == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLocalPhotosJson)
        }
        // Booleans are stored as integers, true as 1 and false as 0. These are the only two values
        // that getDirty (needsSync = 1) and markClean (needsSync = 0) work with.
        val _tmp: Int = if (entity.needsSync) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        // updatedAt is written as given; nothing here stamps the current time, so the caller must
        // set it before upserting.
        statement.bindLong(13, entity.updatedAt)
      }
    }
    this.__deleteAdapterOfCookingLog = object : EntityDeleteOrUpdateAdapter<CookingLog>() {
      // Matches on id alone. If no row has the log's id, nothing is deleted and no error is
      // raised.
      protected override fun createQuery(): String = "DELETE FROM `cooking_logs` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CookingLog) {
        statement.bindText(1, entity.id)
      }
    }
  }

  /**
   * Read-only false and transaction true run the insert inside a write transaction on a Room
   * connection, and a failure is thrown out of this suspend call. A log whose key already exists
   * replaces the stored row.
   */
  public override suspend fun upsert(log: CookingLog): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCookingLog.insert(_connection, log)
  }

  /**
   * The whole list is written in one transaction, so an exception on any element undoes the rows
   * already written in this call. An empty list writes nothing. If ids repeat in the list, the row
   * ends with the last entry's values, because each insert replaces the one before it.
   */
  public override suspend fun upsertAll(logs: List<CookingLog>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCookingLog.insert(_connection, logs)
  }

  /**
   * Removes the row that has log.id inside a write transaction. The count of deleted rows from
   * handle is not returned.
   */
  public override suspend fun delete(log: CookingLog): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfCookingLog.handle(_connection, log)
  }

  /**
   * Returns a Flow instead of a list. createFlow runs the block when the Flow is collected and
   * again whenever Room sees cooking_logs change, emitting a fresh list each time with the newest
   * cookedAt first. The false argument means the query runs outside a transaction. An unknown
   * recipeId yields an empty list, not null.
   */
  public override fun getForRecipe(recipeId: String): Flow<List<CookingLog>> {
    val _sql: String = "SELECT * FROM cooking_logs WHERE recipeId = ? ORDER BY cookedAt DESC"
    // cooking_logs is the only watched table, so writes to other tables never make this Flow emit
    // again.
    return createFlow(__db, false, arrayOf("cooking_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are numbered from 1. This query has a single one, for recipeId.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recipeId)
        // Positions are looked up by name because SELECT * returns columns in table order, which
        // need not match the entity's field order. A missing column throws here, before any row is
        // read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfRecipeId: Int = getColumnIndexOrThrow(_stmt, "recipeId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfNextReminder: Int = getColumnIndexOrThrow(_stmt, "nextReminder")
        val _columnIndexOfRatingRaw: Int = getColumnIndexOrThrow(_stmt, "ratingRaw")
        val _columnIndexOfActualMinutes: Int = getColumnIndexOrThrow(_stmt, "actualMinutes")
        val _columnIndexOfActualServings: Int = getColumnIndexOrThrow(_stmt, "actualServings")
        val _columnIndexOfCookedAt: Int = getColumnIndexOrThrow(_stmt, "cookedAt")
        val _columnIndexOfPhotoPathsJson: Int = getColumnIndexOrThrow(_stmt, "photoPathsJson")
        val _columnIndexOfLocalPhotosJson: Int = getColumnIndexOrThrow(_stmt, "localPhotosJson")
        val _columnIndexOfNeedsSync: Int = getColumnIndexOrThrow(_stmt, "needsSync")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<CookingLog> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so a query with no
        // matches leaves _result empty.
        while (_stmt.step()) {
          val _item: CookingLog
          val _tmpId: String
          // id and recipeId are read with no isNull check, which treats them as never NULL. The
          // same holds below for cookedAt, needsSync and updatedAt.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String?
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          }
          val _tmpRecipeId: String
          _tmpRecipeId = _stmt.getText(_columnIndexOfRecipeId)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpNextReminder: String?
          if (_stmt.isNull(_columnIndexOfNextReminder)) {
            _tmpNextReminder = null
          } else {
            _tmpNextReminder = _stmt.getText(_columnIndexOfNextReminder)
          }
          val _tmpRatingRaw: String?
          if (_stmt.isNull(_columnIndexOfRatingRaw)) {
            _tmpRatingRaw = null
          } else {
            _tmpRatingRaw = _stmt.getText(_columnIndexOfRatingRaw)
          }
          val _tmpActualMinutes: Int?
          if (_stmt.isNull(_columnIndexOfActualMinutes)) {
            _tmpActualMinutes = null
          } else {
            // Narrowing keeps the low 32 bits, so a value bound from an Int, for example 45
            // minutes, comes back unchanged.
            _tmpActualMinutes = _stmt.getLong(_columnIndexOfActualMinutes).toInt()
          }
          val _tmpActualServings: Int?
          if (_stmt.isNull(_columnIndexOfActualServings)) {
            _tmpActualServings = null
          } else {
            _tmpActualServings = _stmt.getLong(_columnIndexOfActualServings).toInt()
          }
          val _tmpCookedAt: Long
          _tmpCookedAt = _stmt.getLong(_columnIndexOfCookedAt)
          val _tmpPhotoPathsJson: String?
          if (_stmt.isNull(_columnIndexOfPhotoPathsJson)) {
            _tmpPhotoPathsJson = null
          } else {
            _tmpPhotoPathsJson = _stmt.getText(_columnIndexOfPhotoPathsJson)
          }
          val _tmpLocalPhotosJson: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotosJson)) {
            _tmpLocalPhotosJson = null
          } else {
            _tmpLocalPhotosJson = _stmt.getText(_columnIndexOfLocalPhotosJson)
          }
          val _tmpNeedsSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNeedsSync).toInt()
          // Any non-zero integer reads as true. With the values the insert binds, 1 reads as true
          // and 0 as false.
          _tmpNeedsSync = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The arguments are positional and follow CookingLog's constructor order, which matches
          // the column list in the insert.
          _item = CookingLog(_tmpId,_tmpUserId,_tmpRecipeId,_tmpNote,_tmpNextReminder,_tmpRatingRaw,_tmpActualMinutes,_tmpActualServings,_tmpCookedAt,_tmpPhotoPathsJson,_tmpLocalPhotosJson,_tmpNeedsSync,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding, a column lookup or
        // a row read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same query and row mapping as getForRecipe, but returns one snapshot. It uses
   * read-only true and no transaction, so changes made after the call are not seen. Rows come
   * newest cookedAt first, and the result is an empty list when nothing matches.
   */
  public override suspend fun getForRecipeList(recipeId: String): List<CookingLog> {
    val _sql: String = "SELECT * FROM cooking_logs WHERE recipeId = ? ORDER BY cookedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recipeId)
        // Column positions are resolved on every call, as in getForRecipe, so a schema change is
        // caught before any rows are read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfRecipeId: Int = getColumnIndexOrThrow(_stmt, "recipeId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfNextReminder: Int = getColumnIndexOrThrow(_stmt, "nextReminder")
        val _columnIndexOfRatingRaw: Int = getColumnIndexOrThrow(_stmt, "ratingRaw")
        val _columnIndexOfActualMinutes: Int = getColumnIndexOrThrow(_stmt, "actualMinutes")
        val _columnIndexOfActualServings: Int = getColumnIndexOrThrow(_stmt, "actualServings")
        val _columnIndexOfCookedAt: Int = getColumnIndexOrThrow(_stmt, "cookedAt")
        val _columnIndexOfPhotoPathsJson: Int = getColumnIndexOrThrow(_stmt, "photoPathsJson")
        val _columnIndexOfLocalPhotosJson: Int = getColumnIndexOrThrow(_stmt, "localPhotosJson")
        val _columnIndexOfNeedsSync: Int = getColumnIndexOrThrow(_stmt, "needsSync")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<CookingLog> = mutableListOf()
        // Each pass reads one matching row. The loop ends when step() reports no more rows.
        while (_stmt.step()) {
          val _item: CookingLog
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String?
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          }
          val _tmpRecipeId: String
          _tmpRecipeId = _stmt.getText(_columnIndexOfRecipeId)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpNextReminder: String?
          if (_stmt.isNull(_columnIndexOfNextReminder)) {
            _tmpNextReminder = null
          } else {
            _tmpNextReminder = _stmt.getText(_columnIndexOfNextReminder)
          }
          val _tmpRatingRaw: String?
          if (_stmt.isNull(_columnIndexOfRatingRaw)) {
            _tmpRatingRaw = null
          } else {
            _tmpRatingRaw = _stmt.getText(_columnIndexOfRatingRaw)
          }
          val _tmpActualMinutes: Int?
          if (_stmt.isNull(_columnIndexOfActualMinutes)) {
            _tmpActualMinutes = null
          } else {
            _tmpActualMinutes = _stmt.getLong(_columnIndexOfActualMinutes).toInt()
          }
          val _tmpActualServings: Int?
          if (_stmt.isNull(_columnIndexOfActualServings)) {
            _tmpActualServings = null
          } else {
            _tmpActualServings = _stmt.getLong(_columnIndexOfActualServings).toInt()
          }
          val _tmpCookedAt: Long
          _tmpCookedAt = _stmt.getLong(_columnIndexOfCookedAt)
          val _tmpPhotoPathsJson: String?
          if (_stmt.isNull(_columnIndexOfPhotoPathsJson)) {
            _tmpPhotoPathsJson = null
          } else {
            _tmpPhotoPathsJson = _stmt.getText(_columnIndexOfPhotoPathsJson)
          }
          val _tmpLocalPhotosJson: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotosJson)) {
            _tmpLocalPhotosJson = null
          } else {
            _tmpLocalPhotosJson = _stmt.getText(_columnIndexOfLocalPhotosJson)
          }
          val _tmpNeedsSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNeedsSync).toInt()
          _tmpNeedsSync = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = CookingLog(_tmpId,_tmpUserId,_tmpRecipeId,_tmpNote,_tmpNextReminder,_tmpRatingRaw,_tmpActualMinutes,_tmpActualServings,_tmpCookedAt,_tmpPhotoPathsJson,_tmpLocalPhotosJson,_tmpNeedsSync,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row with no ORDER BY, so the list comes in whatever order SQLite yields and
   * callers should not rely on it. It runs read-only without a transaction, and an empty table
   * gives an empty list.
   */
  public override suspend fun getAllList(): List<CookingLog> {
    val _sql: String = "SELECT * FROM cooking_logs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfRecipeId: Int = getColumnIndexOrThrow(_stmt, "recipeId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfNextReminder: Int = getColumnIndexOrThrow(_stmt, "nextReminder")
        val _columnIndexOfRatingRaw: Int = getColumnIndexOrThrow(_stmt, "ratingRaw")
        val _columnIndexOfActualMinutes: Int = getColumnIndexOrThrow(_stmt, "actualMinutes")
        val _columnIndexOfActualServings: Int = getColumnIndexOrThrow(_stmt, "actualServings")
        val _columnIndexOfCookedAt: Int = getColumnIndexOrThrow(_stmt, "cookedAt")
        val _columnIndexOfPhotoPathsJson: Int = getColumnIndexOrThrow(_stmt, "photoPathsJson")
        val _columnIndexOfLocalPhotosJson: Int = getColumnIndexOrThrow(_stmt, "localPhotosJson")
        val _columnIndexOfNeedsSync: Int = getColumnIndexOrThrow(_stmt, "needsSync")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<CookingLog> = mutableListOf()
        // Each row becomes one CookingLog, and the whole table is held in memory at once.
        while (_stmt.step()) {
          val _item: CookingLog
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String?
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          }
          val _tmpRecipeId: String
          _tmpRecipeId = _stmt.getText(_columnIndexOfRecipeId)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpNextReminder: String?
          if (_stmt.isNull(_columnIndexOfNextReminder)) {
            _tmpNextReminder = null
          } else {
            _tmpNextReminder = _stmt.getText(_columnIndexOfNextReminder)
          }
          val _tmpRatingRaw: String?
          if (_stmt.isNull(_columnIndexOfRatingRaw)) {
            _tmpRatingRaw = null
          } else {
            _tmpRatingRaw = _stmt.getText(_columnIndexOfRatingRaw)
          }
          val _tmpActualMinutes: Int?
          if (_stmt.isNull(_columnIndexOfActualMinutes)) {
            _tmpActualMinutes = null
          } else {
            _tmpActualMinutes = _stmt.getLong(_columnIndexOfActualMinutes).toInt()
          }
          val _tmpActualServings: Int?
          if (_stmt.isNull(_columnIndexOfActualServings)) {
            _tmpActualServings = null
          } else {
            _tmpActualServings = _stmt.getLong(_columnIndexOfActualServings).toInt()
          }
          val _tmpCookedAt: Long
          _tmpCookedAt = _stmt.getLong(_columnIndexOfCookedAt)
          val _tmpPhotoPathsJson: String?
          if (_stmt.isNull(_columnIndexOfPhotoPathsJson)) {
            _tmpPhotoPathsJson = null
          } else {
            _tmpPhotoPathsJson = _stmt.getText(_columnIndexOfPhotoPathsJson)
          }
          val _tmpLocalPhotosJson: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotosJson)) {
            _tmpLocalPhotosJson = null
          } else {
            _tmpLocalPhotosJson = _stmt.getText(_columnIndexOfLocalPhotosJson)
          }
          val _tmpNeedsSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNeedsSync).toInt()
          _tmpNeedsSync = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = CookingLog(_tmpId,_tmpUserId,_tmpRecipeId,_tmpNote,_tmpNextReminder,_tmpRatingRaw,_tmpActualMinutes,_tmpActualServings,_tmpCookedAt,_tmpPhotoPathsJson,_tmpLocalPhotosJson,_tmpNeedsSync,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects rows whose needsSync is exactly 1, the value the insert binds for true. Passing their
   * ids to markClean afterwards sets the flag to 0, so the next getDirty leaves those rows out. A
   * later upsert with needsSync true makes a row dirty again.
   */
  public override suspend fun getDirty(): List<CookingLog> {
    val _sql: String = "SELECT * FROM cooking_logs WHERE needsSync = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfRecipeId: Int = getColumnIndexOrThrow(_stmt, "recipeId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfNextReminder: Int = getColumnIndexOrThrow(_stmt, "nextReminder")
        val _columnIndexOfRatingRaw: Int = getColumnIndexOrThrow(_stmt, "ratingRaw")
        val _columnIndexOfActualMinutes: Int = getColumnIndexOrThrow(_stmt, "actualMinutes")
        val _columnIndexOfActualServings: Int = getColumnIndexOrThrow(_stmt, "actualServings")
        val _columnIndexOfCookedAt: Int = getColumnIndexOrThrow(_stmt, "cookedAt")
        val _columnIndexOfPhotoPathsJson: Int = getColumnIndexOrThrow(_stmt, "photoPathsJson")
        val _columnIndexOfLocalPhotosJson: Int = getColumnIndexOrThrow(_stmt, "localPhotosJson")
        val _columnIndexOfNeedsSync: Int = getColumnIndexOrThrow(_stmt, "needsSync")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<CookingLog> = mutableListOf()
        // The WHERE clause already fixes needsSync at 1, so every log built in this loop has
        // needsSync true.
        while (_stmt.step()) {
          val _item: CookingLog
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String?
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          }
          val _tmpRecipeId: String
          _tmpRecipeId = _stmt.getText(_columnIndexOfRecipeId)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpNextReminder: String?
          if (_stmt.isNull(_columnIndexOfNextReminder)) {
            _tmpNextReminder = null
          } else {
            _tmpNextReminder = _stmt.getText(_columnIndexOfNextReminder)
          }
          val _tmpRatingRaw: String?
          if (_stmt.isNull(_columnIndexOfRatingRaw)) {
            _tmpRatingRaw = null
          } else {
            _tmpRatingRaw = _stmt.getText(_columnIndexOfRatingRaw)
          }
          val _tmpActualMinutes: Int?
          if (_stmt.isNull(_columnIndexOfActualMinutes)) {
            _tmpActualMinutes = null
          } else {
            _tmpActualMinutes = _stmt.getLong(_columnIndexOfActualMinutes).toInt()
          }
          val _tmpActualServings: Int?
          if (_stmt.isNull(_columnIndexOfActualServings)) {
            _tmpActualServings = null
          } else {
            _tmpActualServings = _stmt.getLong(_columnIndexOfActualServings).toInt()
          }
          val _tmpCookedAt: Long
          _tmpCookedAt = _stmt.getLong(_columnIndexOfCookedAt)
          val _tmpPhotoPathsJson: String?
          if (_stmt.isNull(_columnIndexOfPhotoPathsJson)) {
            _tmpPhotoPathsJson = null
          } else {
            _tmpPhotoPathsJson = _stmt.getText(_columnIndexOfPhotoPathsJson)
          }
          val _tmpLocalPhotosJson: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotosJson)) {
            _tmpLocalPhotosJson = null
          } else {
            _tmpLocalPhotosJson = _stmt.getText(_columnIndexOfLocalPhotosJson)
          }
          val _tmpNeedsSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNeedsSync).toInt()
          _tmpNeedsSync = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = CookingLog(_tmpId,_tmpUserId,_tmpRecipeId,_tmpNote,_tmpNextReminder,_tmpRatingRaw,_tmpActualMinutes,_tmpActualServings,_tmpCookedAt,_tmpPhotoPathsJson,_tmpLocalPhotosJson,_tmpNeedsSync,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds "UPDATE … WHERE id IN (?,?,…)" with one placeholder per id, then binds the ids in list
   * order. For example, ids ["a","b"] give IN (?,?) with "a" at 1 and "b" at 2. Ids that match no
   * row are ignored, and a repeated id simply fills two placeholders. The SQL is built before
   * entering the transaction because its shape depends only on the list size.
   */
  public override suspend fun markClean(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE cooking_logs SET needsSync = 0 WHERE id IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes as many comma-separated question marks as asked. For zero it
    // writes none, which gives IN (). SQLite accepts that form and it matches no row, so an empty
    // list changes nothing.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the UPDATE. It produces no rows, so its return value is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by id with a fixed one-placeholder statement inside a write transaction. An id that
   * has no row deletes nothing.
   */
  public override suspend fun deleteById(id: String): Unit {
    val _sql: String = "DELETE FROM cooking_logs WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // One step executes the DELETE. Like the other writes here, the number of affected rows is
        // not reported.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the IN list the same way as markClean, but deletes instead of updating. An empty list
   * gives IN (), so nothing is deleted.
   */
  public override suspend fun deleteByIds(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM cooking_logs WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // All listed rows go in this single statement, inside the transaction that
        // performSuspending opened.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps only the rows whose id is in ids and deletes all others, in one transaction. For
   * example, with stored ids a, b and c and ids ["a","c"], only b is deleted. With an empty list,
   * NOT IN () is true for every row, so the whole table is emptied.
   */
  public override suspend fun deleteNotIn(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM cooking_logs WHERE id NOT IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The single step removes every row outside the list at once. Rows that are still dirty
        // are deleted just the same, because needsSync is not checked.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns no converter classes, because every CookingLog field maps directly to a text or
     * integer column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
