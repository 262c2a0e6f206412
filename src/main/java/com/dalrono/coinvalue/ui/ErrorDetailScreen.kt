/*
 * Looks up one mint error by id in the seed and lays out its text, checklist, per-denomination
 * value ranges, look-alikes and known varieties in one scrolling column. The ranges and
 * look-alikes come from seed lookups that combine the error with the denomination list. The button
 * near the end hands control to onDetail.
 */
package com.dalrono.coinvalue.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrono.coinvalue.AppViewModel

/** One mint error: what it is, how to spot it, what it adds on each denomination, and what looks like it. */
@Composable
fun ErrorDetailScreen(vm: AppViewModel, id: String, onBack: () -> Unit, onDetail: () -> Unit) {
    // An unknown id gives null. The app bar then falls back to a generic title with no subtitle,
    // and the body shows only a not-found line.
    val e = vm.seed.errors.firstOrNull { it.id == id }
    Scaffold(topBar = { AppBar(e?.name ?: "Mint error", onBack, e?.category) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp).verticalScroll(rememberScrollState())
        ) {
            if (e == null) {
                Text("Not found.")
                // Returning from the Column lambda skips the rest of the content, so none of the
                // lines below can see a null e.
                return@Column
            }
            ErrorIllustration(e.illustration, Modifier.size(120.dp))
            Text(e.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(e.category, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(e.description, Modifier.padding(top = 8.dp))
            LabeledText("How to spot it", e.howToSpot)
            if (e.checklist.isNotEmpty()) {
                SectionTitle("Before you count on it")
                e.checklist.forEach { Text("• $it") }
            }
            SectionTitle("Added value by denomination")
            for (d in vm.seed.denominations) {
                // A denomination is listed only when the error applies to it and the seed gives a
                // range for that pair. If either check fails, that row is skipped rather than
                // shown empty.
                if (vm.seed.errorsFor(d.id).none { it.id == e.id }) continue
                val r = vm.seed.errorRange(e, d.id) ?: continue
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    Text(d.name, Modifier.weight(1f))
                    // The range's first and second values are its low and high ends, formatted
                    // together by rangeText.
                    Text(rangeText(r.first, r.second), color = GoldLight)
                }
            }
            e.rangeNote?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Linked look-alike entries come from the seed, separately from the error's own
            // free-text look-alikes field.
            val looks = vm.seed.lookalikesFor(e)
            // The section appears if either source has content, and each source can appear on its
            // own.
            if (looks.isNotEmpty() || e.lookalikes.isNotBlank()) {
                SectionTitle("Look-alikes")
                if (e.lookalikes.isNotBlank()) Text(e.lookalikes)
                // Each linked look-alike shows how to tell it apart, followed by its worth in one
                // text.
                looks.forEach { LabeledText(it.name, it.howToTell + " Worth: " + it.value) }
            }
            // Only varieties tied to this error id are listed, and the section is hidden when
            // there are none.
            val varieties = vm.seed.varietiesForError(e.id)
            if (varieties.isNotEmpty()) {
                SectionTitle("Known varieties")
                varieties.forEach { LabeledText(it.name, it.howToSpot) }
            }
            Spacer(Modifier.height(12.dp))
            Button(onClick = onDetail, modifier = Modifier.fillMaxWidth()) { Text("I think I have one") }
            Spacer(Modifier.height(12.dp))
            // The disclaimer text comes from the seed's metadata, not from the error.
            DisclaimerCard(vm.seed.meta.disclaimer)
            Spacer(Modifier.height(24.dp))
        }
    }
}
