/*
 * Writes a Recipe as one row of the recipes table through a single parameterized INSERT OR
 * REPLACE. Room requests the SQL from createQuery, then calls bind for each entity to fill the 28
 * placeholders by 1-based position, so each index must match the column's place in the list.
 * List-like data such as ingredients, steps, labels, cookbook ids and gallery URLs arrive already
 * as JSON strings and are bound as plain text, so this adapter does no serialization of its own.
 * Nullable properties become SQL NULL, and booleans become 0 or 1.
 */
package com.example.pullit.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.example.pullit.data.model.Recipe

class RecipeInsertAdapter : EntityInsertAdapter<Recipe>() {
  /**
   * With OR REPLACE, a recipe that collides with a stored row on a unique constraint replaces that
   * row, so saving a recipe again overwrites it rather than raising a conflict error. Every column
   * name is backtick-quoted, which lets `desc`, an SQL keyword, serve as a column name.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `recipes` (`id`,`title`,`imageUrl`,`videoUrl`,`desc`,`cookTime`,`calories`,`servings`,`nutritionJson`,`ingredientsJson`,`stepsJson`,`sourceUrl`,`transcription`,`labelsJson`,`createdAt`,`addedAt`,`favorited`,`cookbookIdsJson`,`coverImagePath`,`galleryUrlsJson`,`originalText`,`originalImagePath`,`originalImagePathsJson`,`groupId`,`ownerUserId`,`forkedFromRecipeId`,`needsSync`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: Recipe) {
    // id and title are non-null properties and are bound without a null check. Most of the fields
    // bound at indexes 3 through 14 are nullable and go through the NULL branch instead.
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.title)
    val _tmpImageUrl: String? = entity.imageUrl
    if (_tmpImageUrl == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpImageUrl)
    }
    val _tmpVideoUrl: String? = entity.videoUrl
    if (_tmpVideoUrl == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpVideoUrl)
    }
    val _tmpDesc: String? = entity.desc
    if (_tmpDesc == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpDesc)
    }
    val _tmpCookTime: String? = entity.cookTime
    if (_tmpCookTime == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpCookTime)
    }
    val _tmpCalories: String? = entity.calories
    if (_tmpCalories == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpCalories)
    }
    // servings is an Int widened to Long because bindLong takes a 64-bit value; a recipe for 4
    // binds 4L at index 8.
    statement.bindLong(8, entity.servings.toLong())
    val _tmpNutritionJson: String? = entity.nutritionJson
    if (_tmpNutritionJson == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpNutritionJson)
    }
    val _tmpIngredientsJson: String? = entity.ingredientsJson
    if (_tmpIngredientsJson == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpIngredientsJson)
    }
    val _tmpStepsJson: String? = entity.stepsJson
    if (_tmpStepsJson == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpStepsJson)
    }
    val _tmpSourceUrl: String? = entity.sourceUrl
    if (_tmpSourceUrl == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpSourceUrl)
    }
    val _tmpTranscription: String? = entity.transcription
    if (_tmpTranscription == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpTranscription)
    }
    val _tmpLabelsJson: String? = entity.labelsJson
    if (_tmpLabelsJson == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpLabelsJson)
    }
    // Both timestamps are non-null Longs bound unchanged at indexes 15 and 16.
    statement.bindLong(15, entity.createdAt)
    statement.bindLong(16, entity.addedAt)
    // SQLite has no boolean type, so favorited is stored as 1 for true and 0 for false at index
    // 17.
    val favoritedValue: Int = if (entity.favorited) 1 else 0
    statement.bindLong(17, favoritedValue.toLong())
    val _tmpCookbookIdsJson: String? = entity.cookbookIdsJson
    if (_tmpCookbookIdsJson == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, _tmpCookbookIdsJson)
    }
    val _tmpCoverImagePath: String? = entity.coverImagePath
    if (_tmpCoverImagePath == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, _tmpCoverImagePath)
    }
    val _tmpGalleryUrlsJson: String? = entity.galleryUrlsJson
    if (_tmpGalleryUrlsJson == null) {
      statement.bindNull(20)
    } else {
      statement.bindText(20, _tmpGalleryUrlsJson)
    }
    val _tmpOriginalText: String? = entity.originalText
    if (_tmpOriginalText == null) {
      statement.bindNull(21)
    } else {
      statement.bindText(21, _tmpOriginalText)
    }
    val _tmpOriginalImagePath: String? = entity.originalImagePath
    if (_tmpOriginalImagePath == null) {
      statement.bindNull(22)
    } else {
      statement.bindText(22, _tmpOriginalImagePath)
    }
    // originalImagePath and originalImagePathsJson are separate columns, 22 and 23. Either, both
    // or neither may be null, and each is bound independently.
    val _tmpOriginalImagePathsJson: String? = entity.originalImagePathsJson
    if (_tmpOriginalImagePathsJson == null) {
      statement.bindNull(23)
    } else {
      statement.bindText(23, _tmpOriginalImagePathsJson)
    }
    val _tmpGroupId: String? = entity.groupId
    if (_tmpGroupId == null) {
      statement.bindNull(24)
    } else {
      statement.bindText(24, _tmpGroupId)
    }
    val _tmpOwnerUserId: String? = entity.ownerUserId
    if (_tmpOwnerUserId == null) {
      statement.bindNull(25)
    } else {
      statement.bindText(25, _tmpOwnerUserId)
    }
    val _tmpForkedFromRecipeId: String? = entity.forkedFromRecipeId
    if (_tmpForkedFromRecipeId == null) {
      statement.bindNull(26)
    } else {
      statement.bindText(26, _tmpForkedFromRecipeId)
    }
    // needsSync follows the same 0/1 mapping at index 27, and updatedAt fills the last
    // placeholder, 28, which matches the final column in the list.
    val needsSyncValue: Int = if (entity.needsSync) 1 else 0
    statement.bindLong(27, needsSyncValue.toLong())
    statement.bindLong(28, entity.updatedAt)
  }
}
