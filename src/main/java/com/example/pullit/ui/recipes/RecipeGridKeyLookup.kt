/*
 * Adapts a per-task key function into an index-based one by looking up items[index] first.
 */
package com.example.pullit.ui.recipes

import com.example.pullit.viewmodel.GenerationTask

class RecipeGridKeyLookup(
    private val key: (GenerationTask) -> Any,
    private val items: List<GenerationTask>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
