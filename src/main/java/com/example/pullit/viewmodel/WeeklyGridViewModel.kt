package com.example.pullit.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.pullit.PullitApp
import com.example.pullit.data.AppSettings
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.FamilyGroup
import com.example.pullit.data.model.GroceryItem
import com.example.pullit.data.model.MealPlanItem
import com.example.pullit.data.model.MealPlanNoteContent
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.sync.AppSyncScheduler
import com.example.pullit.data.sync.markDirty
import com.example.pullit.service.CalendarSyncService
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/** A contributor's colour (hex, may be null) and trimmed display name, shown on shared grid entries. */
data class MealPlanContributorBadge(val colorHex: String?, val displayName: String)

/**
 * Backs the 7×4 weekly grid — rows = days of the week, columns = meal types.
 * Each cell may carry zero, one, or multiple recipes. Follows the currently-selected
 * week (starts at the current week, can be moved via previousWeek/nextWeek/setWeekStart).
 */
class WeeklyGridViewModel(app: Application) : AndroidViewModel(app) {

    private val db             = AppDatabase.getInstance(app)
    private val mealPlanDao    = db.mealPlanDao()
    private val recipeDao      = db.recipeDao()   // also used by the shared-recipe resolve/unshare helpers
    private val appSettings    = AppSettings.getInstance(app)
    private val calendarService = CalendarSyncService(app)
    private val _scopeGroupId = MutableStateFlow<String?>(null)


    /**
     * Overridable for tests. By default reads the signed-in user from PullitApp's
     * auth manager, or null if that is unavailable.
     */
    internal var currentUserIdProvider: () -> String? = {
        runCatching { PullitApp.get().authManager.currentUserId }.getOrNull()
    }
    /**
     * WhileSubscribed(5_000) keeps the database query alive for five seconds after the last
     * collector leaves.
     */
    private val allItems: StateFlow<List<MealPlanItem>> = mealPlanDao.getAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * A null scope shows only personal items, never every item. allItems keeps rows from all
     * scopes, and the filter is applied here.
     */
    val items: StateFlow<List<MealPlanItem>> = combine(allItems, _scopeGroupId) { all, groupId ->
        if (groupId == null) all.filter { it.groupId == null }
        else all.filter { it.groupId == groupId }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val recipes: StateFlow<List<Recipe>> = recipeDao.getAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** The currently-selected week, as a Monday-midnight timestamp. */
    private val _weekStart = MutableStateFlow(mondayOfWeek(System.currentTimeMillis()))
    val weekStart = _weekStart.asStateFlow()

    /** 7 day-start timestamps for the currently-selected week, Monday through Sunday. */
    val weekDays: List<Long> get() = (0..6).map {
        // Adds calendar days rather than multiples of 86_400_000 ms, so every entry stays at local
        // midnight across daylight-saving changes.
        Calendar.getInstance().run { timeInMillis = _weekStart.value; add(Calendar.DAY_OF_MONTH, it); timeInMillis }
    }

    /** How many weeks ahead (+) or behind (-) today's week the user has navigated,
     *  anchored to today's actual calendar week. */
    fun weekDiffFromThisWeek(): Int {
        val thisWeekStart = mondayOfWeek(System.currentTimeMillis())
        // Rounded rather than truncated because a week spanning a daylight-saving change is 167 or
        // 169 hours long, so one week ahead can come out as 0.994 weeks. Rounding still gives 1.
        val diff = (_weekStart.value - thisWeekStart).toDouble() / (7L * 24 * 60 * 60 * 1000)
        return Math.round(diff).toInt()
    }

    /**
     * Moves by calendar weeks, so the value stays a Monday midnight, which is what mondayOfWeek
     * would produce.
     */
    fun previousWeek() { _weekStart.value = Calendar.getInstance().run { timeInMillis = _weekStart.value; add(Calendar.WEEK_OF_YEAR, -1); timeInMillis } }
    fun nextWeek() { _weekStart.value = Calendar.getInstance().run { timeInMillis = _weekStart.value; add(Calendar.WEEK_OF_YEAR, 1); timeInMillis } }
    fun currentWeek() { _weekStart.value = mondayOfWeek(System.currentTimeMillis()) }

    /** Accepts any timestamp, not necessarily a Monday — rounds it to its own week's
     *  Monday before storing, to match what every consumer assumes. */
    fun setWeekStart(millis: Long) { _weekStart.value = mondayOfWeek(millis) }

    /**
     * Sets the group scope for this grid. Pass null for personal week (items where
     * groupId==null). Pass a groupId string to scope to a specific group.
     */
    fun setScopeGroupId(groupId: String?) { _scopeGroupId.value = groupId }

    // ── Dates ─────────────────────────────────────────────────────────────

    companion object {
        /** Breakfast, Lunch, Dinner, Snack columns in display order. */
        val mealTypes = listOf(
            "breakfast" to "mealBreakfast",
            "lunch"     to "mealLunch",
            "dinner"    to "mealDinner",
            "snack"     to "mealSnack"
        )

        fun startOfDay(millis: Long): Long = Calendar.getInstance().apply {
            timeInMillis = millis
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0);      set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        fun mondayOfWeek(millis: Long): Long = Calendar.getInstance().apply {
            firstDayOfWeek = Calendar.MONDAY
            timeInMillis   = millis
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0);      set(Calendar.MILLISECOND, 0)
            // Time is already midnight here, so stepping back whole days lands on Monday midnight.
            // This takes at most six steps; a Sunday moves back six days. The loop reads only
            // DAY_OF_WEEK, so the locale's first day of the week does not change the result.
            while (get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) add(Calendar.DAY_OF_MONTH, -1)
        }.timeInMillis
    }

