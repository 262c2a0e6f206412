/*
 * Renders the photo item of the results pane, but only when the group state holds an image; with
 * no image the item draws nothing. PhotoOverlay receives the picture along with the hit and plain
 * dates, and a caption underneath explains the markings. Two handlers are built and remembered,
 * one for selecting a date and one for opening the date dialog. Both are given the same coroutine
 * scope and list state.
 */
package com.dalrono.coinvalue.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrono.coinvalue.AppViewModel
import com.dalrono.coinvalue.GroupState
import com.dalrono.coinvalue.data.GroupDate
import com.dalrono.coinvalue.data.GroupResult

import kotlinx.coroutines.CoroutineScope

internal class ResultsPaneImageItem(
    private val state: GroupState,
    private val model: AppViewModel,
    private val result: GroupResult,
    private val hits: List<GroupDate>,
    private val plain: List<GroupDate>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val dialogFor: MutableState<Int?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // Copied to a local so that the null check and the value later passed as image come from
        // the same read.
        val img = state.image
        if (img != null) {
            val onSelect = remember(state, hits, scope, listState) {
                ResultsPaneSelectHandler(
                    state,
                    hits,
                    scope,
                    listState
                )
            }
            // Unlike onSelect, this handler also depends on result, so it is rebuilt whenever the
            // scan result changes.
            val onDialog = remember(result, state, hits, scope, listState) {
                ResultsPaneOpenDialog(
                    result,
                    dialogFor,
                    state,
                    hits,
                    scope,
                    listState
                )
            }
            PhotoOverlay(
                model = model,
                state = state,
                result = result,
                image = img,
                hits = hits,
                plain = plain,
                onSelect = onSelect,
                onOpenDialog = onDialog
            )
            // When outlinesUsed is true, the caption adds the red X entry and its closing hint
            // says coin rather than box.
            val s = if (result.outlinesUsed) "Gold = hit (numbered) • grey = read, nothing notable • red X = no date read • tap a coin" else "Gold = hit (numbered) • grey = read, nothing notable • tap a box"
            Text(
                text = s,
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
