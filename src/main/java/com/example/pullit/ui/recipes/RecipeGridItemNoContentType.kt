package com.example.pullit.ui.recipes

/**
 * A shared function that returns null for any item passed to it.
 */
object RecipeGridItemNoContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, null included, gets null.
     */
    override fun invoke(item: Any?): Any? = null
}
