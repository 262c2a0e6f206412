/*
 * Holds the state of one group scan screen. Every field except work is Compose snapshot state, so
 * assigning it, or changing the manual and confirmed maps or the added list in place, makes any
 * composable that reads it recompose.
 */
package com.dalrono.coinvalue

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.dalrono.coinvalue.data.Circle
import com.dalrono.coinvalue.data.CoinRow
import com.dalrono.coinvalue.data.ColorFeature
import com.dalrono.coinvalue.data.ConfirmedCoin
import com.dalrono.coinvalue.data.GroupDate
import com.dalrono.coinvalue.data.GroupResult
import com.dalrono.coinvalue.data.ManualDate
import com.dalrono.coinvalue.data.TextObs
import com.dalrono.coinvalue.scan.CoinOutlines

class GroupState {
    /**
     * A plain field, so assigning it does not trigger recomposition.
     */
    var work: CoinOutlines.Found? = null
    var busy by mutableStateOf(false)
    var progress by mutableStateOf(0 to 0)
    var error by mutableStateOf<String?>(null)
    var image by mutableStateOf<ImageBitmap?>(null)
    /**
     * Both default to zero until assigned.
     */
    var imageW by mutableStateOf(0)
    var imageH by mutableStateOf(0)
    var obs by mutableStateOf<List<TextObs>>(emptyList())
    var result by mutableStateOf<GroupResult?>(null)
    var selected by mutableStateOf<GroupDate?>(null)
    var phase by mutableStateOf("")
    var circles by mutableStateOf<List<Circle>>(emptyList())
    /**
     * Declared val: the map object stays the same and is changed in place, not replaced.
     */
    val manual = mutableStateMapOf<Int, ManualDate>()

    // Session lot state: per-disc color features, confirmed coins and lot rows.
    var colors by mutableStateOf<List<ColorFeature?>>(emptyList())
    var advice by mutableStateOf<String?>(null)
    val confirmed = mutableStateMapOf<Int, ConfirmedCoin>()
    var rows by mutableStateOf<List<CoinRow>>(emptyList())
    /**
     * Also a val list that is changed in place.
     */
    val added = mutableStateListOf<Int>()
}