    // ── Filters ───────────────────────────────────────────────────────────

    /** Items assigned to the given day and meal slot, oldest first. */
    fun itemsFor(dayMillis: Long, mealType: String, all: List<MealPlanItem>): List<MealPlanItem> {
        val dayStart   = startOfDay(dayMillis)
        // The range is half-open: an item stamped exactly at the next midnight belongs to the next
        // day. The next midnight is a calendar day on, as a day can be 23 or 25 hours long.
        val dayEnd     = Calendar.getInstance().run { timeInMillis = dayStart; add(Calendar.DAY_OF_MONTH, 1); timeInMillis }
        return all
            .filter { it.date in dayStart until dayEnd && it.mealType == mealType }
            .sortedBy { it.addedAt }
    }

    /**
     * Note items have no recipeId and always yield null.
     */
    fun recipeFor(item: MealPlanItem, all: List<Recipe>): Recipe? =
        item.recipeId?.let { id -> all.firstOrNull { it.id == id } }

    /** Best display title for a grid cell — the item's note if it has one,
     *  otherwise the recipe's title. */
    fun displayTitleFor(item: MealPlanItem, all: List<Recipe>): String? =
        item.normalizedNote ?: recipeFor(item, all)?.title

    /** Recipe-linked and pure-note items are valid grid entries; orphaned recipe rows are not. */
    fun displayItemsFor(
        dayMillis: Long,
        mealType: String,
        allItems: List<MealPlanItem>,
        allRecipes: List<Recipe>
    ): List<MealPlanItem> = itemsFor(dayMillis, mealType, allItems)
        .filter { it.isNote || recipeFor(it, allRecipes) != null }

    /** The contributor colour to stripe behind a grid entry — only ever non-null when
     *  this grid is scoped to the given group. Falls back to the default accent when the
     *  author is unknown or has no colour. */
    fun contributorColorHexFor(item: MealPlanItem, scopeGroupId: String?, group: FamilyGroup?): String? {
        // The grid must be scoped to exactly this group, otherwise there is no stripe.
        if (scopeGroupId == null || group == null || group.id != scopeGroupId) return null
        // Authorless items get the default accent.
        val uid = item.createdByUserId ?: return "#E8A87C"
        return group.members.firstOrNull { it.userId == uid }?.color ?: "#E8A87C"
    }

