/*
 * Drives the group scan from the state in vm.group. When there is no result, or the user asks for
 * a new shot, it shows the capture pane; otherwise it shows the annotated photo, the hit cards,
 * the plain dates and the filtered coin rows. Camera permission is kept in local state, set from
 * the request result and rechecked on every resume. Shot or picked images go to the view model for
 * processing. dialogFor holds the outlined coin whose date is being typed, and the hit-settings
 * dialog sends its changes back through vm.updateHitSettings.
 */
package com.dalrono.coinvalue.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalrono.coinvalue.AppViewModel
import com.dalrono.coinvalue.data.CoinRow
import com.dalrono.coinvalue.data.ConfirmedCoin
import com.dalrono.coinvalue.data.GroupDate
import com.dalrono.coinvalue.data.HitSettings
import com.dalrono.coinvalue.data.IdBucket
import kotlinx.coroutines.launch

/**
 * Group scan: shoot or pick a photo of many coins, then the photo with its boxes, the hits, and
 * one row per coin to confirm, add to the collection or export.
 */
@Composable
fun GroupScanScreen(vm: AppViewModel, onBack: () -> Unit, onAddIndividual: () -> Unit) {
    // All scan state is read from vm.group: result, rows, progress, phase, the selection, typed
    // dates and added keys.
    val g = vm.group
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Starts in capture mode only when no result exists yet, so entering the screen with an
    // earlier result shows that result.
    val capturing = remember { mutableStateOf(g.result == null) }
    // Index of the outlined coin whose date is being typed, or null when no date panel is open.
    val dialogFor = remember { mutableStateOf<Int?>(null) }
    var settingsOpen by remember { mutableStateOf(false) }
    var filter by remember { mutableStateOf(RowFilter.ALL) }
    var addedNote by remember { mutableStateOf<String?>(null) }
    // remember checks the system feature once, when the screen first composes.
    val hasCamera = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    // A lambda rather than a value, so it can be checked again at start and on every resume.
    val granted = { ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED }
    val cameraPermissionGranted = remember { mutableStateOf(granted()) }
    // Turns true after the first answer to the permission request, and is passed to the capture
    // pane with the granted state.
    val permissionAsked = remember { mutableStateOf(false) }
    // The launcher callback stores the user's answer and records that the request was made.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        cameraPermissionGranted.value = it
        permissionAsked.value = true
    }
    // The permission may be changed in system settings while the app is away.
    val owner = LocalLifecycleOwner.current
    // Keyed on the owner. Cleanup is delegated to LifecycleObserverDisposable, which receives both
    // the owner and the observer.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) cameraPermissionGranted.value = granted() }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(owner, observer)
    }
    // A null uri, from a cancelled picker, does nothing. Otherwise the image is processed in the
    // screen's coroutine scope, and processPickedImage is given the capturing state.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { processPickedImage(g, vm, context, uri, capturing) }
    }
    val onGallery = { gallery.launch("image/*") }
    val onSettings = { settingsOpen = true }
    // Closing a scan from a date card hands that date to the view model, then moves to the
    // single-coin scan.
    val onCloseScan = { d: GroupDate -> vm.closeScanFrom(d); onAddIndividual() }
    val result = g.result
    // The capture pane shows group.error itself.
    val showCapture = capturing.value || (result == null && !g.busy)
    // Runs whenever dialogFor changes. Opening the panel scrolls to item 0, the status item that
    // holds the panel.
    LaunchedEffect(dialogFor.value) { if (dialogFor.value != null) listState.animateScrollToItem(0) }

    Scaffold(topBar = { AppBar("Group scan", onBack, "Many coins in one photo") }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item("status") {
                // The panel's onDone closes it by clearing dialogFor.
                dialogFor.value?.let { circle -> ManualDatePanel(vm, circle) { dialogFor.value = null } }
                if (g.busy) {
                    Text(g.phase)
                    // progress is a (done, total) pair, so 3 of 12 fills a quarter of the bar.
                    // With total 0 the bar is indeterminate, which also avoids dividing by zero.
                    val (done, total) = g.progress
                    if (total > 0) LinearProgressIndicator({ done / total.toFloat() }, Modifier.fillMaxWidth())
                    else LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                // In capture mode, advice and errors are hidden here. When the capture pane is
                // showing because no result exists, the error is left to that pane.
                if (!capturing.value) {
                    g.advice?.let { DisclaimerCard(it) }
                    if (!showCapture) g.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
            if (showCapture) {
                item("capture") {
                    // A new photo leaves capture mode before processing starts. The last argument,
                    // a way back to the results, is given only when an earlier result exists.
                    GroupCapturePaneItem(
                        hasCamera, { bmp -> capturing.value = false; vm.processGroup(bmp) }, g,
                        cameraPermissionGranted, permissionLauncher, context, permissionAsked,
                        onGallery, onSettings, if (result != null) ({ capturing.value = false }) else null,
                    )
                }
            } else if (result != null) {
                val hits = result.hits
                val plain = result.plain
                // This helper and the two that follow return a composable that is invoked at once
                // with the item scope.
                item("image") { ResultsPaneImageItem(g, vm, result, hits, plain, scope, listState, dialogFor)(this) }
                // The first callback switches back to capture mode for a new shot.
                item("hits") { ResultsPaneHitsItem(hits, { capturing.value = true }, onGallery, onSettings)(this) }
                // Hits are keyed by their position, so keys stay unique even when two hits share a
                // label. The card numbers start at 1.
                itemsIndexed(hits, key = { i, _ -> "hit$i" }) { i, d ->
                    DateCard(i + 1, d, d == g.selected, ResultsPaneSelectAction(d, g, hits, scope, listState)) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { DateButtons(onCloseScan, d, dialogFor)(this) }
                    }
                }
                item("plain") {
                    SectionTitle("Also read (${result.readCount} dates read, ${plain.size} plain)")
                    Choices {
                        // Tapping a plain date passes it to select along with the hit list, scope
                        // and list state, the same inputs the hit cards' select action gets.
                        for (d in plain) FilterChip(d == g.selected, { select(g, hits, scope, listState, d) }, { Text(d.label) })
                    }
                    result.outlineNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
                item("rowsHeader") {
                    SectionTitle("Coins (${g.rows.size})")
                    Choices {
                        for (f in RowFilter.entries) FilterChip(filter == f, { filter = f }, { Text(f.label) })
                    }
                }
                // The filter only changes which rows are shown. The header count, the add count
                // and export all use the full g.rows.
                val rows = g.rows.filter {
                    when (filter) {
                        RowFilter.ALL -> true
                        RowFilter.HITS -> it.isHit
                        RowFilter.PROBABLE -> it.probable
                        RowFilter.UNKNOWN -> it.bucket == IdBucket.UNKNOWN
                    }
                }
                // Row keys come from vm.rowKey, the same key the added set uses, so a row keeps
                // its identity when the filter changes.
                items(rows, key = { "row" + vm.rowKey(it) }) { CoinRowCard(vm, it) }
                item("actions") {
                    // Counts the rows that may be bulk-added and are not in g.added yet. For
                    // example, 5 eligible rows with 2 already added shows Add 3, and the button is
                    // disabled at 0.
                    val addable = g.rows.count { it.canBulkAdd && vm.rowKey(it) !in g.added }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The note reports the number that vm.addRows returns for the full row
                        // list.
                        Button(onClick = { addedNote = "Added ${vm.addRows(g.rows)} to the collection." }, enabled = addable > 0) {
                            Text("Add $addable to collection")
                        }
                        // If exportIntent returns null, nothing is started.
                        OutlinedButton(onClick = { vm.exportIntent(g.rows)?.let(context::startActivity) }, enabled = g.rows.isNotEmpty()) {
                            Text("Export")
                        }
                    }
                    addedNote?.let { Text(it) }
                    OutlinedButton(onClick = onAddIndividual) { Text("Scan one coin close up") }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and is drawn over it while settingsOpen is true.
    if (settingsOpen) HitSettingsDialog(vm) { settingsOpen = false }
}

/**
 * A hit card: the selected hit is tinted with surfaceVariant, and a typed date is marked in the
 * title. Each reason is listed with its kind label, and the actions slot goes below them.
 */
@Composable
private fun DateCard(n: Int, d: GroupDate, selected: Boolean, onClick: () -> Unit, actions: @Composable () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = if (selected) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant) else CardDefaults.cardColors(),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("#$n  ${d.label}" + if (d.manual) " (typed)" else "", fontWeight = FontWeight.SemiBold, color = GoldLight)
            d.reasons.forEach { Text("${it.kind.label}: ${it.text}", style = MaterialTheme.typography.bodySmall) }
            actions()
        }
    }
}

/** One coin: what it probably is, its hits, and confirm / correct. */
@Composable
private fun CoinRowCard(vm: AppViewModel, row: CoinRow) {
    // A local toggle for the correction chips. It resets when the card leaves composition, for
    // example when it is scrolled away.
    var correcting by remember { mutableStateOf(false) }
    // A row counts as added when its key is in vm.group.added. The status text shows Added first,
    // then Confirmed, then the bucket label.
    val added = vm.rowKey(row) in vm.group.added
    // mergeDescendants makes accessibility services read the card's texts as one unit.
    Card(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${row.n}. ${row.title}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Text(if (added) "Added" else if (row.confirmed) "Confirmed" else row.bucket.label, color = GoldLight)
            }
            Text(row.subtitle, style = MaterialTheme.typography.bodySmall)
            (row.reasons.map { it.text } + row.notes).forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val body = row.bodyId
                // Undo passes null to clear the confirmation. Confirm appears only when a body has
                // been identified, and it copies the row's year, mint and series.
                if (row.confirmed) TextButton(onClick = { vm.confirmCoin(row, null) }) { Text("Undo") }
                else if (body != null) TextButton(onClick = { vm.confirmCoin(row, ConfirmedCoin(body, row.year, row.mint, row.seriesId)) }) { Text("Confirm") }
                TextButton(onClick = { correcting = !correcting }) { Text("Correct") }
            }
            if (correcting) {
                Choices {
                    for (b in vm.seed.coinSpecs.bodies) {
                        // Picking a body also picks a series, but only when exactly one series of
                        // that body fits the year; otherwise the series is null.
                        FilterChip(row.bodyId == b.id, {
                            val series = vm.seriesChoices(b.id, row.year).singleOrNull()?.id
                            vm.confirmCoin(row, ConfirmedCoin(b.id, row.year, row.mint, series))
                        }, { Text(b.label) })
                    }
                }
                // Series chips appear only once the row has a body.
                val body = row.bodyId
                if (body != null) Choices {
                    for (s in vm.seriesChoices(body, row.year)) {
                        FilterChip(row.seriesId == s.id, { vm.confirmCoin(row, ConfirmedCoin(body, row.year, row.mint, s.id)) }, { Text(s.name) })
                    }
                }
            }
        }
    }
}

