/*
 * Content-type function that returns null for every item given.
 */
package com.example.pullit.ui.recipes

object RecipeGridNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
