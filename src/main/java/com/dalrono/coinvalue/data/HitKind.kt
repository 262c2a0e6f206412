package com.dalrono.coinvalue.data

// Kinds of reasons a coin in a group is worth pulling out for a look
enum class HitKind(val label: String, val weight: Double) {
    /**
     * Entries are declared in falling weight order, from 1.0 down to 0.3.
     */
    KEY("Key date", 1.0),
    COLONIAL("Colonial / pre-1793", 0.95),
    VARIETY("Variety to check", 0.85),
    SEMI_KEY("Semi-key", 0.8),
    SILVER("Silver", 0.7),
    NOTE("Worth a look", 0.55),
    WHEAT("Wheat cent", 0.45),
    PRE1965("Pre-1965", 0.3),
}
