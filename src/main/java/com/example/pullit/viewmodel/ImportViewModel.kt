package com.example.pullit.viewmodel

import android.app.Application
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.pullit.PullitApp
import com.example.pullit.data.AppLanguage
import com.example.pullit.data.AppSettings
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.sync.AppSyncScheduler
import com.example.pullit.service.ApiClient
import com.example.pullit.service.MultiImageRequest
import com.example.pullit.service.PublicRecipeDTO
import com.example.pullit.service.toRecipe
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/**
 * Set as sourceUrl on recipes imported from a local image.
 */
const val LOCAL_IMAGE_SOURCE_URL = "local:image"

fun Recipe.withLocalImageImportSource(): Recipe = copy(sourceUrl = LOCAL_IMAGE_SOURCE_URL)

/** Which input the import sheet (or a shared item) feeds to the recipe extraction. */
enum class ImportMethod { LINK, TEXT, IMAGE }

@Serializable
private data class LinkImportRequest(val url: String, val language: String)

@Serializable
private data class TextImportRequest(val text: String, val language: String)

/**
 * Imports recipes through the API's extraction endpoints. Each import shows as a [GenerationTask]
 * at the head of the recipe grid until the recipe is saved; a failure is kept in [importError]
 * for the error dialog.
 */
class ImportViewModel(application: Application) : AndroidViewModel(application) {
    var importMethod by mutableStateOf(ImportMethod.LINK)
    var inputText by mutableStateOf("")
    var importError by mutableStateOf<Throwable?>(null)

    /** [pendingImportId] names the shared import this runs, which leaves the store when it ends. */
    fun importFromLink(pendingImportId: String? = null) {
        val url = inputText.trim()
        if (url.isEmpty()) return
        runImport(pendingTitle = url, pendingImportId) {
            // The source is the link the server read (shared text may hold words around it), or
            // what was sent when it names none.
            ApiClient.postTyped<LinkImportRequest, PublicRecipeDTO>(
                "/api/v1/import/link",
                LinkImportRequest(url, languageCode()),
            ).toRecipe().let { it.copy(sourceUrl = it.sourceUrl ?: url) }
        }
    }

    fun importFromText(text: String, pendingImportId: String? = null) {
        if (text.isBlank()) return
        runImport(pendingTitle = text.trim().lineSequence().first(), pendingImportId) {
            ApiClient.postTyped<TextImportRequest, PublicRecipeDTO>(
                "/api/v1/import/text",
                TextImportRequest(text, languageCode()),
            ).toRecipe()
        }
    }

    fun importFromImages(images: List<ByteArray>, pendingImportId: String? = null) {
        if (images.isEmpty()) return
        runImport(pendingTitle = null, pendingImportId) {
            val encoded = images.map { Base64.encodeToString(it, Base64.NO_WRAP) }
            ApiClient.postTyped<MultiImageRequest, PublicRecipeDTO>(
                "/api/v1/import/images",
                MultiImageRequest(encoded, languageCode()),
            ).toRecipe().withLocalImageImportSource()
        }
    }

    private fun runImport(pendingTitle: String?, pendingImportId: String?, fetch: suspend () -> Recipe) {
        val task = GenerationTask(pendingTitle = pendingTitle)
        GenerationTasks.tasks.update { listOf(task) + it }
        viewModelScope.launch {
            // The extraction reports no progress, so the bar creeps towards 90% while it runs.
            val progress = launch {
                while (true) {
                    delay(PROGRESS_TICK_MS)
                    updateTask(task.id) { it.copy(progress = it.progress + (0.9f - it.progress) * 0.1f) }
                }
            }
            try {
                // The activity may finish while an import runs, which clears this view model; an
                // import already running still saves, so it is not cancelled with it.
                withContext(Dispatchers.IO + NonCancellable) {
                    val imported = fetch().copy(needsSync = true, updatedAt = System.currentTimeMillis())
                    AppDatabase.getInstance(getApplication()).recipeDao().upsert(imported)
                    // A shared import leaves the store only now that its recipe is saved.
                    pendingImportId?.let { PullitApp.get().pendingImportStore.remove(it) }
                    AppSyncScheduler.enqueuePush()
                    // Saved: the recipe now shows as an ordinary card, so the generating card goes.
                    GenerationTasks.tasks.update { tasks -> tasks.filterNot { it.id == task.id } }
                }
                inputText = ""
            } catch (e: CancellationException) {
                // Only a failed import is still listed here.
                updateTask(task.id) { it.copy(isError = true) }
                throw e
            } catch (e: Throwable) {
                updateTask(task.id) { it.copy(isError = true) }
                importError = e
                // Its error is shown, so a shared import has ended and leaves the store.
                pendingImportId?.let { PullitApp.get().pendingImportStore.remove(it) }
            } finally {
                progress.cancel()
            }
        }
    }

    /** Closes the error dialog and drops the failed generating cards. */
    fun dismissError() {
        importError = null
        GenerationTasks.tasks.update { tasks -> tasks.filterNot { it.isError } }
    }

    private fun updateTask(id: String, change: (GenerationTask) -> GenerationTask) {
        GenerationTasks.tasks.update { tasks -> tasks.map { if (it.id == id) change(it) else it } }
    }

    private fun languageCode(): String = when (AppSettings.getInstance(getApplication()).language.value) {
        AppLanguage.ENGLISH -> "en"
        AppLanguage.CHINESE -> "zh"
        AppLanguage.TRADITIONAL_CHINESE -> "zh-Hant"
        AppLanguage.SYSTEM -> Locale.getDefault().language
    }

    private companion object {
        const val PROGRESS_TICK_MS = 400L
    }
}
