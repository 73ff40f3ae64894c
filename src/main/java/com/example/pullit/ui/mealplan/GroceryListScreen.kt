/*
 * Shows the grocery list stored in the local database and edits it in place. GroceryListScreen
 * collects every row from the DAO as state, splits the rows into bought and to-buy, and hands each
 * one to GroceryRow, which writes changes back through the same DAO and then queues a sync push.
 * The two clear buttons only set confirmClearAll. The deletions run once the dialog is confirmed,
 * each going to AppSyncScheduler first and then to the DAO. Because the screen and its rows share
 * one DAO instance, a write from a row comes back through the collected Flow and redraws the list.
 */
package com.example.pullit.ui.mealplan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.local.GroceryDao
import com.example.pullit.data.model.GroceryItem
import com.example.pullit.data.sync.AppSyncScheduler
import com.example.pullit.ui.AppStrings
import com.example.pullit.ui.LocalStrings
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * The grocery list: rows still to buy, grouped by category, then the bought rows. Tap toggles
 * bought; a long press on a row to buy opens the move-to-category menu.
 */
@Composable
fun GroceryListScreen(navController: NavHostController) {
    // All visible and spoken text on this screen comes from this strings object.
    val strings = LocalStrings.current
    val context = LocalContext.current
    // Remembered so the DAO is looked up once for this composition, not on every recomposition.
    val dao = remember { AppDatabase.getInstance(context).groceryDao() }
    // The Flow is remembered too, because a new Flow on each recomposition would restart
    // collection. Until the first emission arrives, items is empty, so the empty-state texts show
    // briefly.
    val items by remember { dao.getAll() }.collectAsState(initial = emptyList())
    // Coroutines started from this scope are cancelled when the screen leaves composition, and
    // that includes a clear that is still running.
    val scope = rememberCoroutineScope()
    // true asks to clear the whole list, false only the bought rows.
    var confirmClearAll by remember { mutableStateOf<Boolean?>(null) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, strings.back, tint = primary)
            }
            Text(strings.groceryList, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Clear bought is enabled only while at least one row is checked, and Clear all only
            // while any row exists. Each button just opens the dialog.
            TextButton(onClick = { confirmClearAll = false }, enabled = items.any { it.checked }) { Text(strings.clearBought) }
            TextButton(onClick = { confirmClearAll = true }, enabled = items.isNotEmpty()) { Text(strings.clearAll) }
        }
        // The empty-state texts sit above the scroll column, which is still laid out but has no
        // rows.
        if (items.isEmpty()) {
            Text(strings.noItemsYet, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 16.dp))
            Text(strings.noItemsHint, color = textSecondary, modifier = Modifier.padding(horizontal = 16.dp))
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // partition puts the matching rows first. With A checked and B not, bought is [A] and
            // toBuy is [B], and each list keeps the order the DAO emitted.
            val (bought, toBuy) = items.partition { it.checked }
            if (toBuy.isNotEmpty()) SectionTitle(strings.toBuy)
            // groupBy keeps categories in first-seen order and rows in list order, and a row with
            // a null category goes under the Other label. For rows Dairy, null, Dairy this gives
            // Dairy with two rows, then Other with one.
            toBuy.groupBy { it.category ?: strings.groceryOtherCategory }.forEach { (category, rows) ->
                Text(category, color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                rows.forEach { GroceryRow(it, dao, strings) }
            }
            if (bought.isNotEmpty()) SectionTitle(strings.bought)
            // Bought rows are listed flat, not grouped by category.
            bought.forEach { GroceryRow(it, dao, strings) }
        }
    }

    // The dialog exists only while confirmClearAll is non-null, and the value of all picks both
    // the message and which delete runs.
    confirmClearAll?.let { all ->
        AlertDialog(
            onDismissRequest = { confirmClearAll = null },
            text = { Text(if (all) strings.groceryConfirmClearAll else strings.groceryConfirmClearBought) },
            confirmButton = {
                TextButton(onClick = {
                    confirmClearAll = null
                    scope.launch {
                        // For a full clear, the remote delete is requested first and then every
                        // local row is removed.
                        if (all) {
                            AppSyncScheduler.deleteAllGroceryItems()
                            dao.deleteAll()
                        } else {
                            // The ids are read before the local delete, so the remote delete
                            // removes exactly the rows cleared here.
                            val ids = dao.getAllList().filter { it.checked }.map { it.id }
                            // The ids come from a fresh database read rather than the collected
                            // items, so they reflect the rows as stored when Delete is tapped.
                            AppSyncScheduler.deleteGroceryItems(ids)
                            dao.deleteByIds(ids)
                        }
                    }
                }, modifier = Modifier.testTag("confirm_clear")) { Text(strings.delete) }
            },
            dismissButton = { TextButton(onClick = { confirmClearAll = null }) { Text(strings.cancel) } }
        )
    }
}

/**
 * A bold primary-coloured heading with 16dp above it, used for the To buy and Bought sections.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, fontWeight = FontWeight.Bold, color = primary, modifier = Modifier.padding(top = 16.dp))
}

/** One row: tap toggles bought, long press (rows to buy only) opens the category menu. */
@Composable
private fun GroceryRow(item: GroceryItem, dao: GroceryDao, strings: AppStrings) {
    // Each row has its own scope, so its writes are tied to that row staying composed.
    val scope = rememberCoroutineScope()
    // This is kept as a MutableState object rather than a plain Boolean, so the gesture handler
    // can open the menu and the DropdownMenu below reads the same state.
    val menuOpen = remember { mutableStateOf(false) }
    // Every change is marked for sync and pushed.
    fun save(changed: GroceryItem) = scope.launch {
        // The copy sets needsSync and a fresh updatedAt before the upsert. Because both calls run
        // in the same coroutine, the push is enqueued only after the upsert returns.
        dao.upsert(changed.copy(needsSync = true, updatedAt = System.currentTimeMillis()))
        AppSyncScheduler.enqueuePush()
    }
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("grocery_${item.name}")
            .pointerInput(item) {
                // canMove is false for bought rows, so only rows still to buy offer the category
                // menu. A tap saves an unchecked row as checked, and the reverse.
                detectGroceryRowTaps(canMove = !item.checked, menuOpen = menuOpen) { save(item.copy(checked = !item.checked)) }
            }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description follows the row's state, so a screen reader announces Bought or
        // To buy.
        Icon(
            if (item.checked) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
            if (item.checked) strings.bought else strings.toBuy,
            tint = if (item.checked) primary else textSecondary
        )
        Spacer(Modifier.width(10.dp))
        // Bought rows are struck through and greyed, while other rows keep the default text colour
        // through Color.Unspecified.
        Text(
            item.name,
            modifier = Modifier.weight(1f),
            textDecoration = if (item.checked) TextDecoration.LineThrough else null,
            color = if (item.checked) textSecondary else androidx.compose.ui.graphics.Color.Unspecified
        )
        Text(item.amount, color = textSecondary)
        // The menu is declared inside the Row, so it opens anchored to this row when the gesture
        // handler sets menuOpen.
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            Text(strings.groceryMoveToCategory, fontSize = 12.sp, color = textSecondary, modifier = Modifier.padding(horizontal = 12.dp))
            (strings.groceryCategories + strings.groceryOtherCategory).forEach { category ->
                DropdownMenuItem(
                    text = { Text(category) },
                    onClick = {
                        menuOpen.value = false
                        // "Other" is stored as no category, which is how uncategorised rows show.
                        save(item.copy(category = category.takeIf { it != strings.groceryOtherCategory }))
                    }
                )
            }
        }
    }
}
