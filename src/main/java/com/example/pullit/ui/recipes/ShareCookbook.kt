/*
 * Sends a cookbook's invite text to the system share chooser and shows a toast if any step fails.
 * The share flag is true while the work runs and is set back to false on both success and failure.
 */
package com.example.pullit.ui.recipes

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.pullit.data.model.Cookbook
import com.example.pullit.service.SharedCookbookService
import com.example.pullit.ui.AppStrings
import java.util.Locale

internal suspend fun shareCookbook(
    cookbook: Cookbook,
    isSharingCookbook: MutableState<Boolean>,
    context: Context,
    strings: AppStrings
) {
    isSharingCookbook.value = true
    runCatching {
        // An existing share is reused, and a new one is created only when the lookup returns null.
        val sharedCookbook = SharedCookbookService.share(cookbook.id)
            ?: SharedCookbookService.createShare(cookbook.id)
        val body = SharedCookbookService.shareText(
            sharedCookbook.inviteCode,
            cookbook.title
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, body)
        }
        context.startActivity(Intent.createChooser(intent, strings.shareRecipe))
    }.onFailure {
        // The failure message only tells Chinese apart from other languages, so a zh-TW default
        // locale gives true.
        val isZh = Locale.getDefault().language == "zh"
        Toast.makeText(context, SharedCookbookService.shareFailedMessage(isZh), Toast.LENGTH_SHORT).show()
    }
    isSharingCookbook.value = false
}