    /** Composed contributor identity, or null when there is no real family-group author.
     *  Personal grids, items without an author, unknown authors, and blank display names
     *  stay deliberately silent rather than falling back to a generic/local identity. */
    fun contributorBadgeFor(
        item: MealPlanItem,
        scopeGroupId: String?,
        group: FamilyGroup?
    ): MealPlanContributorBadge? {
        if (scopeGroupId == null || group == null || group.id != scopeGroupId) return null
        val uid = item.createdByUserId ?: return null
        val member = group.members.firstOrNull { it.userId == uid } ?: return null
        // Whitespace-only names are trimmed to empty and yield no badge.
        val name = member.displayName?.trim().orEmpty()
        if (name.isEmpty()) return null
        return MealPlanContributorBadge(member.color, name)
    }

    // ── Mutations ─────────────────────────────────────────────────────────

    fun addItem(recipeId: String, dayMillis: Long, mealType: String, servings: Int = 1) =
        viewModelScope.launch {
            // The author is only looked up for group-scoped adds, so PullitApp is never
            // touched on a personal-week add.
            val currentGroupId  = _scopeGroupId.value
            val authorUserId    = if (currentGroupId != null) currentUserIdProvider() else null
            // The stored recipe id may differ from the clicked one. Both the item and the calendar
            // title lookup below use the resolved id.
            val resolvedRecipeId = resolveSharedMealPlanRecipeId(
                recipeDao = recipeDao, recipeId = recipeId,
                groupId = currentGroupId, currentUserId = authorUserId
            )
            val item = MealPlanItem(
                id      = "mp_${System.currentTimeMillis()}_${(1000..9999).random()}",
                recipeId = resolvedRecipeId,
                servings = servings,
                date     = startOfDay(dayMillis),
                mealType = mealType,
                groupId  = currentGroupId,
                createdByUserId = authorUserId,
            ).markDirty()
            // The row is saved and queued for push before any calendar call, so a calendar failure
            // never loses the entry.
            mealPlanDao.upsert(item)
            AppSyncScheduler.enqueuePush()
            if (appSettings.calendarSyncEnabled.value && calendarService.isAuthorized()) {
                val recipe = recipes.value.firstOrNull { it.id == resolvedRecipeId }
                // Falls back to the raw recipe id when the resolved recipe is not yet present in
                // recipes.value.
                val title  = recipe?.title ?: resolvedRecipeId
                val eventId = calendarService.upsertEvent(item, title)
                // A second local write records the event id; no further push is enqueued for it.
                if (eventId != null) mealPlanDao.upsert(item.copy(calendarEventId = eventId))
            }
        }

    // Creates a plain-text-note meal plan entry (no recipe) in the given cell.
    fun addNote(text: String, dayMillis: Long, mealType: String, emoji: String? = null) =
        viewModelScope.launch {
            // When storageValue yields null, nothing is stored or pushed.
            val storedNote = MealPlanNoteContent.storageValue(emoji, text) ?: return@launch
            val groupId = _scopeGroupId.value
            val authorUserId = if (groupId != null) currentUserIdProvider() else null
            val item = MealPlanItem(
                id       = "mp_${System.currentTimeMillis()}_${(1000..9999).random()}",
                recipeId = null,
                note     = storedNote,
                servings = 1,
                date     = startOfDay(dayMillis),
                mealType = mealType,
                groupId  = groupId,
                createdByUserId = authorUserId,
                updatedAt = System.currentTimeMillis(),
            ).markDirty()
            mealPlanDao.upsert(item)
            AppSyncScheduler.enqueuePush()
            // Notes reach the calendar only on the personal grid. Group-scoped notes never get an
            // event id.
            if (groupId == null && appSettings.calendarSyncEnabled.value && calendarService.isAuthorized()) {
                val eventId = calendarService.upsertEvent(item, storedNote)
                if (eventId != null) mealPlanDao.upsert(item.copy(calendarEventId = eventId))
            }
        }

