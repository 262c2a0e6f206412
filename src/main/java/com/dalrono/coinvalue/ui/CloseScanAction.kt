/*
 * Wraps a close-scan callback and its date as a no-argument click handler.
 */
package com.dalrono.coinvalue.ui

import com.dalrono.coinvalue.data.GroupDate

internal class CloseScanAction(
    private val onCloseScan: (GroupDate) -> Unit,
    private val date: GroupDate
) : () -> Unit {
    override fun invoke() {
        onCloseScan(date)
    }
}
