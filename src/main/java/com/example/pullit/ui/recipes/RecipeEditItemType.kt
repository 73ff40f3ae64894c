package com.example.pullit.ui.recipes

import com.example.pullit.data.model.Ingredient

/**
 * Content type accessor for the ingredients list; every item has a null
 * content type.
 */
class RecipeEditItemType(
    private val items: List<Ingredient>
): Function1<Int, Any?> {
    /**
     * One shared null type lets rows reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
