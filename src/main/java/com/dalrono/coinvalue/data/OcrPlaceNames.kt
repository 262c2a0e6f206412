/*
 * Serializable place names; any fuzzy match suggests the shared denom, scaled by the shared
 * weight.
 */
package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

@Serializable
data class OcrPlaceNames(val denom: String = "quarter", val weight: Double = 0.7, val names: List<String> = emptyList())
