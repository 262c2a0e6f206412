package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// OCR hints
// ---------------------------------------------------------------------------

@Serializable
data class OcrHints(
    val phrases: List<OcrPhrase> = emptyList(),
    val placeNames: OcrPlaceNames = OcrPlaceNames(),
    val honoreeSeries: List<String> = emptyList(),
    val legends: List<String> = emptyList(),
)
