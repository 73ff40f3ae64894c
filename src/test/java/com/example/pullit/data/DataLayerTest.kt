/*
 * Exercises the app's real Room database under Robolectric. It checks a full round trip through
 * close and reopen, that markClean touches only the ids it is given, and how the delete calls
 * treat empty lists. It also checks that a list flow emits again after writes and that pending
 * imports persist across separate PendingImportStore instances. The stub server is started once
 * before the class, and each test reaches the database through AppDatabase.getInstance.
 */
package com.example.pullit.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.pullit.TestEnv
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Cookbook
import com.example.pullit.data.model.CookingLog
import com.example.pullit.data.model.CookingLogRating
import com.example.pullit.data.model.GroceryItem
import com.example.pullit.data.model.MealPlanItem
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.share.PendingImport
import com.example.pullit.data.share.PendingImportStore
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/** The storage rules the app rests on: columns survive a reopen, dirty/clean, deletes, change flows. */
@RunWith(AndroidJUnit4::class)
class DataLayerTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestEnv.ensureServer()
        }
    }

    /**
     * A getter, so every use asks ApplicationProvider again; nothing is cached per test.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Also a getter: each use calls getInstance, which is what lets the round-trip test close one
     * instance and read through the next.
     */
    private val db: AppDatabase get() = AppDatabase.getInstance(context)

    /**
     * Timestamps are fixed at 1, so two calls with the same id and flag build equal objects; the
     * markClean test compares a stored row against a freshly built one this way.
     */
    private fun recipe(id: String, dirty: Boolean = false) = Recipe(id = id, title = "T$id", createdAt = 1, addedAt = 1, needsSync = dirty)

    @Test
    fun everyColumnComesBackFromAFreshInstanceOnTheSameFile() = runBlocking {
        // Every nullable column set, every flag the non-default way.
        val r = Recipe("r1", "Soup", "img", "vid", "desc", "20 min", "300", 3, "{}", "[]", "[]", "src", "tr", "{}",
            11L, 12L, true, "[\"c1\"]", "cover", "[\"g\"]", "orig", "oimg", "[\"o\"]", "grp", "u1", "r0", true, 13L)
        // Positional constructors with every field given, so a column that is dropped or
        // mis-mapped shows up as an unequal object after the reopen.
        val c = Cookbook("c1", "Fav", "[\"r1\"]", "[\"t\"]", "u1", 4, true, 14L)
        val m = MealPlanItem("m1", "r1", "note", 2, 15L, 16L, "lunch", "ev", "grp", "u1", true, 17L)
        val g = GroceryItem("g1", "Salt", "1 tsp", true, "Spices", "[\"Soup\"]", "grp", "u1", true, 18L)
        val l = CookingLog("l1", "u1", "r1", "good", "next", "SUCCESS", 25, 2, 19L, "[\"p\"]", "[\"lp\"]", true, 20L)
        // first and fresh are two separate reads of the db getter, one before close and one after.
        val first = db
        first.recipeDao().upsert(r)
        first.cookbookDao().upsert(c)
        first.mealPlanDao().upsert(m)
        first.groceryDao().upsert(g)
        first.cookingLogDao().upsert(l)
        // Closing here makes the reads below go through a new instance on the same file, not
        // through anything the old instance held in memory.
        first.close()

        val fresh = db
        assertNotSame(first, fresh)
        assertEquals(r, fresh.recipeDao().getById("r1"))
        assertEquals(c, fresh.cookbookDao().getById("c1"))
        assertEquals(listOf(m), fresh.mealPlanDao().getAllList())
        assertEquals(listOf(g), fresh.groceryDao().getAllList())
        assertEquals(listOf(l), fresh.cookingLogDao().getForRecipeList("r1"))
        // The log was built with the string "SUCCESS" and is read back here through rating as the
        // enum value.
        assertEquals(CookingLogRating.SUCCESS, fresh.cookingLogDao().getAllList().single().rating)
    }

    @Test
    fun markCleanClearsOnlyTheNamedDirtyRows() = runBlocking {
        val dao = db.recipeDao()
        dao.upsertAll(listOf(recipe("a", dirty = true), recipe("b", dirty = true), recipe("c")))
        assertEquals(setOf("a", "b"), dao.getDirty().map { it.id }.toSet())
        // An empty list must clear nothing: if it cleared every dirty row, b would be gone from
        // the result below.
        dao.markClean(emptyList())
        dao.markClean(listOf("a"))
        assertEquals(listOf("b"), dao.getDirty().map { it.id })
        // Clean rows stay, unchanged apart from the flag.
        assertEquals(recipe("a"), dao.getById("a"))
    }

    @Test
    fun deleteCallsActOnTheRowsTheyName() = runBlocking {
        val grocery = db.groceryDao()
        grocery.upsertAll(listOf(GroceryItem("g1", "Salt", checked = true), GroceryItem("g2", "Eggs")))
        // With an empty id list nothing is deleted, so both rows are still counted.
        grocery.deleteByIds(emptyList())
        assertEquals(2, grocery.getAllList().size)
        // Only g1 was created with checked = true, so only g2 should be left.
        grocery.deleteChecked()
        assertEquals(listOf("g2"), grocery.getAllList().map { it.id })

        val logs = db.cookingLogDao()
        logs.upsertAll(listOf("l1", "l2", "l3").map { CookingLog(it, recipeId = "r") })
        // Keeps l1 and l2 and deletes l3, the one id not in the list.
        logs.deleteNotIn(listOf("l1", "l2"))
        assertEquals(setOf("l1", "l2"), logs.getAllList().map { it.id }.toSet())
        // An empty keep-list keeps nothing.
        logs.deleteNotIn(emptyList())
        assertEquals(emptyList<CookingLog>(), logs.getAllList())
    }

    @Test
    fun listFlowEmitsAgainOnChange() = runBlocking {
        val dao = db.mealPlanDao()
        // With an unlimited buffer, send never suspends the collector, and every emission is
        // queued in order for receive.
        val emissions = Channel<List<MealPlanItem>>(Channel.UNLIMITED)
        // Collects in runBlocking's own scope, so the job must be cancelled below or runBlocking
        // would wait on an endless collect.
        val job = launch { dao.getAll().collect { emissions.send(it) } }
        // Fails the test after 10 s if an expected emission never arrives, instead of hanging.
        withTimeout(10_000) {
            // The first emission is the current empty table, before any write.
            assertEquals(emptyList<MealPlanItem>(), emissions.receive())
            dao.upsert(MealPlanItem("m1", note = "pasta"))
            assertEquals(listOf("m1"), emissions.receive().map { it.id })
            dao.deleteAll()
            assertTrue(emissions.receive().isEmpty())
        }
        job.cancel()
    }

    @Test
    fun pendingImportsOutliveTheStoreThatSavedThem() = runBlocking {
        val a = PendingImport(kind = PendingImport.Kind.URL, payload = "https://example.com/r", receivedAt = 1)
        val b = PendingImport(kind = PendingImport.Kind.TEXT, payload = "2 eggs", receivedAt = 2)
        // a and b are enqueued through one instance and read through a second one; all() must
        // return them in the order they were enqueued.
        PendingImportStore(context).run { enqueue(a); enqueue(b) }
        val reopened = PendingImportStore(context)
        assertEquals(listOf(a, b), reopened.all())
        // The removal is checked through a third instance, so it has to reach storage and not just
        // this object.
        reopened.remove(a.id)
        assertEquals(listOf(b), PendingImportStore(context).all())
    }
}
