/*
 * Click handler that stores the date's circle number into the shared dialogFor state when it is
 * invoked.
 */
package com.dalrono.coinvalue.ui

import androidx.compose.runtime.MutableState

import com.dalrono.coinvalue.data.GroupDate

internal class ShowDialogAction(
    private val date: GroupDate,
    private val dialogFor: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        dialogFor.value = date.circle
    }
}
