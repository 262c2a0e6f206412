/*
 * Builds the home screen as one scrolling lazy list: a title header, action buttons, a diagnostics
 * line, a catalogue button, a totals card and the saved coins. Each button simply invokes the
 * callback it was given, so the caller decides where each one navigates. Every value shown is read
 * from AppViewModel's seed and saved list during composition, and the screen holds no state of its
 * own. Value ranges, both the overall total and each row's, are formatted by rangeText.
 */
package com.dalrono.coinvalue.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrono.coinvalue.AppViewModel
import com.dalrono.coinvalue.data.Estimator
import com.dalrono.coinvalue.data.SavedCoin

/**
 * Shown as the bold gold heading in homeHeader, with APP_SUBTITLE on the line below it.
 */
internal const val APP_TITLE = "Change Sleuth"

internal const val APP_FULL_TITLE = "Change Sleuth: Find Valuable Coins"

internal const val APP_SUBTITLE = "Find Valuable Coins"

/**
 * The on* callbacks are handed to their buttons unchanged; onOpenSaved receives the id of the
 * SavedCoin row that was tapped.
 */
@Composable
fun HomeScreen(
    vm: AppViewModel,
    onIdentify: () -> Unit,
    onScan: () -> Unit,
    onGroupScan: () -> Unit,
    onCatalog: () -> Unit,
    onOpenSaved: (String) -> Unit
) {
    // The Scaffold's inner padding is applied before the 16 dp side margin, so the list content
    // stays clear of any insets the Scaffold reports.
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
                // Emitted only when saved is empty, so with no coins the list runs header,
                // buttons, stats, title, this note, then the bottom spacer.
                item { nothingSavedNote() }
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

@Composable
private fun homeHeader(vm: AppViewModel) {
    Column(Modifier.padding(top = 8.dp)) {
        Text(APP_TITLE, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Gold)
        Text(APP_SUBTITLE, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Reads the seed metadata on each composition, so the version shown follows whichever seed
        // the view model currently holds.
        Text(
            "Values from seed ${vm.seed.meta.seedVersion}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun groupScanButton(onGroupScan: () -> Unit) {
    Button(onClick = onGroupScan, modifier = Modifier.fillMaxWidth()) { Text("Group scan: many coins in one photo") }
}

@Composable
private fun identifyButton(onIdentify: () -> Unit) {
    OutlinedButton(onClick = onIdentify, modifier = Modifier.fillMaxWidth()) { Text("Identify a coin by hand") }
}

@Composable
private fun scanButton(onScan: () -> Unit) {
    OutlinedButton(onClick = onScan, modifier = Modifier.fillMaxWidth()) { Text("Scan one coin") }
}

/**
 * Renders only a static label and takes no input.
 */
@Composable
private fun dropZoneDebugCard() {
    Text(
        "Diagnostics: no drop zone in this build.",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun catalogButton(vm: AppViewModel, onCatalog: () -> Unit) {
    OutlinedButton(onClick = onCatalog, modifier = Modifier.fillMaxWidth()) {
        // The count is the size of the seed's errors collection; with 37 entries the button reads
        // "Mint error catalogue (37)".
        Text("Mint error catalogue (${vm.seed.errors.size})")
    }
}

@Composable
private fun coinStats(vm: AppViewModel) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // Pluralises on the exact count: 0 gives "0 coins saved", 1 gives "1 coin saved" and 3
            // gives "3 coins saved".
            Text("${vm.saved.size} coin${if (vm.saved.size == 1) "" else "s"} saved", fontWeight = FontWeight.SemiBold)
            // The lows and the highs are summed separately. Coins at 2–5 and 10–40 give
            // rangeText(12, 45), and an empty list gives rangeText with both ends at zero.
            Text("Estimated total: " + rangeText(vm.saved.sumOf { it.estLow }, vm.saved.sumOf { it.estHigh }), color = GoldLight)
        }
    }
}

@Composable
private fun recentSaved(vm: AppViewModel) {
    // The title changes from "Your collection" to "Recent finds" once the first coin is saved.
    SectionTitle(if (vm.saved.isEmpty()) "Your collection" else "Recent finds")
}

@Composable
private fun nothingSavedNote() {
    Text(
        "Nothing saved yet. Identify or scan a coin and save it.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Rows are keyed by coin.id in the lazy list, so each saved coin needs a distinct id.
 */
@Composable
private fun savedCoinRow(coin: SavedCoin, vm: AppViewModel, onOpen: (String) -> Unit) {
    // The whole card is the click target, and it reports only the coin's id, never the SavedCoin
    // object itself.
    Card(onClick = { onOpen(coin.id) }, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only the first photo is shown. A coin with no photos gets neither a thumbnail nor
            // the 12 dp gap, so its text starts at the card padding.
            coin.photoPaths.firstOrNull()?.let { PhotoThumb(it, 48.dp); Spacer(Modifier.width(12.dp)) }
            // Weight 1 makes the text column take the leftover width, which keeps the value range
            // pinned to the right edge.
            Column(Modifier.weight(1f)) {
                // The year is followed directly, with no space, by whatever Estimator.mintSuffix
                // returns for the mint, then a space and the name of the series that the seed
                // looks up from seriesId.
                Text(
                    "${coin.year}${Estimator.mintSuffix(coin.mint)} ${vm.seed.series(coin.seriesId).name}",
                    fontWeight = FontWeight.SemiBold,
                )
                // A null gradeCode is shown as "Ungraded".
                Text(
                    coin.gradeCode ?: "Ungraded",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(rangeText(coin.estLow, coin.estHigh), color = GoldLight)
        }
    }
}
