/*
 * Holds a group's dates plus text and circle tallies; the getters below re-filter and re-sort
 * dates on every read.
 */
package com.dalrono.coinvalue.data

data class GroupResult(
    val dates: List<GroupDate>,
    val textLines: Int,
    val unreadTextSpots: Int,
    val circles: List<Circle> = emptyList(),
    val unreadCircles: List<Int> = emptyList(),
    val outlinesUsed: Boolean = false,
    val outlineNote: String? = null,
) {
    /**
     * Hits list highest score first, while plain dates below list oldest year first.
     */
    val hits: List<GroupDate> get() = dates.filter { it.isHit }.sortedByDescending { it.score }
    val plain: List<GroupDate> get() = dates.filter { !it.isHit }.sortedBy { it.year }
    /**
     * Dates marked manual are not counted.
     */
    val readCount: Int get() = dates.count { !it.manual }
}
