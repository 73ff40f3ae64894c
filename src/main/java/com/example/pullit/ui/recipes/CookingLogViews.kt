/*
 * Renders a recipe's cooking log in Jetpack Compose as a summary section, a full-history dialog
 * and an editor dialog for adding an entry. The section and the history dialog both draw each
 * entry with CookingLogRow, which merges locally stored base64 photos and stored photo paths into
 * one list of image URLs for PhotoStrip. The editor keeps its form in remembered state, re-encodes
 * picked images as base64 JPEG strings and passes every field to onSave, with the photos as a JSON
 * array string, before it closes itself. The composables share no state with each other; saving,
 * deleting and opening photos go through callbacks the caller supplies.
 */
package com.example.pullit.ui.recipes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.example.pullit.data.model.CookingLog
import com.example.pullit.data.model.CookingLogRating
import com.example.pullit.ui.CookingLogStrings
import com.example.pullit.ui.rememberParityFeatureStrings
import com.example.pullit.ui.theme.error
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.surfaceLight
import com.example.pullit.ui.theme.textSecondary
import com.example.pullit.ui.theme.textTertiary
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Composable
fun CookingLogSection(
    logs: List<CookingLog>,
    onAdd: () -> Unit,
    onShowHistory: () -> Unit,
    onDelete: (CookingLog) -> Unit,
    onPhotoClick: (photos: List<String>, index: Int) -> Unit = { _, _ -> },
) {
    // The strings are fetched here and passed down to each CookingLogRow, so the rows never look
    // them up themselves.
    val strings = rememberParityFeatureStrings().cookingLog
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(strings.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The count appears only when there is at least one entry, so an empty log shows the
            // bare title rather than "(0)".
            if (logs.isNotEmpty()) {
                Spacer(Modifier.width(6.dp))
                Text("(${logs.size})", color = textSecondary)
            }
            // The weighted spacer takes all leftover width, which pushes the add button to the
            // right edge whatever the title length.
            Spacer(Modifier.weight(1f))
            Button(
                onClick = onAdd,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Icon(Icons.Filled.AddCircle, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(strings.entryCta)
            }
        }

        // Only the first three entries in the list's existing order are shown; this composable
        // does no sorting, so which entries count as latest depends on the order the caller passes
        // in.
        val latest = logs.take(3)
        // An empty log shows a single descriptive card instead of rows, and no history button
        // appears in that case.
        if (latest.isEmpty()) {
            Text(
                text = strings.entryDescription,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(14.dp),
                color = textSecondary,
            )
        } else {
            // Each row gets its own lambda that captures its log, so a delete tap reports exactly
            // that entry to onDelete.
            latest.forEach { log -> CookingLogRow(log, strings, { onDelete(log) }, onPhotoClick) }
            // The history link appears only when entries were hidden; for example, 5 logs show 3
            // rows plus the button, while exactly 3 logs show no button.
            if (logs.size > latest.size) {
                TextButton(onClick = onShowHistory, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    Text(strings.entryHistory, color = primary, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
fun CookingLogEditorDialog(
    initialServings: Int,
    onDismiss: () -> Unit,
    onSave: (
        note: String,
        nextReminder: String,
        rating: CookingLogRating,
        actualMinutes: Int?,
        actualServings: Int,
        cookedAt: Long,
        localPhotosJson: String?,
    ) -> Unit,
) {
    val strings = rememberParityFeatureStrings().cookingLog
    val context = LocalContext.current
    // The Json instance is remembered so it is built once per dialog rather than on every
    // recomposition; it encodes the photo list in the save callback.
    val json = remember { Json { ignoreUnknownKeys = true } }
    var note by remember { mutableStateOf("") }
    var nextReminder by remember { mutableStateOf("") }
    var rating by remember { mutableStateOf(CookingLogRating.SUCCESS) }
    var actualMinutesText by remember { mutableStateOf("") }
    // The starting servings value is at least 1, so zero or negative initialServings starts the
    // counter at 1; the upper bound of 20 is enforced only by the plus button.
    var actualServings by remember { mutableIntStateOf(initialServings.coerceAtLeast(1)) }
    // The cooked-at time is captured once, when the dialog first composes, and no control in this
    // dialog changes it.
    var cookedAt by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var selectedPhotoPayloads by remember { mutableStateOf<List<String>>(emptyList()) }
    var photoLimitMessage by remember { mutableStateOf<String?>(null) }
    // Keeps at most three picked photos, each re-encoded as a base64 JPEG; unreadable ones are skipped.
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        photoLimitMessage = if (uris.size > 3) strings.maxThree else null
        // Each pick replaces the earlier selection rather than adding to it, so picking 2 images
        // and then 1 leaves a single photo.
        selectedPhotoPayloads = uris.take(3).mapNotNull { uri ->
            runCatching {
                // A null stream or any exception while reading, decoding or compressing makes
                // runCatching yield null, and mapNotNull drops that entry.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val bytes = input.readBytes()
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    bitmap.compressToBase64()
                }
            }.getOrNull()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onSave(
                    note,
                    nextReminder,
                    rating,
                    actualMinutesText.toIntOrNull(),
                    actualServings,
                    cookedAt,
                    selectedPhotoPayloads.takeIf { it.isNotEmpty() }?.let { json.encodeToString(it) },
                )
                onDismiss()
            }) {
                Text(strings.save, color = primary, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(strings.cancel) }
        },
        title = { Text(strings.entryCta, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Button(
                    onClick = { pickPhotos.launch("image/*") },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                ) {
                    Icon(Icons.Filled.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    // The button label includes the current photo count, so it updates after each
                    // pick.
                    Text(strings.photoPick(selectedPhotoPayloads.size))
                }
                // The payloads are plain base64 strings, so the data-URI prefix is added here for
                // the image loader; this strip gets no click handler or test tag.
                if (selectedPhotoPayloads.isNotEmpty()) PhotoStrip(selectedPhotoPayloads.map { "data:image/jpeg;base64,$it" })

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One chip per rating value is drawn, and selecting one replaces the previous
                    // choice, so exactly one rating is always selected.
                    CookingLogRating.entries.forEach { value ->
                        FilterChip(
                            selected = rating == value,
                            onClick = { rating = value },
                            label = { Text(ratingLabel(value, strings)) },
                        )
                    }
                }
                OutlinedTextField(note, { note = it }, label = { Text(strings.note) }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                OutlinedTextField(nextReminder, { nextReminder = it }, label = { Text(strings.reminder) }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                OutlinedTextField(
                    value = actualMinutesText,
                    onValueChange = { actualMinutesText = it.filter(Char::isDigit).take(4) },
                    label = { Text(strings.actualTime) },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(strings.actualServings(actualServings), modifier = Modifier.weight(1f))
                    // The counter never drops below 1, and the plus button stops once the value
                    // reaches 20.
                    TextButton(onClick = { if (actualServings > 1) actualServings -= 1 }) { Icon(Icons.Filled.Remove, contentDescription = null) }
                    TextButton(onClick = { if (actualServings < 20) actualServings += 1 }) { Icon(Icons.Filled.Add, contentDescription = null) }
                }
                photoLimitMessage?.let {
                    Text(it, color = error, fontSize = 12.sp)
                }
            }
        },
    )
}

@Composable
fun CookingLogHistoryDialog(
    logs: List<CookingLog>,
    onDismiss: () -> Unit,
    onDelete: (CookingLog) -> Unit,
    onPhotoClick: (photos: List<String>, index: Int) -> Unit = { _, _ -> },
) {
    val strings = rememberParityFeatureStrings().cookingLog
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(strings.done, color = primary) } },
        title = { Text(strings.title, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(520.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The empty state fills the fixed-height column and is centred in it, instead of
                // leaving a blank dialog body.
                if (logs.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
                        Text(strings.historyEmpty, color = textSecondary)
                    }
                } else {
                    // Every entry is listed here, with no three-item limit; the column scrolls
                    // when the rows exceed the fixed height.
                    logs.forEach { log -> CookingLogRow(log, strings, { onDelete(log) }, onPhotoClick) }
                }
            }
        },
    )
}

@Composable
private fun CookingLogRow(log: CookingLog, strings: CookingLogStrings, onDelete: () -> Unit, onPhotoClick: (photos: List<String>, index: Int) -> Unit) {
    // The merged photo list is recomputed only when either JSON field of the log changes, so
    // recomposition does not re-parse the JSON each time.
    val photos = remember(log.photoPathsJson, log.localPhotosJson) { logPhotoUrls(log) }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(formatDate(log.cookedAt), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // A log with no rating shows no badge; only non-null ratings get the tinted label.
                log.rating?.let {
                    Text(
                        ratingLabel(it, strings),
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(primary.copy(alpha = 0.12f))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = primary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                IconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(18.dp), tint = primary)
                }
            }
            // The test tag prefix includes the log id, so the first photo of log 7 is tagged
            // "cookingLogPhoto_7_0" and tags stay unique across rows.
            if (photos.isNotEmpty()) PhotoStrip(photos, "cookingLogPhoto_${log.id}", onPhotoClick)
            // A blank or whitespace-only note is treated like a missing one and shows nothing.
            log.note?.takeIf(String::isNotBlank)?.let { Text(it, fontSize = 14.sp) }
            log.nextReminder?.takeIf(String::isNotBlank)?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.PushPin, contentDescription = null, modifier = Modifier.size(14.dp), tint = primary)
                    Spacer(Modifier.width(6.dp))
                    Text(it, color = primary, fontSize = 12.sp)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // Each metadata item appears only when its value is non-null, so the row can hold
                // zero, one or two items.
                log.actualMinutes?.let { SmallMeta(Icons.Outlined.AccessTime, strings.minutes(it)) }
                log.actualServings?.let { SmallMeta(Icons.Outlined.Groups, strings.servings(it)) }
            }
        }
    }
}

