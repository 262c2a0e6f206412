package com.dalrono.coinvalue

import android.graphics.Bitmap
import com.dalrono.coinvalue.scan.CoinOutlines

// Falls back to an empty result when the outline search fails.
internal suspend fun findCoinOutlinesOrEmpty(bitmap: Bitmap, charH: Float?): CoinOutlines.Found {
    // Catches every Throwable, so callers always get a Found; both lists are empty on failure.
    return try {
        CoinOutlines.find(bitmap, charH)
    } catch (t: Throwable) {
        CoinOutlines.Found(emptyList(), emptyList())
    }
}
