/*
 * Two independent replaying slots, one for recipe ids and one for cookbook ids, each keeping only
 * its latest value.
 */
package com.example.pullit.service

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Hands recipe and cookbook ids that arrived from links or joins to the navigation. The last id is
 * replayed, so a collector that starts after the emit still opens it; the collector clears the
 * replay before it navigates.
 */
object PublicImportDispatcher {
    /**
     * replay = 1 keeps only the newest id: emitting a, then b, before any collector starts
     * delivers b alone. After clearReplay, a new collector waits for the next emit.
     */
    private val _pendingRecipeId = MutableSharedFlow<String>(replay = 1)
    val pendingRecipeId: SharedFlow<String> = _pendingRecipeId.asSharedFlow()

    private val _pendingCookbookId = MutableSharedFlow<String>(replay = 1)
    val pendingCookbookId: SharedFlow<String> = _pendingCookbookId.asSharedFlow()

    suspend fun emit(recipeId: String) = _pendingRecipeId.emit(recipeId)

    suspend fun emitCookbook(cookbookId: String) = _pendingCookbookId.emit(cookbookId)

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    fun clearReplay() = _pendingRecipeId.resetReplayCache()

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    fun clearCookbookReplay() = _pendingCookbookId.resetReplayCache()
}
