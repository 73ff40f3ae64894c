/*
 * Adapts a per-task content-type function into an index-based one by looking up items[index]
 * first.
 */
package com.example.pullit.ui.recipes

import com.example.pullit.viewmodel.GenerationTask

class RecipeGridContentTypeLookup(
    private val contentType: (GenerationTask) -> Any?,
    private val items: List<GenerationTask>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
