package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

/** Seed-wide metadata: disclaimers and standing notes. */
@Serializable
data class SeedMeta(
    val seedVersion: String,
    val currency: String = "USD",
    val disclaimer: String,
    val silverNote: String = "",
    val sources: String = "",
    val colonialNote: String = "",
)
