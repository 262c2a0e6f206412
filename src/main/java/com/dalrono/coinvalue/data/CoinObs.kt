package com.dalrono.coinvalue.data

/**
 * The measured observations of one coin. Absent fields mean the
 * corresponding measurement was not available.
 */
data class CoinObs(
    /** Measured coin radius in pixels. */
    val rPx: Double,
    /** Measured color profile; null ⇒ not measured. */
    val color: ColorFeature? = null,
    /** The denomination suggested by the measurements. */
    val hint: DenomHint? = null,
    /** The year read from the coin, when readable. */
    val year: Int? = null,
    /** Confidence (0..1) in [year]; 0.0 when no year was found. */
    val yearConfidence: Double = 0.0,
    /** Fraction (0..1) of the coin outline that was traced. */
    val outlineCoverage: Double = 1.0,
    /** The body of the identity anchor the scan resolved, if any. */
    val anchorBody: String? = null,
    /** Coin center as a fraction of frame width/height (0..1); null when not measured. */
    val x: Double? = null,
    val y: Double? = null,
)
