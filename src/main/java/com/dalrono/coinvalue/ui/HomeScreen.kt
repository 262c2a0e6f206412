package com.dalrono.coinvalue.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrono.coinvalue.AppViewModel

internal const val APP_TITLE = "Change Sleuth"

/**
 * Spells out APP_TITLE + ": " + APP_SUBTITLE as a separate literal, so editing either of those
 * means editing this one too.
 */
internal const val APP_FULL_TITLE = "Change Sleuth: Find Valuable Coins"

internal const val APP_SUBTITLE = "Find Valuable Coins"

@Composable
fun HomeScreen(
    vm: AppViewModel,
    onIdentify: () -> Unit,
    onScan: () -> Unit,
    onGroupScan: () -> Unit,
    onCatalog: () -> Unit,
    onOpenSaved: (String) -> Unit
) {
    // The scaffold padding is applied first so the list clears the bars, then 16 dp is added on
    // each side.
    Scaffold(
        topBar = {
        }
    ) { pad ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Header
            item { homeHeader(vm = vm) }

            // Group scan
            item {
                groupScanButton(onGroupScan = onGroupScan)
            }

            // Identify from photo gallery
            item {
                identifyButton(onIdentify = onIdentify)
            }

            // One-coin scan button
            item {
                scanButton(onScan = onScan)
            }

            // Diagnostic drop-zone card
            item {
                dropZoneDebugCard()
            }

            // Catalog / Stats button
            item {
                catalogButton(vm = vm, onCatalog = onCatalog)
            }

            // Stats panel — always visible
            item {
                coinStats(vm = vm)
            }

            // Recent saved coins header
            item { recentSaved(vm = vm) }

            // Placeholder shown when nothing is saved
            if (vm.saved.isEmpty()) {
                // Only added while the saved list is empty. The saved rows below are keyed by coin
                // id, so ids must be unique within vm.saved; Compose rejects duplicate keys in one
                // list.
                item { recentSaved() }
            }

            // Recent saved coins
            items(vm.saved, key = { it.id }) { coin ->
                savedCoinRow(
                    coin = coin,
                    vm = vm,
                    onOpen = onOpenSaved
                )
            }

            // Bottom spacing
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
