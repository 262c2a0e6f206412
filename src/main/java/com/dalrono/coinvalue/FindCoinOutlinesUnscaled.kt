package com.dalrono.coinvalue

import android.graphics.Bitmap
import com.dalrono.coinvalue.scan.CoinOutlines

// Searches without a character height; returns null when the search fails.
internal suspend fun findCoinOutlinesUnscaled(bitmap: Bitmap): CoinOutlines.Found? {
    // Null, unlike an empty Found, marks a failed search rather than no outlines.
    return try {
        CoinOutlines.find(bitmap, null)
    } catch (t: Throwable) {
        null
    }
}
