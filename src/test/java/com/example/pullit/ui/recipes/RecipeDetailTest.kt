/*
 * Opens one fixed recipe from MainActivity's recipe list and drives its detail screen, the edit
 * screen, the cookbook sheet, deletion, the cooking log and cooking mode. Each test then checks
 * the screen, Room rows, the rows held by SupabaseStub, or the alarms and notifications seen
 * through Robolectric shadows. openRecipe clears every table and writes the recipe and any given
 * cookbooks before clicking, so each test starts from the same data. waitForDb polls suspend DAO
 * checks with runBlocking inside rule.waitUntil. The RefusingExactAlarms shadow makes exact alarms
 * throw unless they are allowed, which lets the timer test try both cases.
 */
package com.example.pullit.ui.recipes

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.pullit.MainActivity
import com.example.pullit.PullitApp
import com.example.pullit.TestEnv
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Cookbook
import com.example.pullit.data.model.Recipe
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import stubs.SupabaseStub

/** Recipe detail, recipe edit and cooking mode, run from MainActivity. */
@RunWith(AndroidJUnit4::class)
class RecipeDetailTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the database through rule.activity, so it is only usable after the rule has launched
     * the activity.
     */
    private val db get() = AppDatabase.getInstance(rule.activity)

    /**
     * Egg 144 kcal plus rice 232 kcal is 376 kcal; over 2 servings that is 188, matching the
     * stored calories "188".
     */
    private val omelette = Recipe(
        id = "r1",
        title = "Omelette",
        servings = 2,
        labelsJson = """{"cuisine":"Italian"}""",
        ingredientsJson = """[{"name":"Egg","amount":"2","kcal":144.0},
            {"name":"Rice","amount":"200 g","section":"Base","kcal":232.0}]""",
        stepsJson = """[{"order":1,"instruction":"Boil water"},{"order":2,"instruction":"Cook eggs"},
            {"order":3,"instruction":"Serve hot"}]""",
        nutritionJson = """{"calories":"188","protein":"12"}""",
    )

    private fun openRecipe(vararg cookbooks: Cookbook) {
        // Read into a local first, so the IO block below only touches the database.
        val database = db
        runBlocking(Dispatchers.IO) {
            database.clearAllTables()
            database.recipeDao().upsert(omelette)
            cookbooks.forEach { database.cookbookDao().upsert(it) }
        }
        // The list shows the recipe, and the "Ingredients" heading marks the detail screen.
        waitForText("Omelette")
        rule.onNodeWithText("Omelette").performClick()
        waitForText("Ingredients")
    }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * runBlocking runs the suspend check inside the non-suspending waitUntil condition.
     */
    private fun waitForDb(check: suspend () -> Boolean) = rule.waitUntil(10_000) { runBlocking { check() } }

    @Test
    @Config(qualifiers = TALL)
    fun openingASavedRecipeShowsIngredientsStepsAndNutrition() {
        openRecipe()
        // "Base" is the section header from the rice; "188 kcal" and "12g" come from the nutrition
        // JSON.
        listOf("Egg", "Rice", "Base", "200 g", "Boil water", "Cook eggs", "Serve hot", "188 kcal", "12g")
            .forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun cookingLogWithRatingNoteAndPhotoIsKeptAndDeleted() {
        openRecipe()
        rule.onNodeWithText("Log this cook").performScrollTo().performClick()
        rule.onNodeWithText("Failed").performClick()
        // The notes field is picked out by both its editable action and its hint text.
        rule.onNode(hasSetTextAction() and hasText("Notes, what failed, or flavor adjustments")).performTextInput("Too salty")
        rule.onNodeWithText("Choose 0-3 photos").performClick()
        // Choosing photos started a result request; this takes it off the queue.
        val picked = shadowOf(rule.activity).nextStartedActivityForResult
        // An 8×8 JPEG written to the cache directory serves as the picked photo.
        val photo = File(rule.activity.cacheDir, "dish.jpg").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
        shadowOf(rule.activity).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitForText("1 photos selected")
        rule.onNodeWithText("Save").performClick()
        waitForText("Too salty")
        val log = runBlocking { db.cookingLogDao().getForRecipeList("r1").single() }
        // The rating is stored as "FAILED", the log is marked for sync, and the picked photo is
        // recorded in localPhotosJson.
        assertTrue(log.needsSync && log.ratingRaw == "FAILED" && !log.localPhotosJson.isNullOrEmpty())
        // The tag is built from the log id and photo index 0.
        rule.onNode(photoTag(log.id)).assertExists()

        // After recreation the log must show again, read back from the database.
        rule.activityRule.scenario.recreate()
        waitForText("Too salty")
        // The delete control is taken to be the clickable node beside the "Failed" rating text.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("Failed"))).performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Too salty").fetchSemanticsNodes().isEmpty() }
        waitForDb { db.cookingLogDao().getForRecipeList("r1").isEmpty() }
    }

    private fun photoTag(logId: String) =
        SemanticsMatcher.expectValue(SemanticsProperties.TestTag, "cookingLogPhoto_${logId}_0")

    @Test
    fun organiseSheetAddsToACookbookAndCreatesOneFromTheLabels() {
        // The cookbook's tag "italian" and the recipe's cuisine label "Italian" are set up for the
        // sheet.
        openRecipe(Cookbook(id = "cb1", title = "Italian Nights", tagsJson = """["italian"]""", sortOrder = 0))
        rule.onNodeWithContentDescription("Add to Cookbook").performClick()
        waitForText("Italian Nights")
        rule.onNodeWithText("Add").performScrollTo().performClick()
        // Checks that the JSON text of the cookbook's recipe ids contains "r1" and that the
        // cookbook is marked for sync.
        waitForDb { db.cookbookDao().getById("cb1")?.let { it.needsSync && "r1" in it.recipeIdsJson.orEmpty() } == true }
        rule.onNodeWithText("Create New Cookbook").performScrollTo().performClick()
        rule.onNodeWithText("Create").performClick()
        // The new cookbook is expected to be named after the recipe's cuisine label, "Italian".
        waitForDb { db.cookbookDao().getAllList().any { it.title == "Italian" && "r1" in it.recipeIdsJson.orEmpty() } }
    }

    @Test
    fun recipeDeletedFromItsDetailIsGoneHereAndOnTheServer() {
        openRecipe()
        val auth = PullitApp.get().authManager
        // The first sign-in hands the recipe to the account and pushes it.
        runBlocking { auth.signIn("detail-deleter@example.com", "secret1") }
        val onServer = {
            SupabaseStub.rows("recipes").let { rows -> synchronized(rows) { rows.any { it["id"]?.jsonPrimitive?.content == "r1" } } }
        }
        assertTrue(onServer())
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Delete recipe?").assertExists()
        // The icon matches by content description, so this text match is the dialog's button.
        rule.onNodeWithText("Delete").performClick()
        waitForText("No saved recipes")
        // Both the local row and the server row must be gone.
        waitForDb { db.recipeDao().getById("r1") == null && !onServer() }
        // Signing out keeps this session from reaching later tests.
        runBlocking { auth.signOut() }
    }

    @Test
    @Config(qualifiers = TALL)
    fun editingAnAmountAndMovingAStepUpIsSavedWithNewNutrition() {
        openRecipe()
        rule.onNodeWithContentDescription("Edit Recipe").performClick()
        waitForText("Cook eggs")
        // Relies on the egg amount being the only editable field whose text is exactly "2".
        rule.onNode(hasSetTextAction() and hasText("2")).performTextReplacement("4")
        // Index 1 is the second step, "Cook eggs", which moves above "Boil water".
        rule.onAllNodesWithContentDescription("Move step up")[1].performClick()
        rule.onNodeWithText("Save").performClick()
        // 4 eggs are 288 kcal; with the rice, 520 kcal over 2 servings.
        waitForText("Start Cooking")
        waitForText("260 kcal")
        val saved = runBlocking { db.recipeDao().getById("r1")!! }
        assertTrue(saved.needsSync)
        assertEquals(listOf("Cook eggs", "Boil water", "Serve hot"), recipeSteps(saved).map { it.instruction })
        // After the move, the orders are renumbered 1 to 3.
        assertEquals(listOf(1, 2, 3), recipeSteps(saved).map { it.order })
        assertEquals("260", recipeNutrition(saved)!!.calories)
    }

    /** Android 14's default for a new install: exact alarms are refused with a SecurityException. */
    @Implements(AlarmManager::class)
    class RefusingExactAlarms : ShadowAlarmManager() {
        /**
         * Throws when the shadow's exact-alarm flag is off; otherwise it schedules the alarm the
         * normal way.
         */
        @Implementation
        override fun setExactAndAllowWhileIdle(type: Int, triggerAtTime: Long, operation: PendingIntent) {
            if (!canScheduleExactAlarms()) throw SecurityException("exact alarms not permitted")
            super.setExactAndAllowWhileIdle(type, triggerAtTime, operation)
        }
    }

    @Test
    @Config(qualifiers = TALL, shadows = [RefusingExactAlarms::class])
    fun cookingModeStepsThroughAndTheTimerAlarmPostsTheNotification() {
        // Exact alarms are allowed for the first half of the test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        openRecipe()
        rule.onNodeWithText("Start Cooking").performClick()
        waitForText("Step 1 / 3")
        rule.onNodeWithText("Next step").performClick()
        waitForText("Step 2 / 3")
        rule.onNodeWithText("Cook eggs").assertExists()
        rule.onNodeWithText("Previous step").performClick()
        waitForText("Step 1 / 3")

        // Starts the timer, which schedules the alarm read below.
        rule.onNodeWithText("Start").performClick()
        val alarms = shadowOf(rule.activity.getSystemService(AlarmManager::class.java))
        // The !! fails the test if the timer scheduled no alarm.
        val alarm = alarms.peekNextScheduledAlarm()!!
        alarms.fireAlarm(alarm)
        // Running the main looper lets the alarm's handling post the notification.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val posted = shadowOf(rule.activity.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        assertEquals("Timer done", shadowOf(posted.single()).contentText)

        // Without the exact-alarm permission the timer still gets an alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // Reset and start again, now with exact alarms refused.
        rule.onNodeWithText("Reset").performClick()
        rule.onNodeWithText("Start").performClick()
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    companion object {
        // Dialogs holding a text field never get idle under a size qualifier (robolectric #8460),
        // so only the tests without such dialogs use a tall screen.
        const val TALL = "w400dp-h1600dp"

        @JvmStatic
        @BeforeClass
        fun server() {
            // Runs once before any test in the class, so every test finds the server already up.
            TestEnv.ensureServer()
        }
    }
}
