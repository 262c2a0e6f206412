/*
 * Lays out three buttons in a FlowRow, each passing its click straight to a callback supplied by
 * the caller. Rescan is a filled Button, while Gallery and Settings are outlined.
 */
package com.dalrono.coinvalue.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ResultsPaneRescanButtons(
    private val onRescan: () -> Unit,
    private val onGallery: () -> Unit,
    private val onSettings: () -> Unit
) {
    @Composable
    operator fun invoke(
        flowRowScope: FlowRowScope
    ) {
        // The order of calls here sets the order of the buttons in the wrapping row.
        Button(
            onClick = onRescan,
            content = { Text("Rescan") }
        )
        OutlinedButton(
            onClick = onGallery,
            content = { Text("Gallery") }
        )
        OutlinedButton(
            onClick = onSettings,
            content = { Text("Settings") }
        )
    }
}
