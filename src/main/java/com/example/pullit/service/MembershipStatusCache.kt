/*
 * Keeps each user's last membership status as JSON in SharedPreferences, but only while it counts
 * as usable offline: active, not FREE, and either LIFETIME or expiring after the clock's current
 * time. save writes or deletes the entry based on that check. restore decodes the entry and checks
 * it again against the current time. Both methods share keyFor and isValidOfflineStatus.
 */
package com.example.pullit.service

import android.content.SharedPreferences
import com.example.pullit.data.model.MembershipStatus
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Per-user store for the last membership status, kept only while it is valid offline.
 */
class MembershipStatusCache(
    private val preferences: SharedPreferences,
    private val now: () -> Instant = { Instant.now() },
) {
    fun save(userId: String, status: MembershipStatus) {
        val key = keyFor(userId)

        if (isValidOfflineStatus(status, now())) {
            preferences.edit()
                .putString(key, ApiClient.json.encodeToString(status))
                .apply()
        } else {
            // Deleting here means an older valid entry is never left behind after saving a status
            // that fails the check.
            preferences.edit().remove(key).apply()
        }
    }

    fun restore(userId: String): MembershipStatus? {
        val key = keyFor(userId)
        val raw = preferences.getString(key, null) ?: return null

        return runCatching {
            ApiClient.json.decodeFromString<MembershipStatus>(raw)
        }.getOrNull()
            ?.takeIf { status -> isValidOfflineStatus(status, now()) }
            ?: run {
                // Reached on a decode failure or an expired status, so a corrupt or stale entry is
                // removed rather than read again.
                preferences.edit().remove(key).apply()
                null
            }
    }

    private fun keyFor(userId: String): String {
        return KEY_PREFIX + userId
    }

    companion object {
        private const val KEY_PREFIX = "membership-status."

        internal fun isValidOfflineStatus(status: MembershipStatus, now: Instant): Boolean {
            if (!status.isActive || status.tier == MembershipStatus.Tier.FREE) return false
            if (status.tier == MembershipStatus.Tier.LIFETIME) return true

            // A missing or unparseable expiresAt counts as invalid. For example,
            // "2030-01-01T00:00:00+00" becomes "...+00:00" and passes if it is after now.
            return status.expiresAt
                ?.let(::parseInstant)
                ?.isAfter(now) == true
        }

        private fun parseInstant(value: String): Instant? {
            val normalized = value.trim().replaceTrailingShortUtcOffset()
            // Instant.parse is tried first, then the ISO offset parser. Failures give null instead
            // of throwing.
            return runCatching { Instant.parse(normalized) }.getOrNull()
                ?: runCatching {
                    OffsetDateTime.parse(normalized, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
                }.getOrNull()
        }

        private fun String.replaceTrailingShortUtcOffset(): String {
            // Only a bare "+00" is padded. Other short offsets such as "+05" are left unchanged.
            return if (endsWith("+00")) "$this:00" else this
        }
    }
}
