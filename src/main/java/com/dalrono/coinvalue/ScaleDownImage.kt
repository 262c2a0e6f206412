/*
 * Passes the bitmap to TextReader.scaleDown with 4000 and returns its result.
 */
package com.dalrono.coinvalue

import android.graphics.Bitmap
import com.dalrono.coinvalue.scan.TextReader

internal suspend fun scaleDownImage(source: Bitmap): Bitmap =
    TextReader.scaleDown(source, 4000)
