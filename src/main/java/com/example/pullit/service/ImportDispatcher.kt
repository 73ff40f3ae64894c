/*
 * emit writes into the channel that pending reads from.
 */
package com.example.pullit.service

import com.example.pullit.data.share.PendingImport
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Queue of shared-in imports for the import view model. Each item is delivered once, and items
 * emitted before anyone collects wait in the queue.
 */
object ImportDispatcher {
    /**
     * UNLIMITED capacity keeps send from suspending. receiveAsFlow gives each item to one
     * collector only, so two collectors would split the items between them.
     */
    private val queue = Channel<PendingImport>(Channel.UNLIMITED)
    val pending: Flow<PendingImport> = queue.receiveAsFlow()

    suspend fun emit(pendingImport: PendingImport) = queue.send(pendingImport)
}
