/*
 * Turns a per-recipe grid span function into the index-based form a lazy grid asks for, passing
 * the span scope through as the receiver.
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.example.pullit.data.model.Recipe

internal class DetailItemSpan(
    private val span: LazyGridItemSpanScope.(Recipe) -> GridItemSpan,
    private val items: List<Recipe>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws, so the grid's item count must equal items.size.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
