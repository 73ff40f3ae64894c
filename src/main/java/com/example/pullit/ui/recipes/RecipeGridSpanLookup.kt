/*
 * Adapts a per-task span function into an index-based one, passing the grid span scope through
 * together with the task found at items[index].
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.example.pullit.viewmodel.GenerationTask

class RecipeGridSpanLookup(
    private val span: (LazyGridItemSpanScope, GenerationTask) -> GridItemSpan,
    private val items: List<GenerationTask>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
