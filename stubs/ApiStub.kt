/*
 * Stands in for the app's own HTTP API (ApiClient.BASE_URL + /api/...). State lives in memory for
 * the life of the process; the caller is the user named by the X-User-Id header (ApiClient sends
 * it). Errors answer {"detail": "..."} with the HTTP status. Membership is never paid unless a
 * test calls setMembership.
 *
 * Paths:
 *   GET  /api/group                              -> {"group": FamilyGroup|null}
 *   POST /api/group/create | join {code} | leave | dissolve   -> {"success", "group_id"}
 *   GET  /api/membership/status                  -> MembershipStatus
 *   POST /api/membership/referral/redeem {code}  -> {"success", "referrer_name"}
 *   GET  /api/membership-group                   -> {"group": MembershipSeatGroup|null}
 *   POST /api/membership-group/join {code} | leave | remove-member {user_id}  -> {"success"}
 *   POST /api/shared-cookbooks/{id}/share        -> {"invite_code": "CB-XXXX"} (made once)
 *   GET  /api/shared-cookbooks/{id}/share        -> {"invite_code"} or 404 when never shared
 *   POST /api/shared-cookbooks/join {code}       -> {"cookbook_id"}
 *   GET  /api/cookbooks/public/official          -> [PublicCookbookPreviewDTO] (stubs/official-cookbooks.json)
 *   POST /api/cookbooks/public/import {code, mode, recipe_ids}  -> {"cookbook_id"}
 *   GET  /api/v1/public/recipes/{id}             -> PublicRecipeDTO of an official recipe
 *   POST /api/v1/recipes/{id}/cover {image|image_url}           -> {"url"}
 *   POST /api/v1/recipes/{id}/images {steps: [{order, image|image_url}]}  -> {"urls": [{order, url}]}
 *   GET  /api/v1/images/{name}                   -> the image bytes stored by the two above
 *   GET  /api/app/version                        -> {"version", "web_host"} (see latestVersion)
 * Recipe import (the AI extraction stand-in; each answers a PublicRecipeDTO, and 429
 * {"detail", "code": "QUOTA_EXCEEDED"} once the user's 5 free imports of the week are used):
 *   POST /api/v1/import/link   {"url": "...", "language": "en"}     title from the (first) link's path/host
 *   POST /api/v1/import/text   {"text": "...", "language": "en"}    first line title, other lines steps
 *   POST /api/v1/import/images {"images": [base64, ...], "language": "en"}  one step per image
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object ApiStub {
    const val WEEKLY_FREE_IMPORTS = 5
    private const val WEEK_MS = 7L * 24 * 60 * 60 * 1000
    private val colors = listOf("#E8A87C", "#85C1E9", "#82E0AA", "#F7DC6F", "#C39BD3", "#F1948A")

    private class Fail(val code: Int, message: String, val extra: String? = null) : Exception(message)

    private class Group(val id: String, val code: String, val ownerId: String, val members: MutableList<String>)

    private class Account(val referralCode: String) {
        var tier = "free"
        var expiresAt: Instant? = null
        var week = 0L
        var imports = 0
        var redeemedFrom: String? = null
    }

    private class SeatGroup(
        val id: String, val buyerId: String, val plan: String, val term: String, val code: String,
        val members: MutableList<String>,
    )

    private class Share(val cookbookId: String, val ownerId: String, val code: String, val members: MutableSet<String>)

    /** A user's copy of an official cookbook: its id and official recipe id -> the copy's id. */
    private class OfficialCopy(val cookbookId: String, val recipes: MutableMap<String, String>)

    private val groups = mutableListOf<Group>()
    private val accounts = mutableMapOf<String, Account>()
    private val seatGroups = mutableListOf<SeatGroup>()
    private val shares = mutableListOf<Share>()
    private val officialCopies = mutableMapOf<Pair<String, String>, OfficialCopy>()
    private val images = mutableMapOf<String, ByteArray>()

    /** Profile display names by user id, sent with family-group members; tests set them. */
    val displayNames = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** The newest app version the version check reports; tests raise it to offer an update. */
    @Volatile
    var latestVersion: String = "1.0"

    /** The official cookbooks, read once from stubs/official-cookbooks.json. */
    private val official: List<JsonObject> by lazy {
        val file = listOf(File("stubs/official-cookbooks.json"), File(System.getProperty("user.dir"), "stubs/official-cookbooks.json"))
            .first { it.exists() }
        Json.parseToJsonElement(file.readText()).jsonArray.map { it.jsonObject }
    }

    private val officialRecipes: Map<String, JsonObject>
        get() = official.flatMap { book -> book.arr("recipes").map { it.jsonObject } }.associateBy { it.str("id")!! }

    /**
     * The only way to make someone paid, called by tests alone (the billing stand-in never pays):
     * gives [userId] [tier] ("monthly", "annual", "lifetime" or "free"); with [seatPlan] ("duo" or
     * "family") the user also becomes the buyer of a seat group. Returns that group's invite code,
     * or null.
     */
    @Synchronized
    fun setMembership(userId: String, tier: String, seatPlan: String? = null): String? {
        val account = account(userId)
        account.tier = tier
        account.expiresAt = when (tier) {
            "monthly" -> Instant.now().plus(30, ChronoUnit.DAYS)
            "annual" -> Instant.now().plus(365, ChronoUnit.DAYS)
            else -> null
        }
        if (seatPlan == null) return null
        val term = when (tier) { "monthly" -> "month"; "annual" -> "year"; else -> "lifetime" }
        val group = SeatGroup(UUID.randomUUID().toString(), userId, seatPlan, term, newCode(6), mutableListOf(userId))
        seatGroups += group
        return group.code
    }

    fun register(server: HttpServer) {
        server.createContext("/api/") { exchange -> handle(exchange) }
    }

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            val method = exchange.requestMethod
            val path = exchange.requestURI.path.trimEnd('/')
            val user = exchange.requestHeaders.getFirst("X-User-Id")?.takeIf { it.isNotBlank() }
            val raw = exchange.requestBody.readBytes().decodeToString()
            val input = if (raw.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(raw).let { it as? JsonObject ?: JsonObject(emptyMap()) }
            if (method == "GET" && path.startsWith("/api/v1/images/")) {
                val bytes = synchronized(this) { images[path.substringAfterLast('/')] }
                if (bytes == null) 404 to detail("Image not found") else {
                    exchange.responseHeaders.add("Content-Type", "image/jpeg")
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                    return
                }
            } else {
                val base = "http://" + exchange.requestHeaders.getFirst("Host")
                200 to synchronized(this) { route(method, path, user, input, base) }
            }
        } catch (fail: Fail) {
            fail.code to buildJsonObject {
                put("detail", fail.message)
                fail.extra?.let { put("code", it) }
            }
        } catch (error: Exception) {
            400 to detail(error.message ?: error.javaClass.simpleName)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, user: String?, input: JsonObject, base: String): JsonElement {
        val parts = path.removePrefix("/api/").split('/')
        return when {
            method == "GET" && path == "/api/app/version" ->
                buildJsonObject { put("version", latestVersion); put("web_host", base.removePrefix("http://")) }
            method == "GET" && path == "/api/cookbooks/public/official" -> officialList(user)
            method == "GET" && parts.size == 4 && path.startsWith("/api/v1/public/recipes/") ->
                officialRecipes[parts[3]] ?: throw Fail(404, "Recipe not found")
            else -> {
                val me = user ?: throw Fail(401, "Sign in required")
                when {
                    path == "/api/group" && method == "GET" -> buildJsonObject { put("group", groupOf(me)?.let { groupJson(it, me) } ?: JsonNull) }
                    path.startsWith("/api/group/") && method == "POST" -> groupMutation(parts[1], me, input)
                    path == "/api/membership/status" && method == "GET" -> statusJson(me)
                    path == "/api/membership/referral/redeem" && method == "POST" -> redeem(me, input.str("code").orEmpty())
                    path == "/api/membership-group" && method == "GET" ->
                        buildJsonObject { put("group", seatGroupOf(me)?.let { seatJson(it, me) } ?: JsonNull) }
                    path.startsWith("/api/membership-group/") && method == "POST" -> seatMutation(parts[1], me, input)
                    path == "/api/shared-cookbooks/join" && method == "POST" -> joinShare(me, input.str("code").orEmpty())
                    parts.size == 3 && parts[0] == "shared-cookbooks" && parts[2] == "share" -> share(method, parts[1], me)
                    path == "/api/cookbooks/public/import" && method == "POST" -> importOfficial(me, input)
                    parts.size == 4 && parts[0] == "v1" && parts[1] == "recipes" && method == "POST" -> storeImages(parts[3], input, base)
                    parts.size == 3 && parts[0] == "v1" && parts[1] == "import" && method == "POST" -> import(me, parts[2], input, base)
                    else -> throw Fail(404, "No such path: $method $path")
                }
            }
        }
    }

    // ── Family shared space ────────────────────────────────────────────────

    private fun groupOf(user: String) = groups.firstOrNull { user in it.members }

    private fun groupJson(group: Group, user: String) = buildJsonObject {
        put("id", group.id)
        put("plan", "family")
        put("max_members", 6)
        put("invite_code", if (group.ownerId == user) group.code else null)
        put("is_owner", group.ownerId == user)
        put("members", buildJsonArray {
            group.members.forEachIndexed { index, member ->
                add(buildJsonObject {
                    put("user_id", member)
                    displayNames[member]?.let { put("display_name", it) }
                    put("role", if (member == group.ownerId) "owner" else "member")
                    put("color", colors[index % colors.size])
                })
            }
        })
    }

    private fun groupMutation(action: String, user: String, input: JsonObject): JsonObject {
        val current = groupOf(user)
        val group = when (action) {
            "create" -> {
                if (current != null) throw Fail(409, "Already in a shared space")
                Group(UUID.randomUUID().toString(), newCode(6), user, mutableListOf(user)).also { groups += it }
            }
            "join" -> {
                val code = input.str("code").orEmpty().trim().uppercase()
                val target = groups.firstOrNull { it.code == code } ?: throw Fail(404, "Invalid invite code")
                if (current != null) throw Fail(409, "Already in a shared space")
                if (target.members.size >= 6) throw Fail(409, "This shared space is full")
                target.also { it.members += user }
            }
            "leave" -> {
                val group = current ?: throw Fail(404, "Not in a shared space")
                if (group.ownerId == user) throw Fail(400, "The owner can only dissolve the shared space")
                group.also { it.members -= user }
            }
            "dissolve" -> {
                val group = current ?: throw Fail(404, "Not in a shared space")
                if (group.ownerId != user) throw Fail(403, "Only the owner can dissolve the shared space")
                group.also { groups -= it }
            }
            else -> throw Fail(404, "No such action")
        }
        return buildJsonObject { put("success", true); put("group_id", group.id) }
    }

    // ── Membership, referral and seat groups ──────────────────────────────

    private fun account(user: String) = accounts.getOrPut(user) { Account("R" + newCode(5)) }

    private fun isPaid(account: Account) =
        account.tier != "free" && (account.expiresAt?.isAfter(Instant.now()) ?: true)

    /** The account whose entitlement [user] has: their own, or their seat group buyer's. */
    private fun entitlement(user: String): Account {
        val own = account(user)
        if (isPaid(own)) return own
        return seatGroupOf(user)?.let { account(it.buyerId) }?.takeIf { isPaid(it) } ?: own
    }

    private fun importsUsed(account: Account): Int {
        val week = System.currentTimeMillis() / WEEK_MS
        if (account.week != week) { account.week = week; account.imports = 0 }
        return account.imports
    }

    private fun statusJson(user: String): JsonObject {
        val account = account(user)
        val paid = entitlement(user).takeIf { isPaid(it) }
        return buildJsonObject {
            put("is_active", paid != null)
            put("tier", paid?.tier ?: "free")
            put("expires_at", paid?.expiresAt?.toString())
            put("weekly_remaining", (WEEKLY_FREE_IMPORTS - importsUsed(account)).coerceAtLeast(0))
            put("referral_code", account.referralCode)
        }
    }

    private fun redeem(user: String, code: String): JsonObject {
        val referrer = accounts.entries.firstOrNull { it.value.referralCode == code.trim().uppercase() }?.key
        if (referrer == null || referrer == user) throw Fail(404, "Invalid referral code")
        val account = account(user)
        if (account.redeemedFrom != null) throw Fail(409, "A referral code was already redeemed")
        account.redeemedFrom = referrer
        return buildJsonObject { put("success", true); put("referrer_name", referrer.take(8)) }
    }

    private fun seatGroupOf(user: String) = seatGroups.firstOrNull { user in it.members }

    private fun seatJson(group: SeatGroup, user: String) = buildJsonObject {
        put("id", group.id)
        put("plan", group.plan)
        put("term", group.term)
        put("max_members", if (group.plan == "duo") 2 else 6)
        put("invite_code", if (group.buyerId == user) group.code else null)
        put("is_buyer", group.buyerId == user)
        put("members", buildJsonArray {
            group.members.forEach { member ->
                add(buildJsonObject { put("user_id", member); put("role", if (member == group.buyerId) "buyer" else "member") })
            }
        })
    }

    private fun seatMutation(action: String, user: String, input: JsonObject): JsonObject {
        val current = seatGroupOf(user)
        val group = when (action) {
            "join" -> {
                val code = input.str("code").orEmpty().trim().uppercase()
                val target = seatGroups.firstOrNull { it.code == code } ?: throw Fail(404, "Invalid membership invite code")
                if (current != null) throw Fail(409, "Already in a membership group")
                if (target.members.size >= if (target.plan == "duo") 2 else 6) throw Fail(409, "No seat left in this membership")
                target.also { it.members += user }
            }
            "leave" -> {
                val group = current ?: throw Fail(404, "Not in a membership group")
                if (group.buyerId == user) throw Fail(400, "The buyer can't leave the membership group")
                group.also { it.members -= user }
            }
            "remove-member" -> {
                val group = current?.takeIf { it.buyerId == user } ?: throw Fail(403, "Only the buyer can remove members")
                val target = input.str("user_id").orEmpty()
                val member = group.members.firstOrNull { it.lowercase() == target && it != user } ?: throw Fail(404, "No such member")
                group.also { it.members -= member }
            }
            else -> throw Fail(404, "No such action")
        }
        return buildJsonObject { put("success", true); put("group_id", group.id) }
    }

    // ── Shared cookbooks ───────────────────────────────────────────────────

    private fun share(method: String, cookbookId: String, user: String): JsonObject {
        val existing = shares.firstOrNull { it.cookbookId == cookbookId }
        val share = when (method) {
            "GET" -> existing ?: throw Fail(404, "Cookbook is not shared")
            "POST" -> existing ?: Share(cookbookId, user, "CB-" + newCode(4), mutableSetOf()).also { shares += it }
            else -> throw Fail(405, "Method not allowed")
        }
        if (share.ownerId != user) throw Fail(403, "Only the owner can share this cookbook")
        return buildJsonObject { put("invite_code", share.code) }
    }

    private fun joinShare(user: String, code: String): JsonObject {
        val share = shares.firstOrNull { it.code == code.trim().uppercase() } ?: throw Fail(404, "Invalid shared cookbook code")
        if (share.ownerId != user && share.members.add(user)) {
            // The row the app's pull of joined cookbooks reads (shares are listed per joining user).
            upsertRow(
                "shared_cookbook_shares",
                buildJsonObject { put("cookbook_id", share.cookbookId); put("user_id", user); put("is_active", true) },
                "cookbook_id", "user_id",
            )
        }
        return buildJsonObject { put("cookbook_id", share.cookbookId) }
    }

    // ── Official cookbooks and public recipes ─────────────────────────────

    private fun officialList(user: String?) = JsonArray(official.map { book ->
        val code = book.str("import_code")!!
        val copy = user?.let { officialCopies[it to code] }
        val recipes = book.arr("recipes").map { it.jsonObject }
        buildJsonObject {
            put("import_code", code)
            put("title", book.str("title"))
            put("recipe_count", recipes.size)
            put("recipes", JsonArray(recipes.map { recipe ->
                buildJsonObject { put("id", recipe.str("id")); put("title", recipe.str("title")); put("cover_image", recipe.str("cover_image")) }
            }))
            put("has_imported_copy", copy != null)
            put("imported_recipe_ids", JsonArray(copy?.recipes?.keys.orEmpty().map { JsonPrimitive(it) }))
        }
    })

    private fun importOfficial(user: String, input: JsonObject): JsonObject {
        val code = input.str("code").orEmpty()
        val book = official.firstOrNull { it.str("import_code") == code } ?: throw Fail(404, "Invalid cookbook import code")
        val wanted = (input["recipe_ids"] as? JsonArray)?.map { it.jsonPrimitive.content }?.toSet()
        val copy = officialCopies.getOrPut(user to code) { OfficialCopy(UUID.randomUUID().toString(), mutableMapOf()) }
        val recipes = book.arr("recipes").map { it.jsonObject }
            .filter { (wanted == null || it.str("id") in wanted) && it.str("id") !in copy.recipes }
        // The copy becomes the user's own rows in the Supabase stand-in; the app pulls them next.
        val now = Instant.now().toString()
        recipes.forEach { recipe ->
            val id = UUID.randomUUID().toString()
            copy.recipes[recipe.str("id")!!] = id
            upsertRow("recipes", recipeRow(recipe, id, user, now), "id")
        }
        upsertRow("cookbooks", buildJsonObject {
            put("id", copy.cookbookId); put("user_id", user); put("title", book.str("title"))
            put("tags", JsonArray(emptyList())); put("created_at", now); put("updated_at", now)
        }, "id")
        copy.recipes.values.forEach { recipeId ->
            upsertRow("cookbook_recipes", buildJsonObject { put("cookbook_id", copy.cookbookId); put("recipe_id", recipeId) }, "cookbook_id", "recipe_id")
        }
        return buildJsonObject { put("cookbook_id", copy.cookbookId) }
    }

    /** An official recipe (PublicRecipeDTO shape) as a row of the `recipes` table. */
    private fun recipeRow(recipe: JsonObject, id: String, user: String, now: String) = buildJsonObject {
        put("id", id)
        put("user_id", user)
        put("forked_from_recipe_id", recipe.str("id"))
        put("title", recipe.str("title"))
        put("image_url", recipe.str("cover_image"))
        put("description", recipe.str("description"))
        put("cook_time", recipe.str("cook_time"))
        put("calories", recipe.str("calories"))
        put("servings", recipe["servings"] ?: JsonNull)
        // Stored as the app keeps them: nutrition values as text, steps with imageUrls, labels in camelCase.
        put("nutrition", (recipe["nutrition"] as? JsonObject)?.let { n -> JsonObject(n.mapValues { JsonPrimitive((it.value as JsonPrimitive).content) }) } ?: JsonNull)
        put("ingredients", recipe.arr("ingredients"))
        put("steps", JsonArray(recipe.arr("steps").map { it.jsonObject }.map { step ->
            buildJsonObject {
                put("order", step["order"]!!); put("instruction", step.str("instruction"))
                put("imageUrls", JsonArray(listOfNotNull(step.str("image_url")).map { JsonPrimitive(it) }))
            }
        }))
        put("labels", (recipe["labels"] as? JsonObject)?.let { l ->
            buildJsonObject { put("cuisine", l.str("cuisine")); put("mealType", l.str("meal_type")); put("tags", l.arr("tags")) }
        } ?: JsonNull)
        put("created_at", now); put("added_at", now); put("updated_at", now)
    }

    /** Replaces the row of [table] that matches [row] on [keys], as a PostgREST upsert would. */
    private fun upsertRow(table: String, row: JsonObject, vararg keys: String) {
        val rows = SupabaseStub.rows(table)
        synchronized(rows) {
            // Unlike a PostgREST upsert that merges duplicates, which updates only the columns
            // sent and keeps the rest of the conflicting row, this drops every row matching on
            // [keys] and adds [row] whole, so any column [row] lacks is gone.
            rows.removeAll { old -> keys.all { old[it] == row[it] } }
            rows += row
        }
    }

    // ── Images ─────────────────────────────────────────────────────────────

    /** Keeps base64 bytes and answers their URL; an image_url sent instead is answered as is. */
    private fun imageUrl(item: JsonObject, base: String): String =
        item.str("image_url") ?: run {
            val name = UUID.randomUUID().toString() + ".jpg"
            images[name] = Base64.getDecoder().decode(item.str("image") ?: throw Fail(400, "No image sent"))
            "$base/api/v1/images/$name"
        }

    private fun storeImages(kind: String, input: JsonObject, base: String): JsonObject = when (kind) {
        "cover" -> buildJsonObject { put("url", imageUrl(input, base)) }
        "images" -> buildJsonObject {
            put("urls", JsonArray(input.arr("steps").map { it.jsonObject }.map { step ->
                buildJsonObject { put("order", step["order"]!!); put("url", imageUrl(step, base)) }
            }))
        }
        else -> throw Fail(404, "No such path")
    }

    // ── Recipe import (stand-in for the AI extraction) ────────────────────

    private fun import(user: String, kind: String, input: JsonObject, base: String): JsonObject {
        val account = account(user)
        val paid = isPaid(entitlement(user))
        if (!paid && importsUsed(account) >= WEEKLY_FREE_IMPORTS) {
            throw Fail(429, "Weekly import quota exceeded", extra = "QUOTA_EXCEEDED")
        }
        val (title, steps, sourceUrl) = when (kind) {
            "text" -> {
                val lines = input.str("text").orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }
                if (lines.isEmpty()) throw Fail(422, "No recipe found in the text")
                Triple(lines.first(), lines.drop(1).map { it to null }, null)
            }
            "link" -> {
                // Shared text may hold words around the link: the first http(s) link is read, the whole
                // text only when there is none.
                val sent = input.str("url").orEmpty().trim()
                val url = Regex("https?://\\S+", RegexOption.IGNORE_CASE).find(sent)?.value ?: sent
                val uri = runCatching { java.net.URI(if ("://" in url) url else "https://$url") }.getOrNull()
                val host = uri?.host ?: throw Fail(422, "Not a link")
                val words = uri.path.orEmpty().split('/').lastOrNull { it.isNotBlank() }
                    ?.substringBeforeLast('.')?.replace(Regex("[-_+]+"), " ")?.trim()
                val title = words?.takeIf { it.isNotEmpty() }?.replaceFirstChar { it.uppercase() } ?: host
                Triple(title, listOf("Follow the recipe at $host${uri.path.orEmpty()}" to null), url)
            }
            "images" -> {
                val sent = input.arr("images")
                if (sent.isEmpty()) throw Fail(422, "No images sent")
                val steps = sent.mapIndexed { index, image ->
                    "Step ${index + 1} as shown in photo ${index + 1}" to imageUrl(buildJsonObject { put("image", image) }, base)
                }
                Triple("Recipe from ${sent.size} photo${if (sent.size == 1) "" else "s"}", steps, null)
            }
            else -> throw Fail(404, "No such import")
        }
        if (!paid) account.imports++
        return buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("title", title)
            put("source_url", sourceUrl)
            put("servings", 2)
            put("steps", JsonArray(steps.mapIndexed { index, (text, image) ->
                buildJsonObject { put("order", index + 1); put("instruction", text); put("image_url", image) }
            }))
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private fun newCode(length: Int): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..length).map { alphabet.random() }.joinToString("")
    }

    private fun detail(message: String) = buildJsonObject { put("detail", message) }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    private fun JsonObject.arr(key: String): JsonArray = this[key] as? JsonArray ?: JsonArray(emptyList())
}
