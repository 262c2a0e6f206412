/*
 * Resolves a string key to its error's name via vm.seed.
 */
package com.dalrono.coinvalue.ui

import com.dalrono.coinvalue.AppViewModel

internal fun String.seedErrorName(vm: AppViewModel): String = vm.seed.error(this).name
