package com.example.pullit.data.model

import kotlinx.serialization.Serializable

/**
 * A recipe's labels, stored as JSON in its labelsJson column.
 */
@Serializable
data class RecipeLabels(
    val cuisine: String? = null,
    val mealType: String? = null,
    val tags: List<String> = emptyList()
) {
    /** Cuisine, meal type and tags together, blanks left out. */
    val allValues: List<String>
        get() = (listOfNotNull(cuisine, mealType) + tags).filter { it.isNotBlank() }
}
