package com.example.pullit.data.sync

import com.example.pullit.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class SyncEngine(
    private val db: AppDatabase,
    private val remote: RemoteDataSource = SupabaseRemoteDataSource(),
    private val imageUploader: RecipeImageUploader = RecipeImageUploader { null },
    private val cookingLogPhotoUploader: CookingLogPhotoUploader = CookingLogPhotoUploader { null },
    private val sharedGroupIdProvider: () -> String? = { null }
) {
    // Unknown fields in decoded data are ignored rather than failing.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val syncMutex = Mutex()

    // Under the sync lock: push local changes, then pull own data and joined shared cookbooks.
    suspend fun pullAll(userId: String) {
        withContext(Dispatchers.IO) {
            // Concurrent calls wait for one another here; Mutex is not reentrant, so nothing under
            // this lock may call pullAll again.
            syncMutex.withLock {
                // Pushing first means the server already holds local changes before the pulls read
                // data back.
                pushAllInternal(userId)
                pullAllInternal(userId)
                pullJoinedSharedCookbooksInternal(userId)
            }
        }
    }

}
