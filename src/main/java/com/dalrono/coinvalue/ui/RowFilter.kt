/*
 * Four row filter choices, each carrying the label text it shows.
 */
package com.dalrono.coinvalue.ui

enum class RowFilter(val label: String) {
    ALL("All"), HITS("Hits"), PROBABLE("Probable"), UNKNOWN("Unknown")
}
