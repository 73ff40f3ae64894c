/*
 * Stands in for the Supabase project that supabase-kt talks to (SupabaseManager on the same base
 * URL), with its state in memory for the life of the process:
 *   /rest/v1/{table}   PostgREST subset: GET select with column filters (eq, neq, in, is),
 *                      POST insert or upsert (Prefer: resolution=merge-duplicates, on_conflict),
 *                      DELETE with the same filters; Prefer: return=representation answers the rows.
 *   /storage/v1/object/{bucket}/{path}          upload (POST/PUT, x-upsert) -> {"Key", "Id"}
 *   /storage/v1/object/public/{bucket}/{path}   the stored bytes (the public URL)
 *   /auth/v1/token?grant_type=password|refresh_token, /auth/v1/user, /auth/v1/logout
 *                      Auth stand-in: any email with a non-empty password signs in; the user id is
 *                      derived from the email, so it is the same on every sign-in.
 * Tables have no schema: a row is the JSON object the app sent. Access rules (RLS) are not modelled.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.time.Instant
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
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object SupabaseStub {
    private class Fail(val code: Int, val errorCode: String, message: String) : Exception(message)

    private val tables = mutableMapOf<String, MutableList<JsonObject>>()
    private val objects = mutableMapOf<String, Pair<String, ByteArray>>()

    /** The live rows of [table]; lock on the list while reading or changing it. */
    fun rows(table: String): MutableList<JsonObject> = synchronized(tables) { tables.getOrPut(table) { mutableListOf() } }

    /** Bytes stored under "bucket/path", or null. */
    fun storedObject(key: String): ByteArray? = synchronized(objects) { objects[key]?.second }

    /** The user id the Auth stand-in gives [email]. */
    fun userIdFor(email: String): String = UUID.nameUUIDFromBytes("pullit:${email.trim().lowercase()}".toByteArray()).toString()

    fun register(server: HttpServer) {
        server.createContext("/rest/v1/") { exchange -> respond(exchange) { rest(exchange) } }
        server.createContext("/storage/v1/") { exchange -> respond(exchange) { storage(exchange) } }
        server.createContext("/auth/v1/") { exchange -> respond(exchange) { auth(exchange) } }
    }

    /** Runs [block]; it answers (status, JSON body or null) or has sent the response itself. */
    private fun respond(exchange: HttpExchange, block: () -> Pair<Int, JsonElement?>?) {
        val result = try {
            block() ?: return
        } catch (fail: Fail) {
            fail.code to buildJsonObject {
                put("code", fail.code); put("error_code", fail.errorCode); put("msg", fail.message)
                put("message", fail.message); put("error", fail.errorCode)
            }
        } catch (error: Exception) {
            400 to buildJsonObject { put("code", 400); put("message", error.message ?: error.javaClass.simpleName) }
        }
        val (code, body) = result
        if (body == null) {
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
            return
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun query(exchange: HttpExchange): List<Pair<String, String>> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map { part ->
            val key = part.substringBefore('=')
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
        }

    private fun body(exchange: HttpExchange): String = exchange.requestBody.readBytes().decodeToString()

    // ── PostgREST ─────────────────────────────────────────────────────────

    private val reservedParams = setOf("select", "on_conflict", "order", "limit", "offset", "columns")

    private fun rest(exchange: HttpExchange): Pair<Int, JsonElement?> {
        val table = exchange.requestURI.path.removePrefix("/rest/v1/").trimEnd('/')
        val params = query(exchange)
        val filters = params.filter { it.first !in reservedParams }
        val prefer = exchange.requestHeaders["Prefer"].orEmpty().joinToString(",")
        val representation = "return=representation" in prefer
        val rows = rows(table)
        // The select, order, limit and offset parameters are ignored, so GET always answers whole
        // rows in insertion order, while PostgREST applies them.
        return when (exchange.requestMethod) {
            "GET", "HEAD" -> 200 to JsonArray(synchronized(rows) { rows.filter { matches(it, filters) } })
            "POST" -> {
                val input = Json.parseToJsonElement(body(exchange)).let { it as? JsonArray ?: JsonArray(listOf(it)) }
                    .map { it.jsonObject }
                val conflict = params.firstOrNull { it.first == "on_conflict" }?.second?.split(',') ?: listOf("id")
                val written = if ("resolution=merge-duplicates" in prefer || "resolution=ignore-duplicates" in prefer) {
                    upsert(table, input, conflict, ignore = "resolution=ignore-duplicates" in prefer)
                } else {
                    // Duplicates are judged only on the on_conflict columns, else id, whereas
                    // Postgres rejects rows by the table's own unique constraints.
                    synchronized(rows) {
                        input.forEach { row ->
                            if (rows.any { same(it, row, conflict) }) throw Fail(409, "23505", "duplicate key value violates unique constraint")
                        }
                        rows.addAll(input)
                    }
                    input
                }
                201 to if (representation) JsonArray(written) else null
            }
            "DELETE" -> {
                val removed = synchronized(rows) {
                    rows.filter { matches(it, filters) }.also { gone -> rows.removeAll { row -> gone.any { it === row } } }
                }
                if (representation) 200 to JsonArray(removed) else 204 to null
            }
            else -> throw Fail(405, "method_not_allowed", "Method not allowed")
        }
    }

    /** Inserts each row, or merges it into the row that has the same [conflict] columns. */
    private fun upsert(table: String, input: List<JsonObject>, conflict: List<String>, ignore: Boolean = false): List<JsonObject> {
        val rows = rows(table)
        return synchronized(rows) {
            input.map { row ->
                val index = rows.indexOfFirst { same(it, row, conflict) }
                when {
                    index < 0 -> row.also { rows.add(it) }
                    // The existing row is returned for an ignored duplicate, while Postgres
                    // RETURNING gives only the rows actually inserted.
                    ignore -> rows[index]
                    else -> JsonObject(rows[index] + row).also { rows[index] = it }
                }
            }
        }
    }

    private fun same(a: JsonObject, b: JsonObject, columns: List<String>) = columns.all { text(a[it]) == text(b[it]) }

    private fun text(value: JsonElement?): String? = when (value) {
        null, JsonNull -> null
        is JsonPrimitive -> value.content
        else -> value.toString()
    }

    /** PostgREST filters: column=op.value, several on one column all apply. */
    private fun matches(row: JsonObject, filters: List<Pair<String, String>>): Boolean = filters.all { (column, raw) ->
        val negate = raw.startsWith("not.")
        val expr = raw.removePrefix("not.")
        val op = expr.substringBefore('.')
        val value = expr.substringAfter('.')
        val actual = text(row[column])
        // Values compare as text, so neq and not. match rows whose column is null or absent, which
        // SQL would exclude; operators such as gt or like answer 400, though PostgREST supports
        // them.
        val result = when (op) {
            "eq" -> actual == unquote(value)
            "neq" -> actual != unquote(value)
            "is" -> if (value == "null") actual == null else actual == value
            "in" -> actual != null && actual in splitList(value)
            else -> throw Fail(400, "PGRST100", "Unsupported filter operator $op")
        }
        result != negate
    }

    private fun unquote(value: String): String =
        if (value.length >= 2 && value.startsWith('"') && value.endsWith('"')) {
            value.substring(1, value.length - 1).replace("\\\"", "\"").replace("\\\\", "\\")
        } else value

    /** "(a,"b,c",d)" -> [a, b,c, d] */
    private fun splitList(value: String): List<String> {
        val inner = value.removePrefix("(").removeSuffix(")")
        val items = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        var i = 0
        while (i < inner.length) {
            val c = inner[i]
            when {
                c == '\\' && quoted && i + 1 < inner.length -> { current.append(inner[i + 1]); i++ }
                c == '"' -> quoted = !quoted
                c == ',' && !quoted -> { items.add(current.toString()); current.clear() }
                else -> current.append(c)
            }
            i++
        }
        if (inner.isNotEmpty()) items.add(current.toString())
        return items
    }

    // ── Storage ───────────────────────────────────────────────────────────

    private fun storage(exchange: HttpExchange): Pair<Int, JsonElement?>? {
        val path = URLDecoder.decode(exchange.requestURI.rawPath.removePrefix("/storage/v1/object/"), "UTF-8")
        val method = exchange.requestMethod
        // Any stored object is served here, without the check Supabase Storage makes that its
        // bucket is public.
        if (method == "GET" && path.startsWith("public/")) {
            val (type, bytes) = synchronized(objects) { objects[path.removePrefix("public/")] }
                ?: throw Fail(404, "not_found", "Object not found")
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            return null
        }
        // Only public GET and uploads exist; deletes and authenticated downloads answer 405,
        // though Supabase Storage serves them.
        if (method != "POST" && method != "PUT") throw Fail(405, "method_not_allowed", "Method not allowed")
        val bytes = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
        val overwrite = method == "PUT" || exchange.requestHeaders.getFirst("x-upsert") == "true"
        synchronized(objects) {
            if (!overwrite && path in objects) throw Fail(409, "Duplicate", "The resource already exists")
            objects[path] = type to bytes
        }
        return 200 to buildJsonObject { put("Key", path); put("Id", UUID.randomUUID().toString()) }
    }

    // ── Auth ──────────────────────────────────────────────────────────────

    private fun auth(exchange: HttpExchange): Pair<Int, JsonElement?> {
        val path = exchange.requestURI.path.removePrefix("/auth/v1/").trimEnd('/')
        return when {
            path == "token" -> {
                val input = Json.parseToJsonElement(body(exchange).ifBlank { "{}" }).jsonObject
                when (query(exchange).firstOrNull { it.first == "grant_type" }?.second) {
                    "password" -> {
                        val email = input["email"]?.jsonPrimitive?.content?.trim().orEmpty()
                        val password = input["password"]?.jsonPrimitive?.content.orEmpty()
                        if ('@' !in email) throw Fail(400, "email_address_invalid", "Unable to validate email address: invalid format")
                        if (password.isEmpty()) throw Fail(400, "invalid_credentials", "Invalid login credentials")
                        200 to session(email)
                    }
                    "refresh_token" -> {
                        // The same refresh token is accepted any number of times, while Supabase
                        // Auth rotates refresh tokens on use.
                        val token = input["refresh_token"]?.jsonPrimitive?.content.orEmpty()
                        val email = runCatching { String(Base64.getUrlDecoder().decode(token.substringBefore('.'))) }.getOrNull()
                            ?.takeIf { '@' in it } ?: throw Fail(400, "refresh_token_not_found", "Invalid Refresh Token")
                        200 to session(email)
                    }
                    else -> throw Fail(400, "unsupported_grant_type", "Unsupported grant type")
                }
            }
            path == "user" -> 200 to user(emailOf(exchange) ?: throw Fail(401, "bad_jwt", "Invalid JWT"))
            // Nothing is revoked on logout, so old refresh tokens still work, unlike Supabase
            // Auth.
            path == "logout" -> 204 to null
            else -> throw Fail(404, "not_found", "No such path")
        }
    }

    private fun emailOf(exchange: HttpExchange): String? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        // The signature part is never checked, so any token whose payload names an email passes,
        // unlike Supabase Auth.
        val payload = token.split('.').getOrNull(1) ?: return null
        return runCatching {
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(payload))).jsonObject["email"]?.jsonPrimitive?.content
        }.getOrNull()
    }

    private fun user(email: String) = buildJsonObject {
        // Every user gets the same fixed creation and confirmation time, where Supabase records
        // the real ones.
        val created = "2026-01-01T00:00:00Z"
        put("id", userIdFor(email)); put("aud", "authenticated"); put("role", "authenticated")
        put("email", email); put("email_confirmed_at", created); put("created_at", created)
        put("updated_at", created); put("last_sign_in_at", Instant.now().toString())
        putJsonObject("app_metadata") { put("provider", "email"); putJsonArray("providers") { add(JsonPrimitive("email")) } }
        putJsonObject("user_metadata") {}
        put("identities", buildJsonArray {})
    }

    /** A JWT-shaped access token (unsigned) naming the user, and a refresh token carrying the email. */
    private fun session(email: String) = buildJsonObject {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val expiresAt = Instant.now().epochSecond + 3600
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = buildJsonObject {
            put("sub", userIdFor(email)); put("email", email); put("role", "authenticated")
            put("aud", "authenticated"); put("exp", expiresAt)
        }
        val token = "$header.${encoder.encodeToString(claims.toString().toByteArray())}.stub"
        put("access_token", token); put("token_type", "bearer"); put("expires_in", 3600)
        put("expires_at", expiresAt)
        put("refresh_token", encoder.encodeToString(email.toByteArray()) + "." + UUID.randomUUID())
        put("user", user(email))
    }
}
