/*
 * Runs the meal-plan screen inside MainActivity through createAndroidComposeRule, against the
 * server TestEnv starts. Each test seeds Room directly, clearing every table first, then opens the
 * Meal Plan tab and works through test tags such as cell_<day>_<meal>, add_recipe_…,
 * grocery_<name> and calendar_switch. Checks poll either the semantics tree or the database, and
 * waitForDb idles the main looper on each try. Calendar tests install CalendarProviderStub under
 * CalendarContract's authority and grant calendar permissions, so mirrored events land in the
 * stub's event map. Shared-space tests sign in and create a group through PullitApp's managers
 * before switching the grid's scope.
 */
package com.example.pullit.ui.mealplan

import android.Manifest
import android.provider.CalendarContract
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.pullit.MainActivity
import com.example.pullit.PullitApp
import com.example.pullit.TestEnv
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Ingredient
import com.example.pullit.data.model.MealPlanItem
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.sync.AppSyncScheduler
import com.example.pullit.viewmodel.WeeklyGridViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ApiStub
import stubs.CalendarProviderStub

/** The meal plan and the grocery list, run from MainActivity against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class MealPlanTest {
    /**
     * Starts the shared server once before any test in the class.
     */
    companion object {
        @JvmStatic @BeforeClass
        fun server() { TestEnv.ensureServer() }
    }

    /**
     * The rule launches MainActivity before each test body runs, so seed fills the tables while
     * the activity is already up.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val db get() = AppDatabase.getInstance(ApplicationProvider.getApplicationContext())
    /**
     * Fixed when the test instance is built. Items dated with it appear in day-0 cells of the week
     * that opens.
     */
    private val monday = WeeklyGridViewModel.mondayOfWeek(System.currentTimeMillis())

    /**
     * One serving per recipe, so planned servings equal the scaling factor.
     */
    private fun recipe(id: String, title: String, vararg ingredients: Pair<String, String>) = Recipe(
        id = id, title = title, servings = 1,
        ingredientsJson = Json.encodeToString(ingredients.map { Ingredient(it.first, it.second) })
    )

    /**
     * Runs on Dispatchers.IO because Room rejects queries on the main thread by default.
     * clearAllTables first leaves only this test's rows.
     */
    private fun seed(recipes: List<Recipe>, plan: List<MealPlanItem> = emptyList()) = runBlocking(Dispatchers.IO) {
        db.clearAllTables()
        db.recipeDao().upsertAll(recipes)
        db.mealPlanDao().upsertAll(plan)
    }

    private fun openMealPlan() = rule.onNodeWithText("Meal Plan").performClick()

    /**
     * A cell matches by its tag plus any descendant holding the text, so a cell showing other
     * items as well still matches.
     */
    private fun cell(day: Int, meal: String, text: String): SemanticsMatcher =
        hasTestTag("cell_${day}_$meal") and hasAnyDescendant(hasText(text, substring = true))

    /**
     * With present = false it waits until no node matches, which checks that something has gone.
     */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    // Idles the main looper on each try, so the view model's coroutines on Main get to run.
    private fun waitForDb(check: suspend () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); runBlocking { check() } }

    /**
     * Scrolls the add button into view, picks the recipe by title from the list it opens, then
     * waits until the target cell shows it.
     */
    private fun addRecipe(day: Int, meal: String, title: String) {
        rule.onNodeWithTag("add_recipe_${day}_$meal").performScrollTo().performClick()
        waitFor(hasText(title))
        rule.onNodeWithText(title).performClick()
        waitFor(cell(day, meal, title))
    }

    @Test
    fun plannedRecipesAndNoteShowOnTheirDaysAndWeeksSwitch() {
        seed(listOf(recipe("r1", "Tomato Soup"), recipe("r2", "Pasta")))
        openMealPlan()
        addRecipe(0, "dinner", "Tomato Soup")
        addRecipe(2, "lunch", "Pasta")
        rule.onNodeWithTag("add_note_4_breakfast").performScrollTo().performClick()
        rule.onNodeWithTag("note_text").performTextInput("Eat out")
        rule.onNodeWithText("Add").performClick()
        waitFor(cell(4, "breakfast", "Eat out"))
        // Each entry shows in exactly one cell, the day and meal it was added to.
        rule.onAllNodes(cell(0, "dinner", "Tomato Soup")).assertCountEquals(1)
        rule.onAllNodes(cell(2, "lunch", "Pasta")).assertCountEquals(1)

        rule.onNodeWithTag("next_week").performClick()
        // The following week shows none of the three entries, and going back restores them in
        // their cells.
        waitFor(hasText("Tomato Soup"), present = false)
        rule.onAllNodesWithText("Pasta").assertCountEquals(0)
        rule.onAllNodesWithText("Eat out", substring = true).assertCountEquals(0)

        rule.onNodeWithTag("previous_week").performClick()
        waitFor(cell(0, "dinner", "Tomato Soup"))
        rule.onAllNodes(cell(4, "breakfast", "Eat out")).assertCountEquals(1)
    }

    @Test
    fun servingsPlusDoublesTheMergedGroceryListWhichMarksMovesAndClears() {
        seed(
            listOf(recipe("r1", "Omelette", "Onion" to "1", "Eggs" to "3"), recipe("r2", "Stew", "onion " to "2")),
            listOf(
                MealPlanItem("m1", recipeId = "r1", date = monday, mealType = "breakfast"),
                MealPlanItem("m2", recipeId = "r2", date = monday, mealType = "dinner"),
            )
        )
        openMealPlan()
        waitFor(cell(0, "breakfast", "Omelette"))
        // Index 0 is the first control of its kind, here the breakfast Omelette's, which moves it
        // to 2 servings.
        rule.onAllNodesWithContentDescription("Increase servings")[0].performClick()
        waitFor(hasText("2 servings"))
        rule.onNodeWithText("Generate Grocery List").performScrollTo().performClick()

        // Eggs 3 x 2; onion 1 x 2 from the omelette plus 2 from the stew, on one row.
        waitFor(hasTestTag("grocery_Eggs") and hasAnyDescendant(hasText("6")))
        rule.onAllNodesWithText("Onion").assertCountEquals(1)
        // Eggs: 3 × 2 = 6. Onion: 1 × 2 + 2 = 4, merged with the stew's "onion " into one row
        // under the first spelling.
        rule.onAllNodes(hasTestTag("grocery_Onion") and hasAnyDescendant(hasText("4"))).assertCountEquals(1)

        // A long press opens the category menu, and the choice is checked against the stored row.
        rule.onNodeWithTag("grocery_Eggs").performTouchInput { longClick() }
        rule.onNodeWithText("Dairy & Eggs").performClick()
        waitForDb { db.groceryDao().getAllList().single { it.name == "Eggs" }.category == "Dairy & Eggs" }

        // Waits for the menu to close so the next tap reaches the list and not the menu.
        waitFor(hasText("Move to category"), present = false)
        rule.onNodeWithText("Onion").performClick()
        // Tapping a row marks it checked, which moves it under Bought.
        waitForDb { db.groceryDao().getAllList().single { it.name == "Onion" }.checked }
        waitFor(hasText("Bought"))
        rule.onNodeWithText("Clear Bought").performClick()
        rule.onNodeWithTag("confirm_clear").performClick()
        waitFor(hasText("Onion"), present = false)
        // Clearing deletes only checked rows, so Eggs is the only one left.
        assertEquals(listOf("Eggs"), runBlocking { db.groceryDao().getAllList().map { it.name } })
    }

    @Test
    fun calendarSwitchMirrorsEachItemAndRemovesThemWhenOff() {
        // Registers the stub under the real calendar authority, so the app's calendar calls reach
        // it.
        val calendar = Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        seed(
            listOf(recipe("r1", "Tomato Soup")),
            listOf(
                MealPlanItem("m1", recipeId = "r1", date = monday, mealType = "lunch"),
                MealPlanItem("m2", note = "Picnic", date = monday, mealType = "dinner"),
            )
        )
        openMealPlan()
        waitFor(cell(0, "dinner", "Picnic"))
        rule.onNodeWithTag("calendar_switch").performClick()
        // Two plan items give two events, one for the recipe and one for the note.
        waitForDb { calendar.events.size == 2 }
        val titles = calendar.events.values.map { it.getAsString(CalendarContract.Events.TITLE) }
        assertTrue(titles.toString(), titles.any { "Tomato Soup" in it } && titles.any { "Picnic" in it })
        // Each item keeps the id of its event. Switching off deletes the events and clears every
        // id.
        waitForDb { db.mealPlanDao().getAllList().all { it.calendarEventId != null } }

        rule.onNodeWithTag("calendar_switch").performClick()
        waitForDb { calendar.events.isEmpty() }
        waitForDb { db.mealPlanDao().getAllList().all { it.calendarEventId == null } }
    }

    @Test
    fun calendarEventsMirroredBeforeAPullAreRemovedWhenTheMirrorGoesOff() {
        val calendar = Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // needsSync is true, so the push after sign-in includes this item.
        seed(listOf(recipe("r1", "Tomato Soup")), listOf(MealPlanItem("m1", recipeId = "r1", date = monday, mealType = "lunch", needsSync = true)))
        val app = PullitApp.get()
        // The sign-in hands the plan to the account and pushes it.
        runBlocking { app.authManager.signIn("mirror-cook@example.com", "secret-pass") }
        openMealPlan()
        waitFor(cell(0, "lunch", "Tomato Soup"))
        rule.onNodeWithTag("calendar_switch").performClick()
        waitForDb { calendar.events.size == 1 && db.mealPlanDao().getAllList().single().calendarEventId != null }

        // The pull from the server runs between mirroring and switching off. The event must still
        // be deleted afterwards.
        runBlocking { AppSyncScheduler.pullNow() }
        rule.onNodeWithTag("calendar_switch").performClick()
        waitForDb { calendar.events.isEmpty() }
        runBlocking { app.authManager.signOut() }
    }

    @Test
    fun sharedScopeEntryShowsItsContributorsBadge() {
        seed(listOf(recipe("r1", "Tomato Soup")))
        val app = PullitApp.get()
        runBlocking {
            app.authManager.signIn("mia@example.com", "secret-pass")
            // The display name is registered for this user id, so the badge can show Mia.
            ApiStub.displayNames[app.authManager.currentUserId!!] = "Mia"
            app.groupManager.createGroup()
        }
        openMealPlan()
        rule.onNodeWithText("Shared").performClick()
        addRecipe(0, "dinner", "Tomato Soup")
        // The badge shows the contributor's name on the entry added in shared scope.
        waitFor(hasTestTag("contributor_badge") and hasAnyDescendant(hasText("Mia")))
        // The personal week does not show the shared entry.
        rule.onNodeWithText("Personal").performClick()
        waitFor(hasText("Tomato Soup"), present = false)
    }

    @Test
    fun dissolvingTheSharedSpaceTakesTheGridBackToThePersonalWeek() {
        seed(listOf(recipe("r1", "Tomato Soup"), recipe("r2", "Pasta")), listOf(MealPlanItem("m1", recipeId = "r1", date = monday, mealType = "lunch")))
        val app = PullitApp.get()
        runBlocking { app.authManager.signIn("ola@example.com", "secret-pass"); app.groupManager.createGroup() }
        openMealPlan()
        rule.onNodeWithText("Shared").performClick()
        // The personal item does not show in shared scope.
        waitFor(hasText("Tomato Soup"), present = false)

        rule.onNodeWithText("More").performClick()
        rule.onNodeWithText("Shared Space").performScrollTo().performClick()
        rule.onNodeWithText("Dissolve shared space").performScrollTo().performClick()
        // The first tap opens a confirmation, and onLast picks its matching button.
        rule.onAllNodesWithText("Dissolve shared space").onLast().performClick()
        // The group becomes null once dissolving is done.
        rule.waitUntil(10_000) { app.groupManager.group.value == null }
        rule.onNodeWithText("Cancel").performClick()
        openMealPlan()
        waitFor(cell(0, "lunch", "Tomato Soup"))
        addRecipe(1, "dinner", "Pasta")
        // After dissolving, the grid is back in personal scope: the personal item shows again and
        // a new entry gets no groupId.
        waitForDb { db.mealPlanDao().getAllList().single { it.recipeId == "r2" }.groupId == null }
        runBlocking { app.authManager.signOut() }
    }
}
