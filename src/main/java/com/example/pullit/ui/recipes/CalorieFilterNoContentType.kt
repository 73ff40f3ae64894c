/*
 * Content-type function that returns null for every item given.
 */
package com.example.pullit.ui.recipes

object CalorieFilterNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