/**
 * The date of one outlined coin, typed by the user; Clear removes a typed date. It opens at the
 * top of the list, where the list scrolls to show it.
 */
@Composable
private fun ManualDatePanel(vm: AppViewModel, circle: Int, onDone: () -> Unit) {
    // An existing typed date for this circle fills in the fields and adds the Clear button.
    val existing = vm.group.manual[circle]
    // Keyed on circle, so opening the panel for another coin resets both fields.
    var year by remember(circle) { mutableStateOf(existing?.year?.toString() ?: "") }
    var mint by remember(circle) { mutableStateOf(existing?.mint ?: "") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("Date of coin ${circle + 1}", fontWeight = FontWeight.SemiBold)
            // Only digits are kept, at most four, so a19b64x becomes 1964.
            OutlinedTextField(year, { year = it.filter(Char::isDigit).take(4) }, label = { Text("Year") }, singleLine = true)
            // The mint mark is uppercased and cut to two characters.
            OutlinedTextField(mint, { mint = it.uppercase().take(2) }, label = { Text("Mint mark (blank if none)") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Set date is enabled only at four digits, so toIntOrNull succeeds here. A blank
                // mint is saved as null, and the panel closes either way.
                Button(onClick = {
                    year.toIntOrNull()?.let { vm.setManualDate(circle, it, mint.ifBlank { null }) }
                    onDone()
                }, enabled = year.length == 4) { Text("Set date") }
                if (existing != null) TextButton(onClick = { vm.clearManualDate(circle); onDone() }) { Text("Clear date") }
                TextButton(onClick = onDone) { Text("Cancel") }
            }
        }
    }
}

