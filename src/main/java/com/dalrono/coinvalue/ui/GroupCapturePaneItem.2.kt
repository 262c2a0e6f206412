package com.dalrono.coinvalue.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrono.coinvalue.GroupState

// Lazy list item of the capture pane: optional error text, then the action row.
@Suppress("unused")
@Composable
internal fun LazyItemScope.GroupCapturePaneItem(
    g: GroupState,
    onGallery: () -> Unit,
    onSettings: () -> Unit,
    onResults: () -> Unit,
) {
    // Shown only while g.error is non-null; the top padding separates it from the item above.
    g.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
    FlowRow(
        modifier = Modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // FlowRow wraps the actions onto extra lines when the pane is too narrow, keeping 8dp
        // between them.
        GroupCapturePaneActions(onGallery, onSettings, onResults)
    }
}
