/*
 * Combines a base line with premium lines, recomputing totals on each access.
 */
package com.dalrono.coinvalue.data

data class Estimate(
    val base: EstimateLine,
    val premiums: List<EstimateLine>,
    val notes: List<String>,
) {
    val premiumLow: Double get() = premiums.sumOf { it.low }
    val premiumHigh: Double get() = premiums.sumOf { it.high }
    /**
     * With no premiums, the low total equals the base's low.
     */
    val low: Double get() = base.low + premiumLow
    val high: Double get() = base.high + premiumHigh
    /**
     * The base line always comes first, then the premiums in order.
     */
    val lines: List<EstimateLine> get() = listOf(base) + premiums
}
