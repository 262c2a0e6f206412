/*
 * Shows SavedDetailScreen for the id taken from the "saved/{id}" route, with a remembered callback
 * that pops one entry.
 */
package com.dalrono.coinvalue

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrono.coinvalue.ui.SavedDetailScreen

internal class SavedRouteContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // A missing id argument ends composition here, leaving the destination empty.
        val id = entry.arguments?.getString("id") ?: return
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        SavedDetailScreen(vm, id, onBack)
    }
}
