package com.example.pullit.data.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SyncEngine(
    private val postDao: PostDao,
    private val syncDao: SyncStateDao,
    private val api: ApiService,
    private val db: AppDatabase
) {

    // Mutex is not reentrant, so internal call paths go through the *Internal helpers
    // rather than re-taking the lock.
    private val syncMutex = Mutex()

    // Runs the full push for a user on the IO dispatcher while holding the sync mutex.
    suspend fun pushAll(userId: String) {
        withContext(Dispatchers.IO) {
            // Concurrent pushAll calls, even for different users, suspend here and run one at a
            // time.
            syncMutex.withLock {
                // This must not lock syncMutex again, or it would wait forever.
                pushAllInternal(userId)
            }
        }
    }
}
