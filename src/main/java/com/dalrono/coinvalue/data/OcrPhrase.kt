/*
 * Serializable hint phrase; a fuzzy text match suggests its denom and series, scaled by weight.
 */
package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

@Serializable
data class OcrPhrase(val text: String, val denom: String, val series: String? = null, val weight: Double = 0.8)
