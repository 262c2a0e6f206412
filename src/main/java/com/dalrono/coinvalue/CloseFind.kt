package com.dalrono.coinvalue

import android.graphics.Bitmap
import com.dalrono.coinvalue.data.CloseScan

/** Runs closeFind; null if it throws. */
internal fun AppViewModel.closeFindOrNull(bitmap: Bitmap): CloseScan.Found? =
    runCatching { closeFind(bitmap) }.getOrNull()
