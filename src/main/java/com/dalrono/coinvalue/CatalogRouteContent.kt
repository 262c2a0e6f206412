/*
 * Binds the "catalog" route to CatalogScreen with the shared view model and two remembered
 * callbacks: one pops the current entry, the other pushes "error/{id}" for the given id.
 */
package com.dalrono.coinvalue

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrono.coinvalue.ui.CatalogScreen

internal class CatalogRouteContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // Keyed on nav only, so the same lambda instance is reused across recompositions while the
        // controller stays the same.
        val onError = remember(nav) { { id: String -> nav.navigate("error/$id"); Unit } }
        CatalogScreen(vm, onBack, onError)
    }
}