@Composable
private fun PhotoStrip(
    photos: List<String>,
    testTagPrefix: String? = null,
    onPhotoClick: ((photos: List<String>, index: Int) -> Unit)? = null,
) {
    // The row scrolls horizontally, so any number of photos fits without wrapping.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The index passed to onPhotoClick is the position in the full list, and the whole list is
        // passed with it, so a viewer can open the tapped photo and page through the others.
        photos.forEachIndexed { index, photo ->
            AsyncImage(
                model = photo,
                contentDescription = null,
                modifier = Modifier
                    .size(74.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(surfaceLight)
                    .then(if (onPhotoClick != null) Modifier.clickable { onPhotoClick(photos, index) } else Modifier)
                    .then(
                        if (testTagPrefix != null) Modifier.testTag("${testTagPrefix}_$index")
                        else Modifier
                    ),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun SmallMeta(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = textTertiary)
        Spacer(Modifier.width(4.dp))
        Text(text, color = textSecondary, fontSize = 12.sp)
    }
}

// Local base64 photos come first as data URIs, followed by the stored photo paths.
private fun logPhotoUrls(log: CookingLog): List<String> {
    // A new Json instance is built on every call; the remember in CookingLogRow keeps these calls
    // rare.
    val json = Json { ignoreUnknownKeys = true }
    // A missing or malformed JSON field turns into an empty list instead of an exception, so one
    // bad field does not hide the photos from the other.
    val localPhotos = log.localPhotosJson?.let { runCatching { json.decodeFromString<List<String>>(it) }.getOrDefault(emptyList()) }.orEmpty()
    val paths = log.photoPathsJson?.let { runCatching { json.decodeFromString<List<String>>(it) }.getOrDefault(emptyList()) }.orEmpty()
    // Stored paths are passed through unchanged, while local payloads get the same data-URI prefix
    // the editor uses for its preview.
    return localPhotos.map { "data:image/jpeg;base64,$it" } + paths
}

private fun Bitmap.compressToBase64(): String {
    val output = ByteArrayOutputStream()
    // Bitmap.compress takes a quality from 0 to 100, and 78 is used here. The result is JPEG no
    // matter what format the picked image had.
    compress(Bitmap.CompressFormat.JPEG, 78, output)
    // NO_WRAP leaves out line breaks, so the string can be placed straight after the data-URI
    // prefix and stored in JSON as a single value.
    return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
}

/**
 * The when expression covers all three rating values with no else branch, so adding a rating value
 * makes this fail to compile until a label is mapped. The OK value uses the "normal" string.
 */
private fun ratingLabel(rating: CookingLogRating, strings: com.example.pullit.ui.CookingLogStrings): String = when (rating) {
    CookingLogRating.FAILED -> strings.failed
    CookingLogRating.OK -> strings.normal
    CookingLogRating.SUCCESS -> strings.success
}

/**
 * A new formatter is made on each call and uses the default locale and time zone, so the same
 * timestamp can show a different day on devices in different zones.
 */
private fun formatDate(timestamp: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))
