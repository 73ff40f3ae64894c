/*
 * Joins a shared cookbook named by the current input text and updates a busy flag and a status
 * message that the caller observes. On success, it publishes the cookbook id through the
 * dispatcher and dismisses the sheet.
 */
package com.example.pullit.ui.import_recipe

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.pullit.service.PublicImportDispatcher
import com.example.pullit.service.SharedCookbookService

suspend fun joinSharedCookbook(
    inputText: State<String>,
    zh: Boolean,
    isJoiningSharedCookbook: MutableState<Boolean>,
    sharedCookbookMessage: MutableState<String?>,
    onDismiss: () -> Unit,
) {
    // Set before the network call and cleared in finally, so the flag resets on success and
    // failure alike.
    isJoiningSharedCookbook.value = true
    sharedCookbookMessage.value = if (zh) {
        "正在加入共享食谱书..."
    } else {
        "Joining shared cookbook..."
    }
    try {
        val response = SharedCookbookService.join(inputText.value)
        PublicImportDispatcher.emitCookbook(response.cookbookId)
        onDismiss()
    } catch (throwable: Throwable) {
        // Every Throwable lands here, so the sheet stays open and the progress text becomes the
        // localized failure text.
        sharedCookbookMessage.value = SharedCookbookService.joinFailedMessage(zh)
    } finally {
        isJoiningSharedCookbook.value = false
    }
}
