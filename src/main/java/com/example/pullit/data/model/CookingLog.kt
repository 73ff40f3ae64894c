/*
 * Models one cooking record and turns its stored rating text into a typed value. rating is worked
 * out on every read by scanning the enum entries for a name equal to ratingRaw, ignoring case.
 */
package com.example.pullit.data.model

/**
 * One record of cooking a recipe, a row of the cooking_logs table. ratingRaw keeps the rating's
 * name as stored; [rating] reads it back as a [CookingLogRating], null when absent or unknown.
 */
data class CookingLog(
    val id: String,
    val userId: String? = null,
    val recipeId: String,
    val note: String? = null,
    val nextReminder: String? = null,
    val ratingRaw: String? = null,
    val actualMinutes: Int? = null,
    val actualServings: Int? = null,
    val cookedAt: Long = System.currentTimeMillis(),
    val photoPathsJson: String? = null,
    val localPhotosJson: String? = null,
    val needsSync: Boolean = false,
    val updatedAt: Long = 0
) {
    val rating: CookingLogRating?
        get() = CookingLogRating.entries.firstOrNull { it.name.equals(ratingRaw, ignoreCase = true) }
}

/**
 * ratingRaw is matched against these names: "success" reads as SUCCESS and "great" as null.
 * Renaming an entry stops stored rows from matching.
 */
enum class CookingLogRating { FAILED, OK, SUCCESS }
