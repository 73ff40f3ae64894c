package com.example.pullit.ui.recipes

/**
 * Maps an item index to the result of [contentType] for the item at that index in [items].
 */
class RecipeGridItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws; the result itself may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
