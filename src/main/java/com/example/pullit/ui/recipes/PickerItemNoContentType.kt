/*
 * Content-type function for picker items that need no separate types.
 */
package com.example.pullit.ui.recipes

/**
 * Always returns null, whatever item it is given.
 */
internal object PickerItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
