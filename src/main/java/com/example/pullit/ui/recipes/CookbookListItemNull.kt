package com.example.pullit.ui.recipes

/** Default content type for list items: no content type for any item. */
internal object CookbookListItemNull : (Any?) -> Nothing? {
    /**
     * Always null, whatever the item, so no item gets its own content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
