/*
 * Turns an incoming share into a PendingImport and hands it to MainActivity. Image shares take
 * priority: if any shared image can be copied into cacheDir, the cached paths become one IMAGE
 * import. Otherwise the text or stream URI is classified as a shared-cookbook invite, a URL or
 * plain text. A failed enqueue is only logged, so MainActivity is still launched with the id even
 * when nothing was stored. With no usable payload, MainActivity opens without an id.
 */
package com.example.pullit.ui.share

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Patterns
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.example.pullit.MainActivity
import com.example.pullit.data.share.PendingImport
import com.example.pullit.data.share.PendingImportStore
import com.example.pullit.service.SharedCookbookService
import java.io.File
import kotlinx.coroutines.launch

/**
 * Receives share intents and hands them off to the main task.
 *
 * This activity:
 *   1. Reads the incoming shared images, or the ACTION_SEND text / stream URI.
 *   2. Enqueues a PendingImport into PendingImportStore.
 *   3. Launches MainActivity (NEW_TASK + CLEAR_TOP) with the pending-import id as an extra.
 *   4. Finishes itself.
 */
class ShareReceiverActivity : ComponentActivity() {

    companion object {
        // Extra carrying the pending import id to MainActivity.
        const val EXTRA_PENDING_IMPORT_ID = "com.example.pullit.extra.PENDING_IMPORT_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The return inside this inline run exits onCreate itself, so the no-payload case skips
        // the enqueue entirely.
        val pending = run {
            val images = extractSharedImages(intent)
            if (images.isNotEmpty()) {
                // 多图分享：将所有缓存文件路径以逗号分隔存入 payload 字段，类型为 IMAGE
                PendingImport(kind = PendingImport.Kind.IMAGE,
                              payload = images.joinToString(","))
            } else {
                val payload = extractPayload(intent) ?: run {
                    relaunchMainAndFinish(pendingId = null)
                    return
                }
                // Invite codes are checked before URLs, so an invite link that also looks like a
                // URL is imported as SHARED_COOKBOOK.
                val kind = when {
                    SharedCookbookService.extractInviteCode(payload) != null ->
                        PendingImport.Kind.SHARED_COOKBOOK
                    looksLikeUrl(payload) -> PendingImport.Kind.URL
                    else -> PendingImport.Kind.TEXT
                }
                PendingImport(kind = kind, payload = payload)
            }
        }

        val store = PendingImportStore(applicationContext)
        // The relaunch waits until enqueue completes or fails, so on success the id is already in
        // the store when MainActivity starts.
        lifecycleScope.launch {
            runCatching { store.enqueue(pending) }
                .onFailure { err -> System.err.println("[ShareReceiverActivity] enqueue failed: ${err.message}") }
            relaunchMainAndFinish(pendingId = pending.id)
        }
    }

    /**
     * Trimmed non-empty EXTRA_TEXT wins over EXTRA_STREAM; blank text falls through to the stream
     * URI, returned in its string form.
     */
    private fun extractPayload(intent: Intent?): String? {
        intent ?: return null
        if (intent.action != Intent.ACTION_SEND) return null
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        if (text != null) {
            text.trim().takeIf { it.isNotEmpty() }?.let { return it }
        }
        val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        if (stream != null) {
            return stream.toString().takeIf { it.isNotEmpty() }
        }
        return null
    }

    /**
     * Copies each shared image into cacheDir and returns the cached local file paths.
     * Handles at most 10 images; images that cannot be read are skipped.
     * Returns empty list if intent is not an image share.
     */
    private fun extractSharedImages(intent: Intent?): List<String> {
        intent ?: return emptyList()
        // A missing MIME type counts as non-image, so such shares go to the text path.
        if (!(intent.type ?: "").startsWith("image/")) return emptyList()
        val urisToProcess = when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
            Intent.ACTION_SEND ->
                listOfNotNull(intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)
            else -> emptyList()
        }
        // Only the first ten URIs are used. Each is read fully into memory and written to a file
        // named from the current millis plus a random 0..9999 suffix, so copies made in the same
        // millisecond are unlikely to collide. A null stream or any exception yields no entry.
        return urisToProcess.take(10).mapNotNull { uri ->
            runCatching {
                contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let { bytes ->
                    val dest = File(cacheDir, "shared_${System.currentTimeMillis()}_${(0..9999).random()}.jpg")
                    dest.writeBytes(bytes)
                    dest.absolutePath
                }
            }.getOrNull()
        }
    }

    private fun looksLikeUrl(text: String): Boolean {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return false
        val lower = trimmed.lowercase()
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.")) {
            return true
        }
        val knownHosts = listOf(
            "xhslink", "xiaohongshu", "douyin", "v.douyin", "bilibili", "b23.tv",
            "xiachufang", "tiktok", "instagram", "youtube", "youtu.be", "pinterest", "pin.it",
        )
        if (knownHosts.any { lower.contains(it) }) return true
        return Patterns.WEB_URL.matcher(trimmed).find()
    }

    private fun relaunchMainAndFinish(pendingId: String?) {
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            // NEW_TASK with CLEAR_TOP opens MainActivity in its own task and clears activities
            // above an existing instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (pendingId != null) {
                putExtra(EXTRA_PENDING_IMPORT_ID, pendingId)
            }
        }
        startActivity(mainIntent)
        finish()
    }
}
