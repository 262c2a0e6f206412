package com.dalrono.coinvalue.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.ImageBitmap
import com.dalrono.coinvalue.AppViewModel
import com.dalrono.coinvalue.GroupState
import com.dalrono.coinvalue.data.GroupResult

class GroupScanScreenLambda12(
    val `$model`: AppViewModel,
    val `$state`: GroupState,
    val `$result`: GroupResult,
    val `$bitmap`: ImageBitmap,
    val `$catalogue`: List<CoinReading>,
    val `$books`: List<BookOption>,
    val `$onAccept`: (String) -> Unit,
    val `$onReject`: (String) -> Unit,
    val `$$changed`: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Forwards both the captured $$changed and the incoming $changed to groupScanResults,
     * alongside the Composer it receives.
     */
    override operator fun invoke(`$composer`: Composer?, `$changed`: Int) {
        groupScanResults(`$model`, `$state`, `$result`, `$bitmap`, `$catalogue`, `$books`, `$onAccept`, `$onReject`, `$$changed`, `$composer`, `$changed`)
    }
}
