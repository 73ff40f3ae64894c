package com.example.pullit.ui.navigation

import android.widget.Toast
import com.example.pullit.PullitApp
import com.example.pullit.data.share.PendingImport
import com.example.pullit.service.SharedCookbookService
import com.example.pullit.viewmodel.ImportMethod
import com.example.pullit.viewmodel.ImportViewModel
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class PendingImportCollector(
    private val importViewModel: ImportViewModel,
    private val scope: CoroutineScope
) : FlowCollector<PendingImport> {
    override suspend fun emit(value: PendingImport) {
        // Kind is matched exhaustively, so a new kind needs its own branch here.
        when (value.kind) {
            PendingImport.Kind.URL -> {
                // The import method is set before each import call so the view model records which
                // path ran.
                importViewModel.importMethod = ImportMethod.LINK
                importViewModel.inputText = value.payload
                // importFromLink reads the URL from inputText, so it must already be there.
                importViewModel.importFromLink(value.id)
            }
            PendingImport.Kind.TEXT -> {
                importViewModel.importMethod = ImportMethod.TEXT
                importViewModel.inputText = value.payload
                importViewModel.importFromText(value.payload, value.id)
            }
            PendingImport.Kind.IMAGE -> {
                importViewModel.importMethod = ImportMethod.IMAGE
                // Payload is a comma-separated list of file paths; unreadable files are skipped.
                val images = value.payload
                    .split(",")
                    .filter { it.isNotBlank() }
                    .mapNotNull { path ->
                        runCatching { File(path).readBytes() }.getOrNull()
                    }
                // If no file could be read, nothing is imported and the entry is dropped.
                if (images.isNotEmpty()) importViewModel.importFromImages(images, value.id)
                else PullitApp.get().pendingImportStore.remove(value.id)
            }
            PendingImport.Kind.SHARED_COOKBOOK -> {
                // A failed join shows the message an invite link shows; a cancelled one stays in the
                // store for the next start.
                scope.joinSharedCookbook(value.payload).onFailure {
                    val isZh = Locale.getDefault().language == "zh"
                    Toast.makeText(PullitApp.get(), SharedCookbookService.joinFailedMessage(isZh), Toast.LENGTH_SHORT).show()
                }
                // The join has ended either way, so the entry leaves the store.
                PullitApp.get().pendingImportStore.remove(value.id)
            }
        }
    }
}
