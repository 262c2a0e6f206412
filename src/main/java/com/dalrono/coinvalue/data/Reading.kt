/*
 * Pairs a value with its confidence and evidence; out T lets Reading<Int> pass as Reading<Any>.
 */
package com.dalrono.coinvalue.data

data class Reading<out T>(val value: T, val confidence: Double, val evidence: String)
