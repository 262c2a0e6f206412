@file:JvmName("AppViewModelKt")

package com.dalrono.coinvalue

/** Cap on the second look. */
internal const val MAX_SECOND_LOOK = 80
