/*
 * Draws one editable ingredient entry inside a lazy list and writes every change back into the
 * shared ingredients state. Each edit copies the current list, replaces or removes the entry at
 * this row's index, and assigns the new list, so a fresh value reaches the state holder. A second
 * shared state holds the row indices whose section field was opened by hand. The section field
 * appears either for those indices or when the ingredient already has a non-blank section.
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.pullit.data.model.Ingredient
import com.example.pullit.ui.AppStrings

/**
 * One row of the ingredients editor list: name, amount and remove button,
 * then either an "add section" button or the section field, and a divider
 * before the next row.
 */
@Composable
fun LazyItemScope.RecipeEditItemContent(
    items: List<Ingredient>,
    index: Int,
    ingredientsState: MutableState<List<Ingredient>>,
    strings: AppStrings,
    expandedSectionsState: MutableState<Set<Int>>,
) {
    // The displayed values come from `items`, but edits write into `ingredientsState`; `index`
    // must be valid for `items` or this read throws.
    val ingredient: Ingredient = items[index]

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
    ) {
        // Ingredient row: Name + Amount + delete button
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = ingredient.name,
                onValueChange = { value ->
                    val list = ingredientsState.value.toMutableList()
                    if (index in list.indices) {
                        // The copy starts from `ingredient` as read from `items` at composition,
                        // so fields not being edited keep those values. Assigning a new list, not
                        // mutating the old one, is what changes the state value. The index check
                        // skips the write if the list has shrunk below this index by the time the
                        // callback runs.
                        list[index] = ingredient.copy(name = value)
                        ingredientsState.value = list
                    }
                },
                modifier = Modifier.weight(1f),
                label = { Text(strings.name) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = editFieldColors(),
            )

            OutlinedTextField(
                value = ingredient.amount,
                onValueChange = { value ->
                    val list = ingredientsState.value.toMutableList()
                    if (index in list.indices) {
                        // Same copy-and-replace path as the name field, changing only `amount`.
                        list[index] = ingredient.copy(amount = value)
                        ingredientsState.value = list
                    }
                },
                modifier = Modifier.weight(0.55f),
                label = { Text(strings.amount) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = editFieldColors(),
            )

            IconButton(
                onClick = {
                    val list = ingredientsState.value.toMutableList()
                    if (index in list.indices) {
                        // Removing shifts every later ingredient down one position, so the row
                        // that was at index 3 is at index 2 afterwards.
                        list.removeAt(index)
                        ingredientsState.value = list
                    }
                },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = strings.delete,
                )
            }
        }

        // Indices in this set are the rows where the section button was tapped.
        val expandedSections = expandedSectionsState.value
        // A section of "Sauce" shows the field without any tap; a null, empty or whitespace-only
        // section shows it only if the index is in the set.
        val showSectionField = index in expandedSections ||
            !ingredient.section.isNullOrBlank()

        // Add-section button OR section field
        if (!showSectionField) {
            // `+` builds a new set, so the state gets a new value; adding an index already present
            // leaves the contents unchanged.
            TextButton(
                onClick = {
                    expandedSectionsState.value = expandedSectionsState.value + index
                },
                modifier = Modifier.height(28.dp),
                contentPadding = PaddingValues(0.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                )
                Text(strings.section)
            }
        } else {
            // A null section is shown as an empty field, and any text typed is stored, so the
            // field stays visible after the first character.
            OutlinedTextField(
                value = ingredient.section.orEmpty(),
                onValueChange = { value ->
                    val list = ingredientsState.value.toMutableList()
                    if (index in list.indices) {
                        list[index] = ingredient.copy(section = value)
                        ingredientsState.value = list
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                label = { Text(strings.sectionOptional) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = editFieldColors(),
            )
        }

        // Divider between items (except after last)
        if (index < ingredientsState.value.size - 1) {
            // The bound uses the live list size: with 3 ingredients, rows 0 and 1 get a divider
            // and row 2 does not; with an empty list the bound is -1, so no divider is drawn.
            HorizontalDivider(
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
            )
        }
    }
}
