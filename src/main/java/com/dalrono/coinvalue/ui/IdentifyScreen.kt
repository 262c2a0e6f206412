/*
 * Runs the step-by-step identification over a mutable draft held by the view model. IdentifyScreen
 * keeps only the current step and picks which step composable to show; every step reads and writes
 * fields of the same IdentifyDraft. Earlier choices gate later steps: the coin step sets
 * denomination, year and series, which decide the mint options, which in turn decide the key dates
 * and varieties offered. Choosing a new coin group, denomination or series clears the mint, key
 * date and variety.
 */
package com.dalrono.coinvalue.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrono.coinvalue.AppViewModel
import com.dalrono.coinvalue.IdentifyDraft

/**
 * The identify wizard: one [IdStep] at a time, editing [AppViewModel.draft]. Back on the first
 * step leaves; Next after the last opens the estimate.
 */
@Composable
fun IdentifyScreen(vm: AppViewModel, onBack: () -> Unit, onNext: () -> Unit, start: String, onBackToScan: () -> Unit) {
    val d = vm.draft
    // start must be an IdStep name, because valueOf throws on anything else. rememberSaveable
    // keeps the step across configuration changes.
    var step by rememberSaveable { mutableStateOf(IdStep.valueOf(start)) }
    val last = step == IdStep.entries.last()
    // Back from step 0 leaves the wizard, and from any other step moves back one. The app bar's
    // back action uses the same lambda.
    val back = { if (step.ordinal == 0) onBack() else step = IdStep.entries[step.ordinal - 1] }
    Scaffold(
        topBar = { AppBar(step.titleFor(d.colonial), back, "Step ${step.ordinal + 1} of ${IdStep.entries.size}") },
        bottomBar = {
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A draft made from a scan carries the scan's note (see AppViewModel.draftFromScan).
                if (d.notes.startsWith("Camera scan")) {
                    OutlinedButton(onClick = onBackToScan, modifier = Modifier.weight(1f)) { Text("Back to scan") }
                }
                // On the last step the button reads See estimate and calls onNext instead of
                // advancing.
                Button(
                    onClick = { if (last) onNext() else step = IdStep.entries[step.ordinal + 1] },
                    modifier = Modifier.weight(1f),
                ) { Text(if (last) "See estimate" else "Next") }
            }
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp).verticalScroll(rememberScrollState())
        ) {
            // Each step returns early with a hint when the choices it depends on are missing.
            when (step) {
                IdStep.COIN -> CoinStep(vm, d)
                IdStep.MINT -> MintStep(vm, d)
                IdStep.GRADE -> GradeStep(vm, d)
                IdStep.VARIETY -> VarietyStep(vm, d)
                IdStep.ERRORS -> ErrorsStep(vm, d)
                IdStep.PHOTOS -> PhotosStep(vm, d)
            }
        }
    }
}

/**
 * Small secondary-colour text used for hints inside the steps.
 */
