/*
 * Lists the seed's mint errors as clickable cards under a row of denomination chips. The chosen
 * chip narrows the list through errorsFor, and tapping a card passes that error's id to onError.
 */
package com.dalrono.coinvalue.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrono.coinvalue.AppViewModel

/** The seed's mint errors, narrowed to one denomination (with its value ranges) when one is chosen. */
@Composable
fun CatalogScreen(vm: AppViewModel, onBack: () -> Unit, onError: (String) -> Unit) {
    // Null means no filter. rememberSaveable keeps the chosen denomination id across configuration
    // changes.
    var denomFilter by rememberSaveable { mutableStateOf<String?>(null) }
    // Only denominations with at least one error get a chip, so a chip never leads to an empty
    // list.
    val denoms = vm.seed.denominations.filter { vm.seed.errorsFor(it.id).isNotEmpty() }
    val errors = denomFilter?.let { vm.seed.errorsFor(it) } ?: vm.seed.errors
    // The subtitle counts the filtered list, not the whole catalogue.
    Scaffold(topBar = { AppBar("Mint error catalogue", onBack, "${errors.size} errors") }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Choices {
                    FilterChip(denomFilter == null, { denomFilter = null }, { Text("All") })
                    // The All chip is selected exactly when no denomination is chosen; the chips
                    // are exclusive, so picking one replaces the previous filter.
                    for (d in denoms) FilterChip(denomFilter == d.id, { denomFilter = d.id }, { Text(d.name) })
                }
            }
            // Error ids are the item keys, and a lazy list fails on duplicate keys, so ids must be
            // unique within the list.
            items(errors, key = { it.id }) { e ->
                Card(onClick = { onError(e.id) }, modifier = Modifier.fillMaxWidth()) {
                    // The active filter is handed to the card along with the view model.
                    ErrorCardContent(e, denomFilter, vm)
                }
            }
        }
    }
}
