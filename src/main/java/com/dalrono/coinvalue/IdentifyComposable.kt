/*
 * Hosts the identify screen, reading an optional start argument from the back-stack entry and
 * routing its back, next and back-to-scan actions.
 */
package com.dalrono.coinvalue

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalrono.coinvalue.ui.IdentifyScreen

class IdentifyComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Falls back to "COIN" when the route carries no start argument, as with the plain
        // "identify" route pushed from home.
        val start = entry.arguments?.getString("start") ?: "COIN"
        IdentifyScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
            onNext = { nav.navigate("result") },
            start = start,
            onBackToScan = {
                vm.newScan()
                nav.navigate("scan")
            }
        )
    }
}
