package com.example.pullit.data.model

import kotlinx.serialization.Serializable

/**
 * One ingredient line, stored as an element of a recipe's ingredientsJson. section groups lines
 * under a heading; kcal is the line's calories when known.
 */
@Serializable
data class Ingredient(
    val name: String,
    val amount: String = "",
    val section: String? = null,
    val kcal: Double? = null
)
