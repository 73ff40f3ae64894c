package com.example.pullit.data.model

/**
 * One line of the grocery list, a row of the grocery_items table. fromRecipesJson holds a JSON
 * array of the recipe titles the line was built from.
 */
data class GroceryItem(
    val id: String,
    val name: String,
    val amount: String = "",
    val checked: Boolean = false,
    val category: String? = null,
    val fromRecipesJson: String? = null,
    val groupId: String? = null,
    val createdByUserId: String? = null,
    val needsSync: Boolean = false,
    val updatedAt: Long = 0
)
