/*
 * Pulls a recipe id out of an app-scheme link or a web link, returning null for anything else.
 */
package com.example.pullit.util

import android.net.Uri

/**
 * Recipe links: `pullitrecipes://recipe/{id}`, or a web link whose path ends in `/recipe/{id}`.
 */
object RecipeLinkBuilder {
    /** The recipe id a recipe link carries, or null when [uri] is no recipe link. */
    fun parseRecipeIdFromUri(uri: String): String? {
        val parsed = runCatching { Uri.parse(uri.trim()) }.getOrNull() ?: return null
        val segments = parsed.pathSegments.orEmpty()
        // A web path such as /menu/recipe/42 gives segments menu, recipe, 42; the second-to-last
        // is recipe, so the id is 42.
        val id = when (parsed.scheme?.lowercase()) {
            "pullitrecipes" -> if (parsed.host == "recipe") segments.firstOrNull() else null
            "http", "https" ->
                segments.takeIf { it.size >= 2 && it[it.size - 2] == "recipe" }?.last()
            else -> null
        }
        return id?.takeIf { it.isNotBlank() }
    }
}
