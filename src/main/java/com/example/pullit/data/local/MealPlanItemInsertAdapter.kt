/*
 * Maps a MealPlanItem onto one parameterized SQLite insert for the meal_plan_items table. Room
 * asks createQuery for the SQL text, then calls bind once for each entity to fill the twelve
 * placeholders by 1-based position. Because each index must match that column's place in the list,
 * the column list and the bind calls have to be edited together.
 */
package com.example.pullit.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.example.pullit.data.model.MealPlanItem

class MealPlanItemInsertAdapter : EntityInsertAdapter<MealPlanItem>() {
  /**
   * INSERT OR REPLACE means a row that collides with a stored row on a unique constraint replaces
   * that row instead of failing, so saving the same item again overwrites it.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `meal_plan_items` (`id`,`recipeId`,`note`,`servings`,`addedAt`,`date`,`mealType`,`calendarEventId`,`groupId`,`createdByUserId`,`needsSync`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MealPlanItem) {
    statement.bindText(1, entity.id)
    val _tmpRecipeId: String? = entity.recipeId
    // Each nullable property binds SQL NULL explicitly at its own index, so every placeholder gets
    // a value whether or not the field is set.
    if (_tmpRecipeId == null) {
      statement.bindNull(2)
    } else {
      statement.bindText(2, _tmpRecipeId)
    }
    val _tmpNote: String? = entity.note
    if (_tmpNote == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpNote)
    }
    statement.bindLong(4, entity.servings.toLong())
    statement.bindLong(5, entity.addedAt)
    val _tmpDate: Long? = entity.date
    if (_tmpDate == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpDate)
    }
    val _tmpMealType: String? = entity.mealType
    if (_tmpMealType == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpMealType)
    }
    val _tmpCalendarEventId: String? = entity.calendarEventId
    if (_tmpCalendarEventId == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpCalendarEventId)
    }
    val _tmpGroupId: String? = entity.groupId
    if (_tmpGroupId == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpGroupId)
    }
    val _tmpCreatedByUserId: String? = entity.createdByUserId
    if (_tmpCreatedByUserId == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpCreatedByUserId)
    }
    // SQLite has no boolean type, so needsSync is stored as 1 for true and 0 for false. For
    // example, an item not yet synced binds 1 at index 11.
    val needsSyncValue: Int = if (entity.needsSync) 1 else 0
    statement.bindLong(11, needsSyncValue.toLong())
    statement.bindLong(12, entity.updatedAt)
  }
}
