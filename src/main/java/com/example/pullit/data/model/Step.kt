package com.example.pullit.data.model

import kotlinx.serialization.Serializable

/**
 * One cooking step, stored as an element of a recipe's stepsJson. order numbers the steps from 1.
 */
@Serializable
data class Step(
    val order: Int,
    val instruction: String,
    val imageUrls: List<String> = emptyList()
)
