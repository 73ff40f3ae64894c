/*
 * Turns a per-recipe key function into an index-based one by reading items[index].
 */
package com.example.pullit.ui.recipes

import com.example.pullit.data.model.Recipe

internal class PickerItemKey(
    private val key: (Recipe) -> Any,
    private val items: List<Recipe>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
