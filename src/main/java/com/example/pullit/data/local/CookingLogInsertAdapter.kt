/*
 * Turns a CookingLog into one row of the cooking_logs table through Room's insert adapter. Room
 * gets the SQL from createQuery, then calls bind for each entity to fill the thirteen placeholders
 * by position. Because of OR REPLACE, a row that clashes with an existing one on a unique or
 * primary key replaces it.
 */
package com.example.pullit.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.example.pullit.data.model.CookingLog

class CookingLogInsertAdapter : EntityInsertAdapter<CookingLog>() {
  /**
   * The column order here fixes the indexes bind uses, so a new column needs a matching
   * placeholder and bind call.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `cooking_logs` (`id`,`userId`,`recipeId`,`note`,`nextReminder`,`ratingRaw`,`actualMinutes`,`actualServings`,`cookedAt`,`photoPathsJson`,`localPhotosJson`,`needsSync`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CookingLog) {
    statement.bindText(1, entity.id)
    // Nullable fields bind SQL NULL, not empty text, when absent.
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
    // Int values are widened to Long for binding, so 45 minutes binds as 45L.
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
    // The boolean is stored as an integer: true binds 1 and false binds 0.
    val _tmp: Int = if (entity.needsSync) 1 else 0
    statement.bindLong(12, _tmp.toLong())
    statement.bindLong(13, entity.updatedAt)
  }
}
