package com.example.pullit.data.model

/**
 * A single slot in a meal plan day: a planned recipe OR a plain-text note.
 * Note entries have no recipeId and keep their human-readable text in note.
 * A null date marks a slot that is not tied to a specific day.
 * mealType holds the slot label (e.g. "Breakfast", "Lunch", "Dinner").
 */
data class MealPlanItem(
    val id: String,
    val recipeId: String? = null,
    val note: String? = null,
    val servings: Int = 1,
    val addedAt: Long = System.currentTimeMillis(),
    val date: Long? = null,
    val mealType: String? = null,
    val calendarEventId: String? = null,
    val groupId: String? = null,
    val createdByUserId: String? = null,
    val needsSync: Boolean = false,
    val updatedAt: Long = 0
) {
    /**
     * Whitespace-only notes count as absent, so "  " gives null here.
     */
    val normalizedNote: String?
        get() = note?.trim()?.takeIf { it.isNotEmpty() }

    val noteContent: MealPlanNoteContent?
        get() = MealPlanNoteContent.from(note)

    /**
     * True only with no recipe and visible note text; an item holding both a recipe and a note
     * counts as a recipe.
     */
    val isNote: Boolean
        get() = recipeId.isNullOrBlank() && normalizedNote != null
}