    fun removeItem(item: MealPlanItem) = viewModelScope.launch {
        // The event id comes from the passed item, not from a fresh database read.
        item.calendarEventId?.let { calendarService.deleteEvent(it) }
        mealPlanDao.delete(item)
        // If this was a shared recipe and no other meal plan entry references it, unshare it.
        item.recipeId?.let { rid -> unshareMealPlanRecipeIfOrphaned(recipeDao, mealPlanDao, rid, currentUserIdProvider()) }
        // Records the deletion for sync before the push is enqueued.
        AppSyncScheduler.deleteMealPlanItem(item.id)
        AppSyncScheduler.enqueuePush()
    }

    /** Updates the serving count on one existing planned meal (min 1). */
    fun updateServings(item: MealPlanItem, newServings: Int) = viewModelScope.launch {
        // Counts below 1 are ignored without any feedback.
        if (newServings < 1) return@launch
        mealPlanDao.upsert(item.copy(servings = newServings).markDirty())
        AppSyncScheduler.enqueuePush()
    }

    // ── Calendar sync ─────────────────────────────────────────────────────

    /** Syncs all currently-loaded week items to the calendar in one pass and turns sync on.
     *  Does nothing when the calendar is not authorized. */
    fun syncAllToCalendar() {
        viewModelScope.launch {
            if (!calendarService.isAuthorized()) return@launch
            // Covers only the current scope and the selected week, and only items already loaded
            // into items.value.
            val all = items.value
            weekDays.forEach { day ->
                mealTypes.forEach { (mealType, _) ->
                    itemsFor(day, mealType, all).forEach { item ->
                        val title = displayTitleFor(item, recipes.value) ?: return@forEach
                        val eventId = calendarService.upsertEvent(item, title)
                        // Writes only when the event id changed, which avoids needless upserts.
                        if (eventId != null && eventId != item.calendarEventId)
                            mealPlanDao.upsert(item.copy(calendarEventId = eventId))
                    }
                }
            }
            // Sync is switched on even if some upserts returned no event id.
            appSettings.setCalendarSyncEnabled(true)
        }
    }

    /** Deletes every calendar event for all stored items and turns sync off.
     *  The cleared event ids are stored locally only and are not pushed. */
    fun disconnectCalendar() {
        viewModelScope.launch {
            // Reads every stored item across all scopes and weeks, not just the visible grid.
            mealPlanDao.getAllList().forEach { item ->
                item.calendarEventId?.let { eventId ->
                    calendarService.deleteEvent(eventId)
                    mealPlanDao.upsert(item.copy(calendarEventId = null))
                }
            }
            appSettings.setCalendarSyncEnabled(false)
        }
    }

    // ── Grocery list ──────────────────────────────────────────────────────

    /**
     * Merges the ingredients of the selected week's recipes (current scope) into grocery rows.
     * A row's id follows its scope and name, so building again updates the amount of the same
     * row and keeps whether it was bought and its category.
     */
    fun generateGroceryList() = viewModelScope.launch {
        val groceryDao = db.groceryDao()
        val groupId = _scopeGroupId.value
        val weekItems = weekDays.flatMap { day -> mealTypes.flatMap { (mealType, _) -> itemsFor(day, mealType, items.value) } }
        val built = GroceryListBuilder.buildMergedIngredients(weekItems, recipes.value, groceryJson)
        if (built.isEmpty()) return@launch
        val existing = groceryDao.getAllList().associateBy { it.id }
        val now = System.currentTimeMillis()
        val rows = built.map { ingredient ->
            val id = "gro_" + UUID.nameUUIDFromBytes("${groupId.orEmpty()}|${ingredient.name.lowercase()}".toByteArray())
            GroceryItem(
                id = id,
                name = ingredient.name,
                amount = ingredient.amount,
                checked = existing[id]?.checked ?: false,
                category = existing[id]?.category,
                fromRecipesJson = groceryJson.encodeToString(ingredient.fromRecipes),
                groupId = groupId,
                createdByUserId = if (groupId != null) currentUserIdProvider() else null,
                needsSync = true,
                updatedAt = now,
            )
        }
        groceryDao.upsertAll(rows)
        AppSyncScheduler.enqueuePush()
    }

    private val groceryJson = Json { ignoreUnknownKeys = true }
}
