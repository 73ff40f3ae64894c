package com.example.pullit.service

import android.net.Uri

import com.example.pullit.data.sync.AppSyncScheduler
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object SharedCookbookService {
    suspend fun createShare(cookbookId: String): SharedCookbookShareResponse =
        ApiClient.post<SharedCookbookShareResponse>(
            path = "/api/shared-cookbooks/${Uri.encode(cookbookId)}/share",
        )

    suspend fun share(cookbookId: String): SharedCookbookShareResponse? = try {
        ApiClient.get<SharedCookbookShareResponse?>(
            path = "/api/shared-cookbooks/${Uri.encode(cookbookId)}/share",
        )
    } catch (error: ApiError.HttpError) {
        // A 404 comes back as null, while any other HTTP error is rethrown.
        if (error.code == 404) null else throw error
    }

    suspend fun join(code: String): SharedCookbookJoinResponse {
        // Unparseable input fails here with the English message, before any request is made.
        val normalizedCode = extractInviteCode(code) ?: throw ApiError.Unknown(invalidCodeMessage(false))

        val response: SharedCookbookJoinResponse = ApiClient.postTyped(
            "/api/shared-cookbooks/join",
            SharedCookbookJoinRequest(normalizedCode),
        )
        // This runs only after postTyped returns.
        AppSyncScheduler.pullJoinedSharedCookbooksNow()
        return response
    }

    fun shareText(code: String, title: String): String =
        "复制口令打开谱提：${normalizeInviteCode(code) ?: code}，加入共享食谱书「$title」。"

    fun invalidCodeMessage(isChinese: Boolean): String =
        if (isChinese) "共享食谱书口令无效" else "Invalid shared cookbook code"

    fun joinFailedMessage(isChinese: Boolean): String =
        if (isChinese) "加入共享食谱书失败" else "Failed to join shared cookbook"

    fun shareFailedMessage(isChinese: Boolean): String =
        if (isChinese) "分享共享食谱书失败" else "Failed to share cookbook"

    fun extractInviteCode(text: String): String? {
        val deepLinkCode = runCatching { Uri.parse(text) }.getOrNull()
            ?.takeIf { uri -> uri.scheme == "pullitrecipes" && uri.host == "shared-cookbook" }
            ?.getQueryParameter("code")
            ?.let(::normalizeInviteCode)

        if (deepLinkCode != null) return deepLinkCode

        // The pattern is unanchored, so "join cb 7k2q now" uppercases, matches "CB 7K2Q" and
        // returns "CB-7K2Q".
        val matcher = Regex("""CB[-\s]?([A-Z0-9]{4})""").find(text.uppercase())
        return matcher?.groupValues?.get(1)?.let { "CB-$it" }
    }

    private fun normalizeInviteCode(rawCode: String): String? {
        val trimmed = rawCode.trim().uppercase().replace(" ", "")
        if (trimmed.matches(Regex("""^CB-[A-Z0-9]{4}$"""))) return trimmed
        if (trimmed.matches(Regex("""^CB[A-Z0-9]{4}$"""))) return "CB-${trimmed.drop(2)}"
        return null
    }
}

@Serializable
data class SharedCookbookShareResponse(@SerialName("invite_code") val inviteCode: String)

@Serializable
data class SharedCookbookJoinRequest(val code: String)

@Serializable
data class SharedCookbookJoinResponse(@SerialName("cookbook_id") val cookbookId: String)
