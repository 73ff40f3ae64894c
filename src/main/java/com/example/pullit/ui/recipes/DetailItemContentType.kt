/*
 * Turns a per-recipe content-type function into an index-based one by reading items[index].
 */
package com.example.pullit.ui.recipes

import com.example.pullit.data.model.Recipe

internal class DetailItemContentType(
    private val contentType: (Recipe) -> Any?,
    private val items: List<Recipe>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
