/*
 * Keeps a durable queue of shared imports and hands each one out once per process. Every read or
 * write takes one Mutex shared by all instances and runs on the IO dispatcher. Writes read the
 * whole list, apply a change and commit it back only when the result differs. take records ids in
 * an in-memory set, so handing out is per process, while the stored list lasts until remove.
 */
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
    /**
     * applicationContext keeps the store from holding an Activity; every instance reads the same
     * preferences file.
     */
    private val prefs = context.applicationContext.getSharedPreferences("pending-imports", Context.MODE_PRIVATE)

    /**
     * An import whose id is already stored replaces the old entry and moves to the end of the
     * list.
     */
    suspend fun enqueue(pending: PendingImport) = update { it.filterNot { p -> p.id == pending.id } + pending }

    /** Every stored import, in the order they were enqueued. */
    suspend fun all(): List<PendingImport> = withContext(Dispatchers.IO) { lock.withLock { read() } }

    /**
     * True only for the first caller in this process to take [id], so each import is handed on
     * once. The entry stays stored, so one whose process dies before its import ends is resumed
     * at the next start.
     */
    suspend fun take(id: String): Boolean = lock.withLock { taken.add(id) }

    /** Takes [id] out once its import has ended (its recipe saved, or its error shown). */
    suspend fun remove(id: String) = update { it.filterNot { p -> p.id == id } }

    // True when the list changed and was written.
    private suspend fun update(change: (List<PendingImport>) -> List<PendingImport>) = withContext(Dispatchers.IO) {
        lock.withLock {
            // Reading inside the lock makes the read, change and write one step for other callers
            // in this process.
            val before = read()
            val after = change(before)
            // commit writes synchronously and returns whether it succeeded; an unchanged list
            // skips the write and yields false.
            after != before && prefs.edit().putString(KEY, json.encodeToString(serializer, after)).commit()
        }
    }

    // An unreadable list counts as empty rather than failing every later import.
    private fun read(): List<PendingImport> =
        prefs.getString(KEY, null)?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

    private companion object {
        const val KEY = "queue"
        // ignoreUnknownKeys lets a stored list that has extra fields still decode.
        val json = Json { ignoreUnknownKeys = true }
        val serializer = ListSerializer(PendingImport.serializer())
        // Shared by every instance: the share activity and the app each create their own store.
        val lock = Mutex()
        // Ids handed on by this process; guarded by lock.
        val taken = mutableSetOf<String>()
    }
}
