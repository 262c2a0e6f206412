package com.dalrono.coinvalue.data

import kotlin.Pair

/** A run of recognized text with its bounding box. */
data class TextObs(
    val text: String,
    val box: Box,
    val confidence: Float? = null,
    /** Individual words with their boxes. */
    val words: List<Pair<String, Box>> = emptyList(),
)
