/*
 * Builds the app's navigation graph, starting at "home", and hands one view model instance and the
 * controller to every destination wrapper. Each route is a small wrapper object created during
 * composition and invoked with the back stack entry.
 */
package com.dalrono.coinvalue

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

/**
 * Root content: the app's navigation graph, with one shared [AppViewModel].
 */
internal val MainNavHostContent: @Composable () -> Unit = {
    val vm: AppViewModel = viewModel()
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = "home") {
        // A new wrapper is constructed each time this destination composes; the route classes in
        // this package keep only vm and nav.
        composable("home") { HomeComposable(vm, nav)(this, it) }
        // The start query argument is optional and falls back to "COIN" when a navigation omits
        // it.
        composable(
            "identify?start={start}",
            arguments = listOf(navArgument("start") { type = NavType.StringType; defaultValue = "COIN" }),
        ) { IdentifyComposable(vm, nav)(this, it) }
        composable("group") { GroupScanComposable(vm, nav)(this, it) }
        composable("scan") { ScanComposable(vm, nav)(this, it) }
        composable("result") { ResultRouteContent(vm, nav)(it) }
        composable("catalog") { CatalogRouteContent(vm, nav)(it) }
        // Path arguments such as {id} get no declared type here, so the route classes read them
        // back as strings.
        composable("error/{id}") { ErrorRouteContent(vm, nav)(it) }
        composable("saved/{id}") { SavedRouteContent(vm, nav)(it) }
    }
}
