package com.dalrono.coinvalue.data

/** A year with an optional mint (null when unknown). */
data class ManualDate(val year: Int, val mint: String? = null)
