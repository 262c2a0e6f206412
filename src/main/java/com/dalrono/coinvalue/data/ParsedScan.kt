/*
 * Holds one scan's results, where a null year or mint means nothing was read.
 */
package com.dalrono.coinvalue.data

data class ParsedScan(
    val year: Reading<Int>?,
    val otherYears: List<Int>,
    val mint: Reading<String>?,
    val hints: List<DenomHint>,
    val legends: List<String>,
)
