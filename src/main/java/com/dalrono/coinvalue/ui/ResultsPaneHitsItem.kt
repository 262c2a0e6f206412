/*
 * Renders one lazy-list item of the results pane by passing the three navigation callbacks through
 * to ResultsPaneRescanButtons, then choosing the title text from the hit list.
 */
package com.dalrono.coinvalue.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrono.coinvalue.data.GroupDate

/**
 * Rescan/gallery/settings buttons followed by the hits section title.
 */
internal class ResultsPaneHitsItem(
    private val hits: List<GroupDate>,
    private val onRescan: () -> Unit,
    private val onGallery: () -> Unit,
    private val onSettings: () -> Unit
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        FlowRow(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Inside FlowRow, this is the FlowRowScope, handed over explicitly because the button
            // group is a class that is invoked, not an extension function.
            ResultsPaneRescanButtons(onRescan, onGallery, onSettings).invoke(this)
        }
        // An empty hit list gives the no-hits text; one or more hits gives the prompt to pull
        // coins.
        val s = if (hits.isEmpty()) "No hits in the dates we read" else "Hits: pull these coins and check them"
        SectionTitle(s)
    }
}
