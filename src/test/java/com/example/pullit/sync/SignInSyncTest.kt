/*
 * Runs the whole account flow through the app's singletons against SupabaseStub, reading the
 * stub's tables directly to check what arrived. The first test seeds dirty local rows and signs
 * in, then checks that rows and images were pushed. It clears the local database, pulls and
 * compares, and then covers a delete, session restore on a new AuthManager, and no push once
 * signed out. The second test launches MainActivity, injects a row on the stub as if from another
 * device, and expects it locally after the activity goes to the background and comes back. The
 * stub's table lists are shared with its server, so every access here locks on the list.
 */
package com.example.pullit.sync

import android.os.Looper
import android.util.Base64
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.pullit.MainActivity
import com.example.pullit.PullitApp
import com.example.pullit.TestEnv
import com.example.pullit.auth.AuthManager
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Cookbook
import com.example.pullit.data.model.CookingLog
import com.example.pullit.data.model.GroceryItem
import com.example.pullit.data.model.MealPlanItem
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.sync.AppSyncScheduler
import com.example.pullit.data.sync.MigrationService
import com.example.pullit.data.sync.SyncEngine
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.SupabaseStub

/** Sign in hands local data to the account, it is pushed, and a pull brings it back. */
@RunWith(AndroidJUnit4::class)
class SignInSyncTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestEnv.ensureServer()
        }
    }

    /**
     * Copies the stub's table while holding the list's own lock, the same lock used when rows are
     * appended, so the test never iterates a list the server is changing.
     */
    private fun rows(table: String) = SupabaseStub.rows(table).let { synchronized(it) { it.toList() } }
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content

    /**
     * Polls every 50 ms and throws a timeout after 10 s, for steps that finish in the background.
     */
    private suspend fun waitUntil(check: suspend () -> Boolean) = withTimeout(10_000) {
        while (!check()) delay(50)
    }

    @Test
    fun signInPushesLocalDataAndPullRestoresIt() = runBlocking {
        val app = PullitApp.get()
        val db = AppDatabase.getInstance(app)
        val coverBytes = byteArrayOf(1, 2, 3)
        val cover = File(app.filesDir, "cover.jpg").apply { writeBytes(coverBytes) }
        val stepImage = File(app.filesDir, "step.jpg").apply { writeBytes(byteArrayOf(4, 5, 6)) }
        // The cooking-log photo is staged as a Base64 string in localPhotosJson, not as a file.
        val photo = Base64.encodeToString(byteArrayOf(7, 8, 9), Base64.NO_WRAP)
        db.recipeDao().upsert(
            Recipe(
                id = "r1", title = "Leek Soup", coverImagePath = cover.path, needsSync = true,
                stepsJson = """[{"order":1,"instruction":"Chop","imageUrls":["${stepImage.path}"]}]""",
            )
        )
        db.cookbookDao().upsert(Cookbook(id = "c1", title = "Winter", recipeIdsJson = """["r1"]""", needsSync = true))
        db.mealPlanDao().upsert(MealPlanItem(id = "m1", recipeId = "r1", date = 1_700_000_000_000, mealType = "Dinner", needsSync = true))
        db.groceryDao().upsertAll(listOf(GroceryItem("g1", "Leeks", "2", needsSync = true), GroceryItem("g2", "Salt", "1 tsp", needsSync = true)))
        db.cookingLogDao().upsert(CookingLog(id = "l1", recipeId = "r1", localPhotosJson = """["$photo"]""", needsSync = true))

        val auth = app.authManager
        // The assertions right after this run with no waiting, so the test expects the local data
        // to be handed over and pushed by the time signIn returns.
        auth.signIn("sync-job@test.dev", "secret1")
        val uid = SupabaseStub.userIdFor("sync-job@test.dev")
        assertEquals(uid, auth.currentUserId)

        // The stand-in holds every row; the images are in storage and the recipe points at them.
        val recipe = rows("recipes").single { it.str("id") == "r1" }
        assertEquals(uid, recipe.str("user_id"))
        val coverUrl = recipe.str("image_url")!!
        // The cover lands under bucket recipe-images, then the user id, then the recipe id, as
        // cover.jpg.
        assertTrue(coverUrl, coverUrl.endsWith("/storage/v1/object/public/recipe-images/$uid/r1/cover.jpg"))
        // Downloads the public URL from the stub, which must return the bytes that were written
        // locally.
        assertArrayEquals(coverBytes, URL(coverUrl).readBytes())
        // step_image_paths is a JSON object keyed by step order, here "1".
        val stepUrl = recipe["step_image_paths"]!!.jsonObject.str("1")!!
        assertArrayEquals(byteArrayOf(4, 5, 6), SupabaseStub.storedObject("recipe-images/$uid/r1/step-1.jpg"))
        assertTrue(stepUrl.endsWith("/$uid/r1/step-1.jpg"))
        // Cookbook membership is pushed as one join row per cookbook and recipe pair, not as the
        // local JSON list.
        assertEquals(listOf("c1" to "r1"), rows("cookbook_recipes").map { it.str("cookbook_id") to it.str("recipe_id") })
        assertEquals(setOf("g1", "g2"), rows("grocery_items").map { it.str("id") }.toSet())
        assertEquals("Dinner", rows("meal_plan_items").single().str("meal_type"))
        val photoUrl = rows("cooking_logs").single()["photo_paths"]!!.jsonArray.single().jsonPrimitive.content
        // Log photos are named from the log id and the photo's index, here l1 and 0.
        assertTrue(photoUrl.endsWith("/$uid/r1/cooking-log-l1-0.jpg"))
        // A successful push clears needsSync, so nothing is dirty any more.
        assertTrue(db.recipeDao().getDirty().isEmpty() && db.cookingLogDao().getDirty().isEmpty())

        // A row written for the user's shared space comes down with the personal ones.
        app.groupManager.createGroup()
        val groupId = app.groupManager.group.value!!.id
        // Adds a grocery row owned by another user but tagged with this user's group id, which the
        // pull must bring down with the user's own rows.
        SupabaseStub.rows("grocery_items").let { list ->
            synchronized(list) {
                list += buildJsonObject {
                    put("id", "shared-g"); put("user_id", "someone-else"); put("name", "Rice"); put("group_id", groupId)
                }
            }
        }

        // Empties every local table, so everything the assertions below find must have come from
        // the pull.
        withContext(Dispatchers.IO) { db.clearAllTables() }
        AppSyncScheduler.pullNow()
        val pulled = db.recipeDao().getById("r1")!!
        // The pulled recipe carries the uploaded URL in place of the local cover path.
        assertEquals(coverUrl, pulled.imageUrl)
        assertTrue(pulled.stepsJson!!.contains(stepUrl))
        assertEquals("""["r1"]""", db.cookbookDao().getById("c1")!!.recipeIdsJson)
        assertEquals(listOf("m1"), db.mealPlanDao().getAllList().map { it.id })
        // shared-g arrives only through the group, since its user_id is someone else's.
        assertEquals(setOf("g1", "g2", "shared-g"), db.groceryDao().getAllList().map { it.id }.toSet())
        assertTrue(db.cookingLogDao().getAllList().single().photoPathsJson!!.contains(photoUrl))

        // Deleting a recipe locally deletes it on the stand-in.
        AppSyncScheduler.deleteRecipe("r1")
        // The delete runs in the background, so this waits until both the stub row and the local
        // row are gone.
        waitUntil { rows("recipes").none { it.str("id") == "r1" } && db.recipeDao().getById("r1") == null }

        // A new start restores the saved session.
        val restarted = AuthManager(db, MigrationService(app, SyncEngine(db)))
        waitUntil { restarted.userId.value == uid }

        // Signed out, nothing is pushed any more.
        auth.signOut()
        assertNull(auth.currentUserId)
        db.groceryDao().upsert(GroceryItem("g3", "Pepper", needsSync = true))
        // The dirty row stays local: with no signed-in user, pushNow sends nothing to the stub.
        AppSyncScheduler.pushNow()
        assertTrue(rows("grocery_items").none { it.str("id") == "g3" })
    }

    @Test
    fun comingBackToTheForegroundPullsWhatAnotherDeviceWrote() = runBlocking {
        val app = PullitApp.get()
        val db = AppDatabase.getInstance(app)
        // The system creates the manifest's providers at the app's start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.pullit.androidx-startup")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The first start was signed out, so it left the 60 s window open.
            app.authManager.signIn("foreground@test.dev", "secret1")
            // The id under which the injected row below must be owned to be pulled for this user.
            val uid = app.authManager.currentUserId!!
            // Waits out the pulls started by sign-in, so only the return to the foreground can
            // bring down the row added next.
            delay(1_000) // the sign-in's own pulls are over
            SupabaseStub.rows("recipes").let { list ->
                synchronized(list) { list += buildJsonObject { put("id", "other-device-r"); put("user_id", uid); put("title", "Basil Pesto") } }
            }
            // CREATED takes the activity through onStop, which is how the app sees it going to the
            // background.
            scenario.moveToState(Lifecycle.State.CREATED)
            // Advances the main looper's clock by 2 s so that any delayed main-thread work from
            // the stop runs before the resume.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // Coming back to RESUMED is what should start the pull that fetches the injected row.
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitUntil { db.recipeDao().getById("other-device-r")?.title == "Basil Pesto" }
            // Signs the shared authManager out before the scenario closes.
            app.authManager.signOut()
        }
    }
}
