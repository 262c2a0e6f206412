package com.dalrono.coinvalue.data

/** Which kinds of group-scan hits are shown. Every setting defaults to true except allPre1965. */
data class HitSettings(
    val keys: Boolean = true,
    val varieties: Boolean = true,
    val silver: Boolean = true,
    val wheat: Boolean = true,
    val notes: Boolean = true,
    val allPre1965: Boolean = false,
    val colonial: Boolean = true,
)
