package com.dalrono.coinvalue.data

/**
 * The metal group a coin is struck in.
 */
enum class Metal(val id: String) {
    COPPER("copper"),
    GREY("grey"),
    GOLDEN("golden");

    companion object {
        /**
         * Throws NoSuchElementException for an unknown id; matching is case-sensitive.
         */
        fun of(id: String): Metal = entries.first { it.id == id }
    }
}
