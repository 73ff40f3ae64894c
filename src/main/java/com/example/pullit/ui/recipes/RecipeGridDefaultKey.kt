package com.example.pullit.ui.recipes

/**
 * A shared function that returns null for any item passed to it.
 */
object RecipeGridDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, null included, gets null.
     */
    override fun invoke(_item: Any?): Any? = null
}
