/*
 * Hosts the scan screen, whose two forward actions both open identify after clearing the stack
 * down to home.
 */
package com.dalrono.coinvalue

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalrono.coinvalue.ui.ScanScreen

class ScanComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        ScanScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
            onNext = { start ->
                nav.navigate("identify?start=" + start) {
                    // Pops every entry above home while keeping home itself, so back from identify
                    // returns to home instead of scan.
                    popUpTo("home")
                }
            },
            onManualIdentify = {
                vm.newDraft()
                nav.navigate("identify") {
                    // Unlike onNext, this path resets the draft and passes no start, so identify
                    // uses its default.
                    popUpTo("home")
                }
            }
        )
    }
}
