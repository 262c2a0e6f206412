/*
 * Serializable holder of group notes; a missing notes list decodes as empty.
 */
package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupScanSeed(
    val notes: List<GroupNote> = emptyList(),
)
