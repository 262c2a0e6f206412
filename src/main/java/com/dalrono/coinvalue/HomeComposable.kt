/*
 * Wires the home screen's actions to navigation routes, resetting shared view-model state before
 * entering the identify and scan flows.
 */
package com.dalrono.coinvalue

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalrono.coinvalue.ui.HomeScreen

class HomeComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // newDraft and newScan run before navigating so the next screen starts from fresh state in
        // the shared vm; group, catalog and saved leave vm untouched, and saved appends the id to
        // its route, so id 7 gives "saved/7".
        HomeScreen(
            vm = vm,
            onIdentify = {
                vm.newDraft()
                nav.navigate("identify")
            },
            onScan = {
                vm.newScan()
                nav.navigate("scan")
            },
            onGroupScan = {
                nav.navigate("group")
            },
            onCatalog = {
                nav.navigate("catalog")
            },
            onOpenSaved = { id ->
                nav.navigate("saved/" + id)
            }
        )
    }
}
