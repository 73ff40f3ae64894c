/*
 * Lets the user start a recipe import from a link, pasted text or up to nine photos, or join a
 * shared cookbook when the text holds an invite code. Input lives in local remembered state and is
 * copied into the activity-scoped ImportViewModel only when an import starts, so the import keeps
 * running after the sheet closes. Failures come back later through ImportErrorDialog, which maps
 * each ApiError kind to a title and body from the localized strings.
 */
package com.example.pullit.ui.import_recipe

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.pullit.service.ApiError
import com.example.pullit.service.SharedCookbookService
import com.example.pullit.ui.AppStrings
import com.example.pullit.ui.LocalStrings
import com.example.pullit.ui.components.IOSModalBottomSheet
import com.example.pullit.viewmodel.ImportMethod
import com.example.pullit.viewmodel.ImportViewModel
import java.net.SocketTimeoutException
import java.util.Locale
import kotlinx.coroutines.launch

/** Most photos one import sends. */
private const val MAX_IMPORT_IMAGES = 9

/**
 * The import sheet: a link, pasted text or photos go to [ImportViewModel]; the sheet closes once
 * the import has started, and its generating card shows in the recipe grid. A text holding a
 * shared-cookbook invite code offers to join that cookbook instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportSheet(onDismiss: () -> Unit) {
    val strings = LocalStrings.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // The activity's instance, the same one that AppNavigation hands shared imports to.
    val viewModel: ImportViewModel = viewModel(LocalActivity.current as ComponentActivity)
    // Seeded once from the view model's last input, so reopening the sheet shows the text of the
    // previous import. Later edits stay local until the import button copies them back.
    val inputText = remember { mutableStateOf(viewModel.inputText) }
    // selectedImagesBytes feeds the count label and importFromImages, while selectedImageBytes is
    // read only for the chooser button's label. Both are set by readSelectedImages.
    val selectedImagesBytes = remember { mutableStateOf<List<ByteArray>>(emptyList()) }
    val selectedImageBytes = remember { mutableStateOf<ByteArray?>(null) }
    val isJoiningSharedCookbook = remember { mutableStateOf(false) }
    val sharedCookbookMessage = remember { mutableStateOf<String?>(null) }
    val zh = Locale.getDefault().language == "zh"

    // Picker results are capped to MAX_IMPORT_IMAGES before reading, so 12 chosen photos keep the
    // first 9. Reading happens in the sheet's scope, so closing the sheet cancels it.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        scope.launch {
            readSelectedImages(uris.take(MAX_IMPORT_IMAGES), context, selectedImagesBytes, selectedImageBytes)
        }
    }

    // skipPartiallyExpanded opens the sheet fully at once instead of at half height.
    IOSModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(strings.importRecipe, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one chip per ImportMethod entry. Choosing one writes the method
                // straight into the view model, so the choice survives closing the sheet.
                ImportMethod.entries.forEach { method ->
                    FilterChip(
                        selected = viewModel.importMethod == method,
                        onClick = { viewModel.importMethod = method },
                        label = {
                            Text(
                                when (method) {
                                    ImportMethod.LINK -> strings.link
                                    ImportMethod.TEXT -> strings.text
                                    ImportMethod.IMAGE -> strings.photo
                                },
                            )
                        },
                        trailingIcon = if (method == ImportMethod.IMAGE) workspacePremiumIcon else null,
                    )
                }
            }
            // Photo mode hides the text field but keeps inputText, so switching back restores the
            // text.
            if (viewModel.importMethod == ImportMethod.IMAGE) {
                OutlinedButton(onClick = { pickImages.launch("image/*") }) {
                    Text(if (selectedImageBytes.value == null) strings.chooseImage else strings.changeImage)
                }
                if (selectedImagesBytes.value.isNotEmpty()) {
                    Text("${strings.selectedImage}: ${selectedImagesBytes.value.size}")
                }
            } else {
                OutlinedTextField(
                    value = inputText.value,
                    onValueChange = { inputText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = {
                        Text(if (viewModel.importMethod == ImportMethod.LINK) strings.pasteLink else strings.pasteRecipeText)
                    },
                    minLines = if (viewModel.importMethod == ImportMethod.TEXT) 4 else 1,
                    trailingIcon = if (inputText.value.isNotEmpty()) {
                        { IconButton(onClick = { inputText.value = "" }, content = clearIcon) }
                    } else null,
                )
                // An empty clipboard gives null and leaves the field unchanged. Otherwise the
                // clipboard text replaces the field rather than being appended.
                TextButton(onClick = { clipboard.getText()?.let { inputText.value = it.text } }) {
                    Text(strings.paste)
                }
            }
            sharedCookbookMessage.value?.let { Text(it) }
            // The invite check runs on inputText in every mode, so leftover text holding a code
            // shows the join button even in photo mode.
            if (SharedCookbookService.extractInviteCode(inputText.value) != null) {
                Button(
                    onClick = {
                        scope.launch {
                            // The button is disabled while isJoiningSharedCookbook is true. That
                            // flag, the message and onDismiss are all handed to
                            // joinSharedCookbook, which runs in the sheet's scope.
                            joinSharedCookbook(inputText, zh, isJoiningSharedCookbook, sharedCookbookMessage, onDismiss)
                        }
                    },
                    enabled = !isJoiningSharedCookbook.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(strings.joinSharedCookbook) }
            } else {
                // The text is written back to the view model before dispatch. importFromLink takes
                // no argument, while text and photo imports get their input as arguments.
                // onDismiss runs right after, without waiting for the import.
                Button(
                    onClick = {
                        viewModel.inputText = inputText.value
                        when (viewModel.importMethod) {
                            ImportMethod.LINK -> viewModel.importFromLink()
                            ImportMethod.TEXT -> viewModel.importFromText(inputText.value)
                            ImportMethod.IMAGE -> viewModel.importFromImages(selectedImagesBytes.value)
                        }
                        onDismiss()
                    },
                    enabled = if (viewModel.importMethod == ImportMethod.IMAGE) {
                        // Photo mode needs at least one image. The other modes need non-blank
                        // text, so spaces alone keep the button disabled.
                        selectedImagesBytes.value.isNotEmpty()
                    } else {
                        inputText.value.isNotBlank()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(strings.importRecipe) }
            }
        }
    }
}

/** Shows the last failed import of [viewModel], if any, with the import error texts. */
@Composable
fun ImportErrorDialog(viewModel: ImportViewModel) {
    // A null error returns before composing anything, so no dialog shows. Tapping outside and
    // tapping the done button both call dismissError.
    val error = viewModel.importError ?: return
    val strings = LocalStrings.current
    val (title, body) = importErrorText(error, strings)
    AlertDialog(
        onDismissRequest = viewModel::dismissError,
        confirmButton = { TextButton(onClick = viewModel::dismissError) { Text(strings.done) } },
        title = { Text(title) },
        text = { Text(body) },
    )
}

/**
 * The timeout branch must come before the plain NetworkError branch, which would match it too. It
 * applies when the error's cause is a SocketTimeoutException, which HttpURLConnection throws when
 * connectTimeout or readTimeout runs out. HttpError codes other than 422, such as 500, fall
 * through to the generic text.
 */
private fun importErrorText(error: Throwable, strings: AppStrings): Pair<String, String> {
    val texts = strings.importErrors
    return when {
        error is ApiError.QuotaExceeded -> texts.quotaExceeded to texts.quotaExceededBody
        error is ApiError.HttpError && error.code == 422 -> texts.notAnyRecipe to texts.notAnyRecipeBody
        error is ApiError.NetworkError && error.cause is SocketTimeoutException -> texts.importFailed to texts.timedOut
        error is ApiError.NetworkError -> texts.importFailed to texts.networkProblem
        else -> texts.importFailed to texts.generic
    }
}
