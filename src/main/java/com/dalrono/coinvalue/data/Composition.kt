/*
 * Labelled Int range from-to, with an optional list of mint strings.
 */
package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

/**
 * Input without mints still decodes, and mints stays null.
 */
@Serializable
data class Composition(
    val from: Int,
    val to: Int,
    val label: String,
    val mints: List<String>? = null,
)
