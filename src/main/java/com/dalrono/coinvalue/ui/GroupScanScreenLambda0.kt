package com.dalrono.coinvalue.ui

import androidx.compose.runtime.Composer
import com.dalrono.coinvalue.AppViewModel
import com.dalrono.coinvalue.GroupState

/**
 * Holds the arguments of one groupScanScreen call so that call can be run again; every captured
 * value is passed through unchanged.
 */
class GroupScanScreenLambda0(
    val `$model`: AppViewModel,
    val `$state`: GroupState,
    val `$onBack`: () -> Unit,
    val `$onCaptureUse`: () -> Unit,
    val `$onGalleryPick`: () -> Unit,
    val `$onRemove`: (Int) -> Unit,
    val `$onRead`: () -> Unit,
    val `$$changed`: Int,
) : Function2<Composer?, Int, Unit> {
    override operator fun invoke(`$composer`: Composer?, `$changed`: Int) {
        groupScanScreen(`$model`, `$state`, `$onBack`, `$onCaptureUse`, `$onGalleryPick`, `$onRemove`, `$onRead`, `$$changed`, `$composer`, `$changed`)
    }
}
