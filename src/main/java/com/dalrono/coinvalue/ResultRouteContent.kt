/*
 * Maps the "result" route to ResultScreen with the shared view model and two exits: onBack pops
 * only the top entry, while onHome unwinds every entry above home.
 */
package com.dalrono.coinvalue

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrono.coinvalue.ui.ResultScreen

internal class ResultRouteContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // Back to "home", keeping it on the stack.
        val onHome = remember(nav) { { nav.popBackStack("home", false); Unit } }
        ResultScreen(vm, onBack, onHome)
    }
}
