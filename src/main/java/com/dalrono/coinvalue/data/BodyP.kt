package com.dalrono.coinvalue.data

/** Probability attached to one body. */
data class BodyP(val bodyId: String, val p: Double)