/** Which kinds of hits to show; each change re-analyses the group. */
@Composable
private fun HitSettingsDialog(vm: AppViewModel, onDone: () -> Unit) {
    // s is read once per composition for the checkbox states. Each toggle applies its flip to
    // vm.hitSettings as it is at click time.
    val s = vm.hitSettings
    // Each entry pairs a label with its current value and a function that flips only that one
    // field.
    val options: List<Triple<String, Boolean, (HitSettings) -> HitSettings>> = listOf(
        Triple("Key dates", s.keys) { it.copy(keys = !it.keys) },
        Triple("Varieties", s.varieties) { it.copy(varieties = !it.varieties) },
        Triple("Silver", s.silver) { it.copy(silver = !it.silver) },
        Triple("Wheat cents", s.wheat) { it.copy(wheat = !it.wheat) },
        Triple("Worth a look", s.notes) { it.copy(notes = !it.notes) },
        Triple("Every coin before 1965", s.allPre1965) { it.copy(allPre1965 = !it.allPre1965) },
        Triple("Colonial", s.colonial) { it.copy(colonial = !it.colonial) },
    )
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Hits to show") },
        text = {
            Column {
                for ((label, on, flip) in options) {
                    Row(
                        Modifier.fillMaxWidth().toggleable(on) { vm.updateHitSettings(flip(vm.hitSettings)) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null callback makes the checkbox show the state only, so taps land on
                        // the row.
                        Checkbox(on, null)
                        Text(label)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDone) { Text("Done") } },
    )
}
