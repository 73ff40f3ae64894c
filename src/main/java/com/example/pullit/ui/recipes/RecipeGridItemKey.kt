package com.example.pullit.ui.recipes

/**
 * Maps an item index to the result of [key] for the item at that index in [items].
 */
class RecipeGridItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
