/*
 * Adapts the group-scan screen to a navigation destination: back pops the stack, and adding an
 * individual pushes the scan route.
 */
package com.dalrono.coinvalue

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalrono.coinvalue.ui.GroupScanScreen

class GroupScanComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // No vm.newScan() call precedes this navigation, so the scan state already in vm carries
        // over.
        GroupScanScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
            onAddIndividual = {
                nav.navigate("scan")
            }
        )
    }
}
