package com.dalrono.coinvalue.data

/** Which side of the coin a scan photo shows. */
enum class ScanSide(val label: String) {
    /**
     * Each label pairs the formal side name with its everyday word.
     */
    OBVERSE("Obverse (front)"),
    REVERSE("Reverse (back)")
}
