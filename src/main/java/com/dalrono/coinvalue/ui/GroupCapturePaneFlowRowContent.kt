/*
 * Lays out the capture pane's action buttons in a FlowRow scope, so they wrap onto a new line when
 * the row runs out of width; each button only forwards its click to the callback the caller passes
 * in.
 */
package com.dalrono.coinvalue.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Action buttons under the capture area; the results button only shows when a handler is given. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.GroupCapturePaneFlowRowContent(
    onGallery: () -> Unit,
    onSettings: () -> Unit,
    onResults: (() -> Unit)?
) {
    OutlinedButton(onClick = onGallery) {
        Text("Gallery")
    }
    OutlinedButton(onClick = onSettings) {
        Text("Settings")
    }
    // A null onResults removes the Results button entirely instead of showing it disabled.
    if (onResults != null) {
        TextButton(onClick = onResults) {
            Text("Results")
        }
    }
}
