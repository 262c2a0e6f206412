/*
 * Click handler that binds one date to the group state, hit list, coroutine scope and list state,
 * then passes them all to select when it is invoked.
 */
package com.dalrono.coinvalue.ui

import androidx.compose.foundation.lazy.LazyListState

import com.dalrono.coinvalue.GroupState
import com.dalrono.coinvalue.data.GroupDate

import kotlinx.coroutines.CoroutineScope

internal class ResultsPaneSelectAction(
    private val date: GroupDate,
    private val state: GroupState,
    private val hits: List<GroupDate>,
    private val scope: CoroutineScope,
    private val listState: LazyListState
) : () -> Unit {
    override fun invoke() {
        select(state, hits, scope, listState, date)
    }
}
