/*
 * Converts meal plan notes between stored text and an emoji-plus-text pair, using the fixed
 * EMOJI_OPTIONS list. from splits a stored note and falls back to DEFAULT_EMOJI, while the
 * companion storageValue builds the stored form.
 */
package com.example.pullit.data.model

data class MealPlanNoteContent(
    val emoji: String,
    val text: String
) {
    val storageValue: String
        get() = "$emoji $text"

    companion object {
        const val DEFAULT_EMOJI = "🍽️"
        const val MAX_TEXT_LENGTH = 75

        val EMOJI_OPTIONS = listOf(
            "🍽️",
            "🥖",
            "🍜",
            "🍚",
            "🥟",
            "🥗",
            "🍳",
            "🍰",
            "☕️",
            "🥪",
            "🍲",
            "🍎"
        )

        fun from(note: String?): MealPlanNoteContent? {
            val trimmed = note?.trim().orEmpty()
            if (trimmed.isEmpty()) return null

            // Longest options first so multi-codepoint emoji match before their prefixes
            val emoji = EMOJI_OPTIONS
                .sortedByDescending { it.length }
                .firstOrNull { trimmed.startsWith(it) }

            // A note that starts with no listed emoji keeps all its text under the default emoji.
            if (emoji == null) {
                return MealPlanNoteContent(DEFAULT_EMOJI, trimmed)
            }

            val text = trimmed.removePrefix(emoji).trim()
            // A note that is only an emoji, such as "🍜", keeps that emoji as its text too.
            return MealPlanNoteContent(
                emoji = emoji,
                text = text.ifEmpty { trimmed }
            )
        }

        fun storageValue(emoji: String?, text: String): String? {
            val cleanedText = text.trim()
            if (cleanedText.isEmpty()) return null
            // The length cap is applied after trimming.
            val resolvedText = cleanedText.take(MAX_TEXT_LENGTH)
            // A null or unlisted emoji is dropped, so only the text is stored, with no prefix.
            val resolvedEmoji = emoji?.trim()
                ?.takeIf { selected -> EMOJI_OPTIONS.any { option -> option == selected } }
                ?: return resolvedText
            return "$resolvedEmoji $resolvedText"
        }
    }
}
