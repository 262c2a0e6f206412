/*
 * Sorts saved coins from the largest createdAt to the smallest.
 */
package com.dalrono.coinvalue

import com.dalrono.coinvalue.data.SavedCoin
import kotlin.comparisons.compareValues

/** Newest first. */
class SavedCoinCreatedAtDescending : Comparator<SavedCoin> {
    /**
     * Swaps the arguments to reverse the order.
     */
    override fun compare(a: SavedCoin, b: SavedCoin) = compareValues(b.createdAt, a.createdAt)
}
