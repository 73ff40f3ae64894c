package com.example.pullit.data.share

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Imports received from other apps that are not handled yet, kept as a JSON list in
 * SharedPreferences so they survive the process being killed. Entries leave the store only
 * through [remove].
 */
class PendingImportStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("pending-imports", Context.MODE_PRIVATE)

    suspend fun enqueue(pending: PendingImport) = update { it.filterNot { p -> p.id == pending.id } + pending }

    /** Every stored import, in the order they were enqueued. */
    suspend fun all(): List<PendingImport> = withContext(Dispatchers.IO) { lock.withLock { read() } }

    suspend fun remove(id: String) = update { it.filterNot { p -> p.id == id } }

    private suspend fun update(change: (List<PendingImport>) -> List<PendingImport>) = withContext(Dispatchers.IO) {
        lock.withLock {
            prefs.edit().putString(KEY, json.encodeToString(serializer, change(read()))).commit()
        }
    }

    // An unreadable list counts as empty rather than failing every later import.
    private fun read(): List<PendingImport> =
        prefs.getString(KEY, null)?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

    private companion object {
        const val KEY = "queue"
        val json = Json { ignoreUnknownKeys = true }
        val serializer = ListSerializer(PendingImport.serializer())
        // Shared by every instance: the share activity and the app each create their own store.
        val lock = Mutex()
    }
}
