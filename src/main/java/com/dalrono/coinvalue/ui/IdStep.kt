package com.dalrono.coinvalue.ui

enum class IdStep(val title: String) {
    COIN("Year & coin"),
    MINT("Mint mark"),
    GRADE("Grade"),
    VARIETY("Key date / variety"),
    ERRORS("Mint errors (optional)"),
    PHOTOS("Photos & notes");

    /** Step title shown to the user, with colonial wording for the mint and variety steps. */
    fun titleFor(colonial: Boolean): String = when {
        // Only MINT and VARIETY change wording for colonial coins; every other step keeps its
        // title.
        colonial && this == MINT -> "Mint / issuer"
        colonial && this == VARIETY -> "Type / variety"
        else -> title
    }
}
