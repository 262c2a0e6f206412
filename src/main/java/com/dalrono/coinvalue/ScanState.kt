/*
 * Holds the state of a coin scan as Compose snapshot state: OCR lines for each side, photo paths,
 * the parse result and suggestion, busy and error flags, review mode, and editable year,
 * denomination, series and mint fields. The edited flags are plain Booleans rather than snapshot
 * state, so changing them triggers no recomposition. Here year accepts only four-character text,
 * unlike IdentifyDraft.year.
 */
package com.dalrono.coinvalue

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.dalrono.coinvalue.data.CloseScan
import com.dalrono.coinvalue.data.CoinIdent
import com.dalrono.coinvalue.data.ColorFeature
import com.dalrono.coinvalue.data.OcrLine
import com.dalrono.coinvalue.data.ParsedScan
import com.dalrono.coinvalue.data.ScanSide
import com.dalrono.coinvalue.data.ScanSuggestion

class ScanState {
    var side by mutableStateOf(ScanSide.OBVERSE)
    /**
     * Keyed by side, so the OCR result for one side is stored separately from the other's and can
     * be replaced independently.
     */
    val lines: SnapshotStateMap<ScanSide, List<OcrLine>> = mutableStateMapOf()
    val photos: SnapshotStateList<String> = mutableStateListOf()
    var parsed by mutableStateOf<ParsedScan?>(null)
    var suggestion by mutableStateOf<ScanSuggestion?>(null)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var reviewing by mutableStateOf(false)
    var yearText by mutableStateOf("")
    var denomId by mutableStateOf<String?>(null)
    var seriesId by mutableStateOf<String?>(null)
    var mint by mutableStateOf<String?>(null)
    var groupYear by mutableStateOf<Int?>(null)
    var groupLabel by mutableStateOf<String?>(null)
    var ident by mutableStateOf<CoinIdent?>(null)
    var color by mutableStateOf<ColorFeature?>(null)
    var close by mutableStateOf<CloseScan.Found?>(null)

    /** True once the user has manually changed the corresponding field. */
    var yearEdited = false
    /**
     * Like yearEdited, these are ordinary fields, so Compose does not observe them; UI must not
     * rely on them to refresh.
     */
    var denomEdited = false
    var seriesEdited = false
    var mintEdited = false

    /** The typed year, only when it is a four-digit number. */
    val year: Int? get() = yearText.toIntOrNull()?.takeIf { yearText.length == 4 }
}
