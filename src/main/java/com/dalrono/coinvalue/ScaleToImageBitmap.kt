/*
 * Runs the bitmap through TextReader.scaleDown with 1600, below scaleDownImage's 4000, then wraps
 * the result as a Compose ImageBitmap.
 */
package com.dalrono.coinvalue

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.dalrono.coinvalue.scan.TextReader

internal suspend fun scaleToImageBitmap(img: Bitmap): ImageBitmap =
    TextReader.scaleDown(img, 1600).asImageBitmap()
