/*
 * Renders the buttons under one date in a FlowRow: always a close-up scan button, and an edit-date
 * text button only for a date that is manual and has a circle. Click handlers are small action
 * objects held in remember, so recomposition reuses them instead of rebuilding them each time.
 */
package com.dalrono.coinvalue.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrono.coinvalue.data.GroupDate

internal class DateButtons(
    private val onCloseScan: (GroupDate) -> Unit,
    private val date: GroupDate,
    private val dialogFor: MutableState<Int?>
) {
    @Composable
    operator fun invoke(
        flowRowScope: FlowRowScope
    ) {
        // Keyed on both callback and date, so if either changes the button gets a fresh handler
        // rather than a stale one.
        val onClose = remember(onCloseScan, date) {
            CloseScanAction(
                onCloseScan,
                date
            )
        }
        Button(
            onClick = onClose,
            modifier = Modifier.padding(top = 6.dp),
            content = { Text("Close-up scan") }
        )
        // Both checks must pass; a date with manual false or with circle null gets no edit button,
        // because the dialog is picked by circle.
        if (date.manual) {
            if (date.circle != null) {
                val onDialog = remember(date) {
                    ShowDialogAction(
                        date,
                        dialogFor
                    )
                }
                TextButton(
                    onClick = onDialog,
                    modifier = Modifier.padding(top = 6.dp),
                    content = { Text("Edit date") }
                )
            }
        }
    }
}
