/*
 * Writes meal plan items into the device calendar as half-hour events and deletes them.
 * upsertEvent checks calendar permissions and that the item has a date and meal type, then picks a
 * writable calendar. It updates the event whose id the item already holds or inserts a new one,
 * returning the event id as a string for the caller to store. Event times apply the per-meal time
 * of day from AppSettings to the item's date. Errors from the calendar provider are swallowed and
 * show up only as a null result.
 */
package com.example.pullit.service

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.example.pullit.data.AppSettings
import com.example.pullit.data.model.MealPlanItem
import java.util.Calendar
import java.util.TimeZone

class CalendarSyncService(private val context: Context) {
    companion object {
        /**
         * Both must be granted at runtime before isAuthorized returns true.
         */
        val PERMISSIONS = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    }

    fun isAuthorized(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

    /**
     * Skips calendars below contributor access and returns a writable primary one at once, else
     * the first writable one seen; no match, or no cursor from the query, gives null.
     */
    private fun primaryCalendarId(): Long? {
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        )
        context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null)?.use { c ->
            var firstWritable: Long? = null
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val isPrimary = c.getInt(1) == 1
                if (c.getInt(2) < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) continue
                if (isPrimary) return id
                if (firstWritable == null) firstWritable = id
            }
            return firstWritable
        }
        return null
    }

    private fun timeRange(dateMillis: Long, mealType: String): Pair<Long, Long> {
        // Minutes after midnight for the meal, e.g. 750 gives 12:30, set on the date's own day in
        // the default time zone.
        val minutes = AppSettings.getInstance(context).mealMinutes(mealType)
        val start = Calendar.getInstance().apply {
            timeInMillis = dateMillis
            set(Calendar.HOUR_OF_DAY, minutes / 60)
            set(Calendar.MINUTE, minutes % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        return start to start + 30 * 60 * 1000L
    }

    /**
     * Any meal type other than breakfast, lunch or snack, dinner included, gets the else branch's
     * label and emoji.
     */
    private fun label(m: String) = when (m) { "breakfast" -> "早餐"; "lunch" -> "午餐"; "snack" -> "加餐"; else -> "晚餐" }
    private fun emoji(m: String) = when (m) { "breakfast" -> "🌅"; "lunch" -> "☀️"; "snack" -> "🍎"; else -> "🌙" }

    private fun values(item: MealPlanItem, recipeName: String, calId: Long): ContentValues {
        // These fallbacks never apply from upsertEvent, which returns before this call when date
        // or meal type is null.
        val date = item.date ?: System.currentTimeMillis()
        val m = item.mealType ?: "dinner"
        val (start, end) = timeRange(date, m)
        return ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calId)
            put(CalendarContract.Events.TITLE, "${emoji(m)} ${label(m)}：$recipeName")
            put(CalendarContract.Events.DESCRIPTION, "谱提 App · ${label(m)}")
            put(CalendarContract.Events.DTSTART, start)
            put(CalendarContract.Events.DTEND, end)
            // Non-all-day events need a time zone; this stores the device's current zone id.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        }
    }

    /**
     * Returns null when permission, date, meal type or a writable calendar is missing, or when the
     * insert fails or throws.
     */
    fun upsertEvent(item: MealPlanItem, recipeName: String): String? {
        if (!isAuthorized()) return null
        if (item.date == null || item.mealType == null) return null
        val calId = primaryCalendarId() ?: return null
        val resolver = context.contentResolver
        // An id that does not parse as a number counts as absent, so a new event is inserted.
        val existing = item.calendarEventId?.toLongOrNull()
        if (existing != null) {
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, existing)
            // An update that throws or touches no row, as when the user deleted the event, falls
            // through to an insert, and the new id replaces the old one.
            val updated = runCatching { resolver.update(uri, values(item, recipeName, calId), null, null) }.getOrDefault(0)
            if (updated > 0) return existing.toString()
        }
        val inserted = runCatching { resolver.insert(CalendarContract.Events.CONTENT_URI, values(item, recipeName, calId)) }.getOrNull()
            ?: return null
        // parseId reads the numeric id at the end of the URI the insert returned.
        return ContentUris.parseId(inserted).toString()
    }

    /**
     * Does nothing without permission or for a non-numeric id; errors from the delete itself are
     * swallowed.
     */
    fun deleteEvent(id: String) {
        if (!isAuthorized()) return
        id.toLongOrNull()?.let {
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, it)
            runCatching { context.contentResolver.delete(uri, null, null) }
        }
    }
}
