package com.example.pullit.data.sync

/**
 * Adapter that implements [ISyncEngine] by delegating to the full [SyncEngine].
 */
class SyncEngineAdapter(
    private val engine: SyncEngine,
) : ISyncEngine {
    /**
     * Each call forwards unchanged to the engine and adds no behavior.
     */
    override suspend fun pullAll(userId: String) {
        engine.pullAll(userId)
    }

    override suspend fun pushAll(userId: String) {
        engine.pushAll(userId)
    }
}
