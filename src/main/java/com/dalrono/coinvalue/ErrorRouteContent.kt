/*
 * Shows ErrorDetailScreen for the id read from the "error/{id}" route, with a callback that pops
 * back and one that starts a new draft for that id and opens identify.
 */
package com.dalrono.coinvalue

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrono.coinvalue.ui.ErrorDetailScreen

internal class ErrorRouteContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // If the id argument is absent, composition of this destination stops here and nothing is
        // drawn.
        val id = entry.arguments?.getString("id") ?: return
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // Keyed on id as well, so a changed id yields a new lambda bound to that id.
        val onDetail = remember(vm, id, nav) {
            {
                // The draft is created before navigating, so it exists by the time the identify
                // route is pushed.
                vm.newDraft(id)
                // Plain "identify" still matches the route below, with start taking its default
                // "COIN".
                nav.navigate("identify")
                Unit
            }
        }
        ErrorDetailScreen(vm, id, onBack, onDetail)
    }
}
