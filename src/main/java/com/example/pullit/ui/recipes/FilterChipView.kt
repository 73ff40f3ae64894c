/*
 * Two stateless, pill-shaped composables for recipe filters. The first is a choice chip whose fill
 * and text colour follow its selected flag. The second is a tag for a filter in force, whose close
 * icon calls back to clear it. The caller owns both the selection and the list of active filters.
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.pullit.ui.LocalStrings
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.primaryLight
import com.example.pullit.ui.theme.textSecondary

/** One choice of the filter panel; filled with the accent colour while selected. */
@Composable
fun FilterChipView(label: String, selected: Boolean, onClick: () -> Unit) {
    // The padding comes first so the 8dp gap lies outside the click area, and clipping before
    // clickable keeps the touch ripple inside the rounded shape.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = if (selected) primary else MaterialTheme.colorScheme.surface,
        modifier = Modifier.padding(end = 8.dp).clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick),
    ) {
        Text(
            label,
            color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}

/** A filter in force, shown above the grid; its close mark clears that filter. */
@Composable
fun ActiveFilterTag(icon: ImageVector, label: String, onClear: () -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = primaryLight, modifier = Modifier.padding(end = 8.dp)) {
        Row(Modifier.padding(start = 10.dp, end = 4.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The leading icon is decorative, so it has no content description.
            Icon(icon, null, Modifier.size(14.dp), tint = primary)
            Text(label, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 4.dp))
            // The label goes into the description so a screen reader names the filter being
            // removed. The touch area is a 20dp circle (radius 10 on a 20dp box); the padding
            // after clickable only shrinks the drawn icon to 14dp.
            Icon(
                Icons.Outlined.Close,
                contentDescription = LocalStrings.current.remove + " " + label,
                tint = textSecondary,
                modifier = Modifier.size(20.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onClear).padding(3.dp),
            )
        }
    }
}
