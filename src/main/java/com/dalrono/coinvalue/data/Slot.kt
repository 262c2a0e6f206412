package com.dalrono.coinvalue.data

/** A coin observation with its optional circle, date, denomination hint and confirmation. */
internal data class Slot(
    val circle: Int?,
    val date: GroupDate?,
    val obs: CoinObs,
    val hint: DenomHint?,
    val conf: ConfirmedCoin?,
)
