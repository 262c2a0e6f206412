/*
 * Holds a hand-entered coin as Compose snapshot state, so UI that reads these fields recomposes
 * when they change. The year is kept as raw text and parsed only on demand. toInput turns the
 * draft into a CoinInput once every required field is present.
 */
package com.dalrono.coinvalue

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dalrono.coinvalue.data.CoinInput

/**
 * Mutable draft of a coin being identified by hand.
 */
class IdentifyDraft {
    var denomId by mutableStateOf<String?>(null)
    var colonial by mutableStateOf(false)
    var yearText by mutableStateOf("")
    var seriesId by mutableStateOf<String?>(null)
    var mint by mutableStateOf<String?>(null)
    var gradeCode by mutableStateOf<String?>(null)
    var keyDateLabel by mutableStateOf<String?>(null)
    var varietyId by mutableStateOf<String?>(null)
    val errorIds = mutableStateListOf<String>()
    var notes by mutableStateOf("")
    val photoPaths = mutableStateListOf<String>()

    /**
     * Parses on each read: "1964" gives 1964, while "" or "19a4" gives null, which makes toInput
     * return null.
     */
    val year: Int? get() = yearText.toIntOrNull()

    /** Snapshot into a CoinInput, or null if any required field is missing. */
    fun toInput(): CoinInput? {
        val d = denomId ?: return null
        val s = seriesId ?: return null
        val y = year ?: return null
        val m = mint ?: return null
        val g = gradeCode ?: return null
        // keyDateLabel and varietyId may stay null. toList copies errorIds, so later edits to the
        // draft leave this CoinInput unchanged.
        return CoinInput(
            denomId = d,
            seriesId = s,
            year = y,
            mint = m,
            gradeCode = g,
            keyDateLabel = keyDateLabel,
            varietyId = varietyId,
            errorIds = errorIds.toList(),
        )
    }
}
