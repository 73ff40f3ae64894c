// Stands in for the device calendar: the CalendarContract provider (authority com.android.calendar)
// that Android's calendar app supplies and Robolectric lacks. It keeps one writable primary
// calendar and the events written through content://com.android.calendar/events in memory, so the
// app's calendar mirror writes real rows that can be read back.
// Register it under Robolectric with
//   Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract

class CalendarProviderStub : ContentProvider() {
    /** Event rows by id; each row holds the columns the app wrote. */
    val events = linkedMapOf<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val kind = uri.pathSegments.firstOrNull()
        if (kind == "calendars") {
            // Selection and sort order are ignored here and for events; calendars always answer
            // one fixed primary owner calendar, id 1, while the platform provider filters real
            // data.
            val columns = projection ?: arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
            val row = mapOf<String, Any>(
                CalendarContract.Calendars._ID to 1L,
                CalendarContract.Calendars.IS_PRIMARY to 1,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL to CalendarContract.Calendars.CAL_ACCESS_OWNER,
            )
            return MatrixCursor(columns).apply { addRow(columns.map { row[it] }) }
        }
        // Events: all of them, or the one named by the uri's id.
        val id = uri.pathSegments.getOrNull(1)?.toLongOrNull()
        val rows = events.filterKeys { id == null || it == id }
        val columns = projection ?: (listOf(CalendarContract.Events._ID) + rows.values.flatMap { it.keySet() }.distinct()).toTypedArray()
        return MatrixCursor(columns).apply {
            rows.forEach { (rowId, values) -> addRow(columns.map { if (it == CalendarContract.Events._ID) rowId else values.get(it) }) }
        }
    }

    /**
     * Any uri adds an event, unchecked; the platform provider rejects events lacking a start time
     * or time zone.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        events[id] = ContentValues(values ?: ContentValues())
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = events[ContentUris.parseId(uri)] ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (events.remove(ContentUris.parseId(uri)) != null) 1 else 0
}