@Composable
private fun Muted(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

@Composable
private fun CoinStep(vm: AppViewModel, d: IdentifyDraft) {
    // Setting or clearing the series also clears the mint, key date and variety, which are chosen
    // within a series.
    val pickSeries = { id: String? -> d.seriesId = id; d.mint = null; d.keyDateLabel = null; d.varietyId = null }
    Choices {
        for ((colonial, label) in listOf(false to "US coins", true to "Colonial")) {
            // Switching between US and colonial clears the denomination and the series.
            FilterChip(d.colonial == colonial, { d.colonial = colonial; d.denomId = null; pickSeries(null) }, { Text(label) })
        }
    }
    SectionTitle("Denomination")
    Choices {
        for (den in vm.seed.denominationsFor(d.colonial)) {
            FilterChip(d.denomId == den.id, { d.denomId = den.id; pickSeries(null) }, { Text(den.name) })
        }
    }
    SectionTitle("Year")
    // Non-digits are dropped, and input stops at four digits.
    OutlinedTextField(
        value = d.yearText,
        onValueChange = { d.yearText = it.filter(Char::isDigit).take(4) },
        label = { Text("Year on the coin") },
        singleLine = true,
    )
    SectionTitle("Series")
    val year = d.year
    val den = d.denomId
    // Series options need both a denomination and a year; until then the step stops after the
    // hint.
    if (den == null || year == null) {
        Muted("Choose the denomination and type the year.")
        return
    }
    val options = vm.seed.seriesForYear(den, year)
    // A series that no longer fits is dropped; a single fit is picked for the user.
    LaunchedEffect(den, year) {
        // If the chosen series is missing from the options, it is replaced by the only option, or
        // by null when there are none or several. For example, options [A] select A, while [A, B]
        // clear the choice.
        if (d.seriesId !in options.map { it.id }) pickSeries(options.singleOrNull()?.id)
    }
    // When no series fits, the hint shows and the chip row below stays empty.
    if (options.isEmpty()) Muted("No ${vm.seed.denom(den).name} series covers $year.")
    Choices {
        for (s in options) FilterChip(d.seriesId == s.id, { pickSeries(s.id) }, { Text("${s.name} (${s.yearStart}–${s.yearEnd})") })
    }
}

@Composable
private fun MintStep(vm: AppViewModel, d: IdentifyDraft) {
    // An empty option list stops the step with a hint.
    val options = vm.mintOptions(d)
    if (options.isEmpty()) {
        Muted("Choose the coin and year first.")
        return
    }
    // Shows where the chosen series carries its mint mark.
    d.seriesId?.let { Muted(vm.seed.series(it).mintMarkLocation) }
    Choices {
        for (m in options) {
            // A positive count from specialsFor adds a star and the number to the chip, for
            // example ★2. A count of zero adds nothing.
            val specials = vm.specialsFor(d, m)
            FilterChip(
                d.mint == m,
                { d.mint = m; d.keyDateLabel = null; d.varietyId = null },
                { Text(vm.seed.mintLabel(m) + if (specials > 0) "  ★$specials" else "") },
            )
        }
    }
}

@Composable
private fun GradeStep(vm: AppViewModel, d: IdentifyDraft) {
    Choices {
        // Grade chips come from the seed's grade list, and each chip stores its code in the draft.
        for (g in vm.seed.grades.grades) FilterChip(d.gradeCode == g.code, { d.gradeCode = g.code }, { Text(g.code) })
    }
    // The name and hint appear only for the chosen grade, and nothing shows when no grade is
    // chosen.
    vm.seed.grades.grades.firstOrNull { it.code == d.gradeCode }?.let { LabeledText(it.name, it.hint) }
}

@Composable
private fun VarietyStep(vm: AppViewModel, d: IdentifyDraft) {
    // Key dates and varieties are looked up by series, year and mint, so all three must be set.
    val s = d.seriesId; val y = d.year; val m = d.mint
    if (s == null || y == null || m == null) {
        Muted("Choose the coin, year and mint first.")
        return
    }
    val keys = vm.seed.keyDatesFor(s, y, m)
    val varieties = vm.seed.varietiesFor(s, y, m)
    if (keys.isEmpty() && varieties.isEmpty()) Muted("No key date or known variety for this year and mint.")
    Choices {
        // None is selected when neither a key date nor a variety is set. The choices are
        // exclusive, so each chip clears the other field.
        FilterChip(d.keyDateLabel == null && d.varietyId == null, { d.keyDateLabel = null; d.varietyId = null }, { Text("None") })
        for (k in keys) FilterChip(d.keyDateLabel == k.label, { d.keyDateLabel = k.label; d.varietyId = null }, { Text(k.label) })
        for (v in varieties) FilterChip(d.varietyId == v.id, { d.varietyId = v.id; d.keyDateLabel = null }, { Text(v.name) })
    }
    // Only a chosen variety shows how to spot it; key dates have no such text here.
    varieties.firstOrNull { it.id == d.varietyId }?.let { LabeledText("How to spot it", it.howToSpot) }
}

@Composable
private fun ErrorsStep(vm: AppViewModel, d: IdentifyDraft) {
    // Without a denomination the applicable list is empty. Otherwise errors are filtered by
    // denomination, series and year.
    val applicable = d.denomId?.let { vm.seed.errorsFor(it, d.seriesId, d.year) }.orEmpty()
    // An error chosen elsewhere (from the catalogue) stays listed even if the coin changed.
    val ids = (d.errorIds + applicable.map { it.id }).distinct()
    if (ids.isEmpty()) Muted("Choose the denomination first to see the errors that apply.")
    Choices {
        for (id in ids) {
            FilterChip(
                id in d.errorIds,
                { if (id in d.errorIds) d.errorIds.remove(id) else d.errorIds.add(id) },
                { Text(id.seedErrorName(vm)) },
                leadingIcon = { ErrorIllustration(vm.seed.error(id).illustration, Modifier.size(24.dp)) },
            )
        }
    }
}

@Composable
private fun PhotosStep(vm: AppViewModel, d: IdentifyDraft) {
    // The preview contract gives a bitmap, or null when the user cancels. Both launchers pass a
    // non-null result to vm.addPhoto.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        bmp?.let { vm.addPhoto(it) }
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { vm.addPhoto(it) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // TakePicturePreview takes no input, so null is passed.
        OutlinedButton(onClick = { camera.launch(null) }) { Text("Take photo") }
        OutlinedButton(onClick = { gallery.launch("image/*") }) { Text("From gallery") }
    }
    // One thumbnail for each stored photo path in the draft.
    Choices { for (p in d.photoPaths) PhotoThumb(p) }
    SectionTitle("Notes")
    OutlinedTextField(d.notes, { d.notes = it }, Modifier.fillMaxWidth(), label = { Text("Notes") })
}
