package com.example.pullit.service

import android.content.Context
import android.net.Uri
import android.util.Base64
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import java.io.File
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 图片上传服务：封面图和步骤图先上传到 Supabase Storage，再把 URL 提交给后端。
 * Image upload service: uploads cover and step images to Supabase Storage, then submits the URLs to the backend.
 *
 * 核心区别（vs 导入路径）：
 * - 导入：只存 URL（图片在服务器上）
 * - 上传：直接上传图片字节（图片在用户手机上）
 *
 * Core difference (vs Import):
 * - Import: store URL only (images on server)
 * - Upload: upload image bytes directly (images on user's phone)
 *
 * ### 封面图流程 / Cover Image Flow
 * 1. 上传到存储路径 {userId}/{recipeId}/cover.jpg
 * 2. 把存储 URL 提交给后端，返回后端给出的 URL
 * 3. 若失败，改为以 Base64 直接提交图片字节
 *
 * ### 步骤图流程 / Step Image Flow
 * 1. 每张图上传到 {userId}/{recipeId}/step-{order}.jpg
 * 2. 批量提交 URL，获取每个步骤的 URL
 * 3. 若失败，改为以 Base64 批量提交图片字节
 */
object ImageUploadService {

    // ── 预览 URL 工具方法 / Preview URL Helpers ──────────────────────────────

    /**
     * 判断路径是否来自远程 URL（已上传到服务器）。
     * Check if a path is a remote URL (already uploaded to server).
     */
    fun isRemote(path: String?): Boolean =
        path != null && (path.startsWith("http://") || path.startsWith("https://"))

    /**
     * 判断路径是否是本地图片（需要上传到服务器）。
     * Check if a path is a local image that needs uploading to server.
     */
    fun isLocalImage(path: String?): Boolean =
        !path.isNullOrBlank() && !isRemote(path)

    // ── 封面图上传 / Cover Image Upload ─────────────────────────────────────

    @Serializable
    private data class CoverUploadRequest(
        val image: String? = null,
        @SerialName("image_url") val imageUrl: String? = null,
    )

    @Serializable
    private data class CoverUploadResponse(val url: String)

    /**
     * 上传封面图，返回后端给出的 URL。
     * Upload cover image, returns the URL given by the backend.
     */
    suspend fun uploadCoverImage(recipeId: String, userId: String, imageData: ByteArray): String {
        // userId is lowercased with Locale.ROOT so the storage path is the same on every device
        // locale, while recipeId is used exactly as given.
        val storagePath = "${userId.lowercase(Locale.ROOT)}/$recipeId/cover.jpg"
        // Any failure in the storage upload or in the retried submit switches to the Base64 path,
        // and a failure there propagates to the caller.
        return try {
            val imageUrl = SupabaseStorageUploader.upload(imageData, storagePath)
            val response: CoverUploadResponse = ApiClient.withRetries {
                ApiClient.api.post("api/v1/recipes/$recipeId/cover") {
                    setBody(CoverUploadRequest(imageUrl = imageUrl))
                }.body()
            }
            response.url
        } catch (_: Throwable) {
            // 回退：以 Base64 直接提交 / Fallback: send the bytes inline as Base64
            val base64 = Base64.encodeToString(imageData, Base64.NO_WRAP)
            val response: CoverUploadResponse = ApiClient.withRetries {
                ApiClient.api.post("api/v1/recipes/$recipeId/cover") {
                    setBody(CoverUploadRequest(image = base64))
                }.body()
            }
            response.url
        }
    }

    // ── 步骤图上传 / Step Image Upload ───────────────────────────────────────

    @Serializable
    private data class StepImageUploadRequest(val steps: List<StepImageItem>)

    @Serializable
    private data class StepImageItem(
        val order: Int,
        val image: String? = null,
        @SerialName("image_url") val imageUrl: String? = null,
    )

    @Serializable
    private data class StepUploadResponse(val urls: List<StepUrlItem>)

    @Serializable
    private data class StepUrlItem(val order: Int, val url: String)

    /**
     * 批量上传步骤图。后端返回 { order → URL } 映射。
     * Batch upload step images, returns mapping of order → URL.
     */
    suspend fun uploadStepImages(
        recipeId: String,
        userId: String,
        steps: List<Pair<Int, ByteArray>>,
    ): Map<Int, String> {
        /**
         * Empty input returns an empty map without any network call.
         */
        if (steps.isEmpty()) return emptyMap()

        /**
         * Steps are uploaded one at a time, and if any single upload or the submit fails, the
         * whole batch falls back to Base64, including steps whose bytes already reached storage.
         */
        return try {
            val items = steps.map { (order, data) ->
                val storagePath = "${userId.lowercase(Locale.ROOT)}/$recipeId/step-$order.jpg"
                StepImageItem(order = order, imageUrl = SupabaseStorageUploader.upload(data, storagePath))
            }
            val response: StepUploadResponse = ApiClient.withRetries {
                ApiClient.api.post("api/v1/recipes/$recipeId/images") {
                    setBody(StepImageUploadRequest(steps = items))
                }.body()
            }
            // If two entries share an order, the later one wins, and an order missing from the
            // response is simply absent from the map.
            response.urls.associate { it.order to (it.url) }
        } catch (_: Throwable) {
            // 回退：以 Base64 直接提交 / Fallback: send the bytes inline as Base64
            val items = steps.map { (order, data) ->
                StepImageItem(order = order, image = Base64.encodeToString(data, Base64.NO_WRAP))
            }
            val response: StepUploadResponse = ApiClient.withRetries {
                ApiClient.api.post("api/v1/recipes/$recipeId/images") {
                    setBody(StepImageUploadRequest(steps = items))
                }.body()
            }
            response.urls.associate { it.order to (it.url) }
        }
    }

    // ── 工具函数 / Utility Functions ────────────────────────────────────────

    /**
     * 从本地路径读取图片字节，自动压缩。
     * Read image bytes from local path, with automatic compression.
     *
     * Android URI（content://）→ 通过 ContentResolver 读取。
     * file:// URI 或普通文件路径 → 直接读取文件。
     */
    fun readImageBytes(context: Context, path: String): ByteArray? {
        return try {
            val bytes = when {
                path.startsWith("content://") -> {
                    context.contentResolver.openInputStream(Uri.parse(path))?.use { it.readBytes() }
                }
                path.startsWith("file://") -> {
                    // A file URI without a path component yields null.
                    java.io.File(Uri.parse(path).path ?: return null).readBytes()
                }
                else -> {
                    // A plain path that does not exist yields null instead of throwing.
                    val file = File(path).takeIf { it.exists() } ?: return null
                    file.readBytes()
                }
            }
            // 1_048_576 is 1024 × 1024 bytes (1 MiB). A null stream from ContentResolver skips
            // compression and yields null.
            bytes?.let { ImageDownloadService.compress(it, 1_048_576) }
        } catch (_: Throwable) {
            // Read and compression errors are reported as null rather than thrown.
            null
        }
    }
}
