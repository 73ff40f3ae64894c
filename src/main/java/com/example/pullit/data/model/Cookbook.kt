package com.example.pullit.data.model

/**
 * A stored cookbook, one row of the cookbooks table. recipeIdsJson and tagsJson hold JSON string
 * arrays.
 */
data class Cookbook(
    val id: String,
    val title: String,
    val recipeIdsJson: String? = null,
    val tagsJson: String? = null,
    val ownerUserId: String? = null,
    val sortOrder: Int = 0,
    val needsSync: Boolean = false,
    val updatedAt: Long = 0
)
