/*
 * Shows the estimated value of a coin in two places: the result screen for the current draft, and
 * the detail screen for a saved coin. Each screen turns its source into a CoinInput and passes it
 * to EstimateBody. EstimateBody gets the estimate from the view model and looks up the series,
 * grade, variety, errors and look-alikes in vm.seed to lay out the headline, totals, breakdown,
 * checklists, photos, notes and disclaimer. User actions go back to the view model: saving the
 * draft, deleting a saved coin, or changing its grade through gradeChoices. Apart from scroll
 * position, nothing is held locally, so every value is read again from the view model on
 * recomposition.
 */
package com.dalrono.coinvalue.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrono.coinvalue.AppViewModel
import com.dalrono.coinvalue.data.SavedCoin
import com.dalrono.coinvalue.data.CoinInput
import com.dalrono.coinvalue.data.EstimateLine
import com.dalrono.coinvalue.data.Estimator

@Composable
fun ResultScreen(vm: AppViewModel, onBack: () -> Unit, onSaved: () -> Unit) {
    // The draft is converted on every recomposition, and a null result drives both the hidden
    // bottom bar and the "Missing details" message below.
    val input = vm.draft.toInput()
    Scaffold(
        topBar = { AppBar("Estimated value", onBack) },
        bottomBar = {
            if (input != null) {
                // The action bar only appears when the draft yields a complete input, so an
                // incomplete draft can't be saved from here.
                Row(
                    Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Both buttons take weight 1f, so they split the row evenly, and long labels
                    // are ellipsized to one line instead of growing the bar.
                    OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f)) {
                        Text("Edit values", maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                    }
                    // saveDraft runs before onSaved, so the draft is stored before the caller
                    // navigates away.
                    Button(
                        onClick = { vm.saveDraft(); onSaved() },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("Save to collection", maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp).verticalScroll(rememberScrollState())
        ) {
            if (input == null) {
                Text("Missing details. Go back and finish the form.")
            } else {
                // Photos and notes come from the draft itself, not from the CoinInput, because
                // EstimateBody takes them as separate arguments.
                EstimateBody(vm, input, vm.draft.photoPaths, vm.draft.notes)
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
fun SavedDetailScreen(vm: AppViewModel, id: String, onBack: () -> Unit) {
    // A missing id, for example after the coin was removed, gives null, and the screen shows "Not
    // found." instead of failing.
    val coin = vm.saved.firstOrNull { it.id == id }
    Scaffold(topBar = { AppBar("Saved find", onBack) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp).verticalScroll(rememberScrollState())
        ) {
            if (coin == null) {
                Text("Not found.")
            } else {
                // Re-estimate from stored fields with the CURRENT seed — clearly
                // labelled, since the seed may have changed since this was saved.
                val input = vm.savedInput(coin)
                // This is the same estimate block as the draft screen, fed from the saved coin's
                // stored photos and notes.
                EstimateBody(vm, input, coin.photoPaths, coin.notes)

                // Grade picker for this saved coin.
                SectionTitle(if (coin.gradeCode == null) "Set the grade" else "Grade")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    gradeChoices(vm, coin)
                }
                // The scan note only appears when a confidence was stored; a null idVersion prints
                // as empty parentheses, e.g. "high ()".
                if (coin.idConfidence != null) {
                    Text(
                        "Identified by group scan: ${coin.idConfidence} (${coin.idVersion ?: ""}). " +
                            "Check the coin before relying on it.",
                        Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The stored seedVersion is shown next to the current one, so a user can tell when
                // the recalculated range may differ from the range at save time.
                Text(
                    "Saved with seed ${coin.seedVersion}. The estimate above is recalculated with seed ${vm.seed.meta.seedVersion}.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                // The coin is deleted first, then the screen goes back so it isn't left showing a
                // coin that no longer exists.
                OutlinedButton(
                    onClick = { vm.delete(coin.id); onBack() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Remove from collection", color = MaterialTheme.colorScheme.error) }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** One line of the breakdown: label with optional note on the left, range on the right. */
@Composable
private fun AmountRow(line: EstimateLine) {
    // The label column takes all the spare width, which pushes the range text flush to the right
    // edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Column(Modifier.weight(1f)) {
            Text(line.label)
            // The note line is drawn only when the line has a note; otherwise the row is a single
            // text line.
            line.note?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Text(rangeText(line.low, line.high), color = GoldLight)
    }
}

/** The shared estimate block: headline, totals, breakdown, notes, checklist, photos, disclaimer. */
@Composable
private fun EstimateBody(vm: AppViewModel, input: CoinInput, photos: List<String>, notes: String) {
    val seed = vm.seed
    // One estimate supplies every number below: base, premiums, premium subtotal, total low/high
    // and notes.
    val est = vm.estimate(input)
    val series = seed.series(input.seriesId)
    val grade = seed.grade(input.gradeCode)
    // A null varietyId means no variety; this null also decides the wording of the breakdown
    // headings and the empty-premium message.
    val variety = input.varietyId?.let { seed.variety(it) }

    Text(
        "${input.year}${Estimator.mintSuffix(input.mint)} ${series.name}",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
    )
    // When the grade wasn't set, the code looked up from input.gradeCode is still shown as the
    // grade the estimate assumes.
    Text(
        (if (input.gradeSet) "${grade.code} ${grade.name}" else "Grade not set (estimate assumes ${grade.code})") +
            (variety?.let { " • ${it.name}" } ?: "") +
            (input.keyDateLabel?.let { " • $it" } ?: ""),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(12.dp))

    // The headline card repeats the same total as the last row of the breakdown, so both always
    // match.
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF3A2F1A)),
    ) {
        Column(
            Modifier.padding(16.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "TOTAL ESTIMATED RETAIL RANGE",
                color = GoldLight,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                rangeText(est.low, est.high),
                color = GoldLight,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Estimate only • not an appraisal • not a certified grade",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    Card(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Column(Modifier.padding(12.dp)) {
            // The base heading switches to "variety" when a variety was chosen, matching the base
            // line the estimate returns.
            Text(
                if (variety != null) "1. Base variety estimate" else "1. Base coin estimate",
                color = GoldLight,
                style = MaterialTheme.typography.titleSmall,
            )
            AmountRow(est.base)
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(
                "2. Mint error premium, if any (estimate)",
                color = GoldLight,
                style = MaterialTheme.typography.titleSmall,
            )
            // With a variety and no premiums, the message says the premium is already in the
            // variety value rather than saying no errors were chosen.
            if (est.premiums.isEmpty()) {
                Text(
                    if (variety != null) "Already included in the variety value." else "No mint errors selected.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            est.premiums.forEach { AmountRow(it) }
            // The subtotal only shows for two or more premiums, since with one it would just
            // repeat that line.
            if (est.premiums.size > 1) {
                Row(Modifier.fillMaxWidth()) {
                    Text("Premium subtotal", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text(rangeText(est.premiumLow, est.premiumHigh), color = GoldLight)
                }
            }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Row(Modifier.fillMaxWidth()) {
                Text("= Total estimated range", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                Text(rangeText(est.low, est.high), color = GoldLight, fontWeight = FontWeight.Bold)
            }
        }
    }

    // Estimator notes are listed only when there are any, so the section is hidden otherwise.
    if (est.notes.isNotEmpty()) {
        SectionTitle("Notes")
        est.notes.forEach {
            Text("• $it", Modifier.padding(vertical = 2.dp), style = MaterialTheme.typography.bodySmall)
        }
    }

    // The variety's own error is added to the user's chosen errors, and distinct keeps one copy
    // when both name the same id, e.g. [a] plus a gives [a].
    val allErrorIds = (input.errorIds + listOfNotNull(variety?.errorId)).distinct()
    val errs = allErrorIds.map { seed.error(it) }
    SectionTitle("Before you count on it")
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(12.dp)) {
            // The look-alike warning for a variety comes before the per-error checklists, so it is
            // read first.
            variety?.lookalikeNote?.let {
                Text("⚠ ${variety.name}: $it", Modifier.padding(bottom = 6.dp),
                    color = GoldLight, style = MaterialTheme.typography.bodySmall)
            }
            // Each error shows its name, its checklist, and then the look-alikes the seed links to
            // it.
            errs.forEach { e ->
                Text(e.name, Modifier.padding(top = 4.dp), fontWeight = FontWeight.SemiBold)
                e.checklist.forEach {
                    Text("☐ $it", Modifier.padding(vertical = 1.dp),
                        style = MaterialTheme.typography.bodySmall)
                }
                seed.lookalikesFor(e).forEach { lk ->
                    Text("Look-alike — ${lk.name}: ${lk.howToTell} (${lk.value})",
                        Modifier.padding(vertical = 1.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
            Text("Every coin", Modifier.padding(top = 6.dp), fontWeight = FontWeight.SemiBold)
            // These general checks are the same for every coin, whatever errors or variety were
            // chosen.
            listOf(
                "Check the date and mint mark under 5-10× magnification and good light. Worn, altered or added mint marks and dates are common, and many 'errors' turn out to be damage.",
                "Weigh it on a 0.01 g scale and compare with the spec weight.",
                "Don't clean it. Cleaning can cut the value by half or more.",
                "For anything estimated over ~$100, compare recent SOLD listings and consider PCGS/NGC/ANACS attribution.",
            ).forEach { Text("☐ $it", Modifier.padding(vertical = 1.dp), style = MaterialTheme.typography.bodySmall) }
        }
    }

    // The photo strip is only added when there are photo paths.
    if (photos.isNotEmpty()) {
        SectionTitle("Your photos")
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(photos) { p ->
                val bmp = BitmapFactory.decodeFile(p)
                if (bmp != null) Image(
                    painter = BitmapPainter(bmp.asImageBitmap()),
                    contentDescription = "Coin photo",
                    modifier = Modifier.size(96.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
    // isNotBlank also hides notes that contain only whitespace.
    if (notes.isNotBlank()) {
        SectionTitle("Your notes")
        Text(notes)
    }
    Spacer(Modifier.height(12.dp))
    // The disclaimer text comes from the seed metadata, so it follows whatever seed is loaded.
    DisclaimerCard(seed.meta.disclaimer)
}

/** One choice per grade, the coin's current grade marked; choosing one re-estimates the coin. */
@Composable
private fun gradeChoices(vm: AppViewModel, coin: SavedCoin) {
    // Chips follow the seed's grade order; a null gradeCode matches no code, so no chip is
    // selected until one is chosen.
    for (g in vm.seed.grades.grades) {
        FilterChip(
            selected = coin.gradeCode == g.code,
            onClick = { vm.setGrade(coin.id, g.code) },
            label = { Text(g.code) },
        )
    }
}
