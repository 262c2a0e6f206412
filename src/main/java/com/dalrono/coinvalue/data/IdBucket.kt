package com.dalrono.coinvalue.data

/** How sure an identification is; [label] is shown in exports and on saved coins. */
enum class IdBucket(val label: String) {
    HIGH("High"),
    MEDIUM("Probable"),
    UNKNOWN("Unknown"),
}
