package com.dalrono.coinvalue

import android.graphics.Bitmap
import com.dalrono.coinvalue.data.ColorFeature

/** Runs the color scan; null if it throws. */
internal fun AppViewModel.scanColorOrNull(bitmap: Bitmap): ColorFeature? =
    runCatching { scanColor(bitmap) }.getOrNull()
