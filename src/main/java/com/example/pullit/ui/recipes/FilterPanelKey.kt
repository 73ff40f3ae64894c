package com.example.pullit.ui.recipes

/** Resolves the lazy list key for the item at the given index. */
internal class FilterPanelKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must lie within items; key results must be unique per item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
