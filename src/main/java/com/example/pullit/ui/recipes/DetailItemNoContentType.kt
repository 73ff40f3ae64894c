/*
 * Serves as the content-type function when grid items all share one type.
 */
package com.example.pullit.ui.recipes

/**
 * Always returns null, whatever item it is given.
 */
internal object DetailItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
