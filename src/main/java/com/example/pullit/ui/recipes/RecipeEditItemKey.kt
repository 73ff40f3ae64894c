package com.example.pullit.ui.recipes

import com.example.pullit.data.model.Ingredient

/**
 * Key accessor for the ingredients list: passes the index and the item at
 * that index to the supplied key function.
 */
class RecipeEditItemKey(
    private val key: (Int, Ingredient) -> Any,
    private val items: List<Ingredient>
): Function1<Int, Any> {
    /**
     * items is the list given at construction; an index outside it throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
