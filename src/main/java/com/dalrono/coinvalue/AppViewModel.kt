package com.dalrono.coinvalue

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalrono.coinvalue.data.CloseScan
import com.dalrono.coinvalue.data.CoinColor
import com.dalrono.coinvalue.data.CoinIdent
import com.dalrono.coinvalue.data.CoinIdentifier
import com.dalrono.coinvalue.data.CoinInput
import com.dalrono.coinvalue.data.CoinList
import com.dalrono.coinvalue.data.CoinObs
import com.dalrono.coinvalue.data.CoinRow
import com.dalrono.coinvalue.data.CollectionStore
import com.dalrono.coinvalue.data.ColorFeature
import com.dalrono.coinvalue.data.ConfirmedCoin
import com.dalrono.coinvalue.data.Estimator
import com.dalrono.coinvalue.data.GroupDate
import com.dalrono.coinvalue.data.GroupScanner
import com.dalrono.coinvalue.data.HitSettings
import com.dalrono.coinvalue.data.ManualDate
import com.dalrono.coinvalue.data.OcrParser
import com.dalrono.coinvalue.data.SavedCoin
import com.dalrono.coinvalue.data.ScanResolver
import com.dalrono.coinvalue.data.ScanSide
import com.dalrono.coinvalue.data.Seed
import com.dalrono.coinvalue.data.Series
import com.dalrono.coinvalue.data.SeriesRules
import com.dalrono.coinvalue.scan.CoinOutlines
import com.dalrono.coinvalue.scan.TextReader
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch

/** View-model: owns the seed, the saved collection, and the in-progress
 *  identify draft. Persistence and estimation live in separate classes. */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    val seed: Seed = Seed.load(app)
    internal val store = CollectionStore(app)
    private val prefs = app.getSharedPreferences("group_scan", Context.MODE_PRIVATE)

    var draft by mutableStateOf(IdentifyDraft())
        private set

    val saved = mutableStateListOf<SavedCoin>().apply {
        addAll(store.load().sortedWith(SavedCoinCreatedAtDescending()))
    }

    /** Honoree pairs from the seed, passed to the OCR parser and group scanner. */
    internal val honorees: List<Pair<String, String>> by lazy { OcrParser.honoreesFrom(seed) }

    val ider: CoinIdentifier by lazy { CoinIdentifier(seed) }

    /**
     * The year is read on every access, not cached.
     */
    val currentYear: Int
        get() = Calendar.getInstance().get(Calendar.YEAR)

    var scan by mutableStateOf(ScanState())
        private set

    fun newScan() { scan = ScanState() }

    // ---- Group scanning ----

    val group = GroupState()

    /**
     * Every setting defaults to true except allPre1965.
     */
    var hitSettings by mutableStateOf(
        HitSettings(
            keys = prefs.getBoolean("keys", true),
            varieties = prefs.getBoolean("varieties", true),
            silver = prefs.getBoolean("silver", true),
            wheat = prefs.getBoolean("wheat", true),
            notes = prefs.getBoolean("notes", true),
            allPre1965 = prefs.getBoolean("allPre1965", false),
            colonial = prefs.getBoolean("colonial", true),
        )
    )
        private set

    fun updateHitSettings(s: HitSettings) {
        hitSettings = s
        prefs.edit()
            .putBoolean("keys", s.keys).putBoolean("varieties", s.varieties)
            .putBoolean("silver", s.silver).putBoolean("wheat", s.wheat)
            .putBoolean("notes", s.notes).putBoolean("allPre1965", s.allPre1965)
            .putBoolean("colonial", s.colonial).apply()
        // The group is re-analysed under the new settings from the retained observations.
        analyzeGroup()
    }

    /** Recompute the group result and rows from the retained
     *  observations. No re-OCR. */
    internal fun analyzeGroup() {
        val g = group
        // Before any group scan there are no observations and no result, so there is nothing to
        // recompute.
        if (g.obs.isEmpty() && g.result == null) return
        val r = GroupScanner.analyze(
            seed, g.obs, hitSettings, currentYear, honorees, seed.groupScan,
            g.circles, g.manual.toMap(),
        )
        // The selection is cleared because row keys can change after the result is recomputed.
        g.selected = null
        val work = g.work
        // Centers of every found date, so the colour sampled near one date can keep clear of the
        // other dates' text.
        val avoid = r.dates.map { it.box.cx to it.box.cy }
        val looseColor: (GroupDate) -> ColorFeature? =
            { d -> colorFeatureFor(work, avoid, d) }
        // Gate with provisional rows, then build the list from the gated result.
        val gated = runCatching {
            CoinList.build(
                seed, ider, r, g.obs, g.colors, g.confirmed.toMap(), hitSettings,
                honorees, looseColor = looseColor,
            )
        }.getOrNull()?.let { runCatching { CoinList.gate(r, it) }.getOrNull() } ?: r
        g.result = gated
        // Rows are rebuilt from the gated result so they match g.result. If the build fails, the
        // list is emptied rather than left stale.
        g.rows = runCatching {
            CoinList.build(
                seed, ider, gated, g.obs, g.colors, g.confirmed.toMap(), hitSettings,
                honorees, looseColor = looseColor,
            )
        }.getOrDefault(emptyList())
    }

    private fun colorFeatureFor(
        work: CoinOutlines.Found?,
        avoid: List<Pair<Float, Float>>,
        d: GroupDate,
    ): ColorFeature? {
        // With no work image or a zero width there is nothing to sample.
        if (work == null || work.w == 0) return null
        return runCatching {
            // Date boxes are in observation coordinates and are multiplied by work.scale to land
            // on work's pixels. For example, cx 300 at scale 0.5 samples x 150.
            val s = work.scale
            CoinColor.nearText(
                work.px, work.w, work.h,
                d.box.cx * s, d.box.cy * s, d.box.charSize * s,
                avoid.map { (x, y) -> (x * s) to (y * s) },
            )
        }.getOrNull()
    }

    /** Key for a row within the current group result; falls back to its
     *  circle, or -1. */
    fun rowKey(row: CoinRow): Int =
        group.result?.let { CoinList.keyOf(row, it) }
            ?: (row.circle ?: -1)

    /** Records the user's confirmation for a row (null clears it). If the
     *  coin is circle-anchored but undated, the confirmed year is promoted
     *  to the per-circle override so the analysis inherits it. */
    fun confirmCoin(row: CoinRow, c: ConfirmedCoin?) {
        val k = rowKey(row)
        if (c == null) group.confirmed.remove(k) else group.confirmed[k] = c
        // The year is promoted only for a circle-anchored row with no read date. Rows that already
        // have a date keep it.
        if (c?.year != null && row.circle != null && row.date == null) {
            group.manual[row.circle] = ManualDate(c.year!!, c.mint)
        }
        analyzeGroup()
    }

    /** Series choices for a body and year, for the correction dropdown. */
    fun seriesChoices(bodyId: String, year: Int?): List<Series> =
        SeriesRules.resolve(seed, ider, bodyId, year, null, null).series

    /** Append the bulk-addable rows to the collection with an
     *  identification-only note. Rows that can't be bulk-added or were
     *  already added are skipped. Returns the number added. */
    fun addRows(rows: List<CoinRow>): Int {
        var n = 0
        for (r in rows) {
            val k = rowKey(r)
            // group.added holds row keys, so a row already added from this photo is skipped.
            // processGroup clears it for a new photo.
            if (!r.canBulkAdd || k in group.added) continue
            val sid = r.seriesId ?: continue
            val y = r.year ?: continue
            val series = seed.series(sid)
            // A mint is kept only if it is listed for the year, or for the series when the year
            // lists none. Otherwise the year's sole mint is used, else "".
            val mint = r.mint?.takeIf {
                val hits = series.mintsFor(y).ifEmpty { series.mints }
                it in hits
            } ?: series.mintsFor(y).singleOrNull() ?: ""
            val input = CoinInput(
                seed.denomOfSeries(sid).id,
                sid, y, mint, Estimator.DEFAULT_GRADE, gradeSet = false)
            val est = estimate(input)
            val conf = if (r.confirmed) "Confirmed" else r.bucket.label
            val coin = SavedCoin(
                id = UUID.randomUUID().toString(),
                createdAt = System.currentTimeMillis(),
                denomId = input.denomId, seriesId = sid, year = y, mint = mint,
                gradeCode = null,
                notes = "Added from a group scan (coin " + r.n + ": " + r.title + "; ID " + conf +
                    (r.composition?.let { "; " + it } ?: "") + "). Errors and varieties were not checked.",
                estLow = est.low, estHigh = est.high, seedVersion = seed.meta.seedVersion,
                source = "group", idConfidence = conf, idVersion = CoinList.ID_VERSION,
            )
            // Newest first, matching the order used at load.
            saved.add(0, coin)
            group.added.add(k)
            n++
        }
        // The store is written once, after the loop, and only if something was added.
        if (n > 0) store.save(saved.toList())
        return n
    }

    /** Share the rows as a CSV file plus a text summary. */
    fun exportIntent(rows: List<CoinRow> = group.rows): Intent? {
        // Null means there is nothing to export.
        if (rows.isEmpty()) return null
        val app = getApplication<Application>()
        val dir = File(app.cacheDir, "exports").apply { mkdirs() }
        // The file name has minute resolution with ASCII digits, so a second export within the
        // same minute overwrites the first.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US)
            .format(Date())
        val file = File(dir, "coins-$stamp.csv")
        file.writeText(CoinList.toCsv(seed, ider, rows))
        val uri = FileProvider.getUriForFile(
            app, app.packageName + ".fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Coins in this photo (${rows.size})")
            putExtra(Intent.EXTRA_TEXT,
                CoinList.toText(seed, rows))
            // This lets the receiving app read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, "Export coin list")
    }

    /** Resets the group state and runs the group scan of [source] in the
     *  background. */
    fun processGroup(source: Bitmap) {
        val g = group
        // A call made while a group scan is running is ignored.
        if (g.busy) return
        // Every piece of derived state is reset, including manual dates, confirmations and added
        // keys, so keys from the previous photo never carry over.
        g.busy = true; g.error = null; g.result = null; g.selected = null
        g.progress = 0 to 0; g.circles = emptyList(); g.advice = null
        g.manual.clear(); g.colors = emptyList(); g.work = null
        g.confirmed.clear(); g.rows = emptyList(); g.added.clear()
        g.phase = "Reading dates across the photo…"
        viewModelScope.launch {
            processGroup(g, source)
        }
    }

    fun setManualDate(circle: Int, year: Int, mint: String?) {
        group.manual[circle] = ManualDate(year, mint)
        analyzeGroup()
    }

    fun clearManualDate(circle: Int) {
        group.manual.remove(circle)
        analyzeGroup()
    }

    /** Start a close-up scan pre-filled with a found date's year,
     *  denomination and mint. */
    fun closeScanFrom(d: GroupDate) {
        // newScan replaces scan, so the assignments below go to the fresh state.
        newScan()
        scan.groupYear = d.year
        scan.groupLabel = d.label
        scan.yearText = d.year.toString()
        scan.denomId = d.denomHint?.denomId
        scan.mint = d.mint
        normalizeScan()
    }

    fun processScan(bitmap: Bitmap, side: ScanSide, cropToGuide: Boolean) {
        val s = scan
        // A call made while this scan is busy is ignored.
        if (s.busy) return
        s.busy = true
        s.error = null
        viewModelScope.launch {
            processScan(cropToGuide, s, side, bitmap)
        }
    }

    internal fun rescan(s: ScanState) {
        // Lines from all sides are combined in ScanSide entry order.
        val all = ScanSide.entries.flatMap { s.lines[it] ?: emptyList() }
        val parsed = OcrParser.parse(all, seed.ocrHints, currentYear, honorees)
        val sug = ScanResolver.suggest(seed, parsed)
        s.parsed = parsed; s.suggestion = sug
        // If the suggestion has no year, the existing text is kept.
        if (!s.yearEdited) s.yearText = sug.year?.toString() ?: s.yearText
        // Derive the identity from the new readings and the year just set.
        identifyScan(s)
        // Prefill editable fields, but never override what the user picked.
        if (!s.denomEdited) s.denomId = sug.denomId ?: s.denomId
        if (!s.seriesEdited) {
            // Prefill only if compatible with the (manual or suggested) year.
            val sid = sug.seriesId.takeIf {
                // s.year here reflects the yearText just set above. A suggested series that does
                // not cover it falls back to the current series.
                it != null && (s.year == null || seed.series(it).covers(s.year!!))
            } ?: s.seriesId
            s.seriesId = sid
        }
        if (!s.mintEdited) s.mint = sug.mint ?: s.mint
        // This runs after prefilling, so a series or mint that conflicts with the new year or
        // denomination is dropped.
        normalizeScan(s)
    }

    /** Keep the editable selection internally consistent and complete. */
    fun normalizeScan(s: ScanState = scan) {
        val y = s.year
        // A series must cover the year, and must not contradict the
        // chosen denomination.
        if (s.seriesId != null) {
            val ser = seed.series(s.seriesId!!)
            // A series is dropped if it does not cover the year, or if it belongs to a different
            // denomination than the one chosen.
            val conflicts = (y != null && !ser.covers(y)) ||
                (s.denomId != null && s.denomId != seed.denomOfSeries(s.seriesId!!).id)
            if (conflicts) s.seriesId = null
        }
        if (s.seriesId == null && y != null) {
            // A series is filled in only when exactly one fits the denomination and year. Several
            // candidates leave it null.
            seed.seriesForYear(s.denomId, y).singleOrNull()?.let { s.seriesId = it.id }
        }
        // Backfill the denomination only from the series card it owns.
        s.seriesId?.let { if (s.denomId == null) s.denomId = seed.denomOfSeries(it).id }
        val opts = scanMintOptions(s)
        // A mint is cleared only when there are known options and it is not among them. With
        // exactly one option, that option is auto-picked.
        if (s.mint != null && opts.isNotEmpty() && s.mint !in opts) s.mint = null
        if (s.mint == null && opts.size == 1) s.mint = opts[0]
    }

    /** Finds the coin in a scaled-down copy of the photo, recording the
     *  width used. */
    internal fun closeFind(img: Bitmap): CloseScan.Found {
        // The copy is scaled to 600. The returned Found carries the scaled width, so its
        // coordinates are relative to that width.
        val small = TextReader.scaleDown(img, 600)
        val sw = small.width; val sh = small.height
        val px = IntArray(sw * sh); small.getPixels(px, 0, sw, 0, 0, sw, sh)
        return CloseScan.find(ider, px, sw, sh)
            .copy(workW = sw)
    }

    /** Color of the guided close-up, read from a scaled-down copy. */
    internal fun scanColor(img: Bitmap): ColorFeature? {
        val small = TextReader.scaleDown(img, 400)
        val px = IntArray(small.width * small.height)
        small.getPixels(px, 0, small.width, 0, 0, small.width, small.height)
        return CoinColor.guide(px, small.width, small.height)
    }

    /** The coin identity from the current scan's readings, or null if
     *  there is nothing to go on. */
    fun scanIdent(s: ScanState = scan): CoinIdent? {
        val denomHint = s.parsed?.hints?.maxByOrNull { it.confidence }
        val date = s.year ?: s.parsed?.year?.value
        // A year the user edited counts as certain (1.0). Otherwise the parsed confidence is used,
        // or 0 when nothing was parsed.
        val dateConf = if (s.yearEdited) 1.0 else s.parsed?.year?.confidence ?: 0.0
        val close = s.close
        // A close-up's main color wins over the guided color.
        val color = close?.mainColor ?: s.color
        // With no hint, no date and no colour, no identification is attempted.
        if (denomHint == null && date == null && color == null) return null
        return runCatching {
            if (close != null)
                CloseScan.identify(
                    ider, close, color, denomHint, date, dateConf)
            else
                ider.identify(listOf(CoinObs(
                    0.0, color, denomHint, date,
                    if (date != null) dateConf else 0.0,
                ))).first()
        }.getOrNull()
    }

    fun identifyScan(s: ScanState = scan) { s.ident = scanIdent(s) }

    /** Mint letters offered for the scan's series: those struck in its
     *  year, else all of the series' mints. */
    fun scanMintOptions(s: ScanState = scan): List<String> {
        val series = s.seriesId?.let { seed.series(it) } ?: return emptyList()
        val y = s.year ?: return series.mints
        val narrowed = series.mintsFor(y)
        return narrowed.ifEmpty { series.mints }
    }

    /** Seed the Identify draft from the scan. Returns the screen to
     *  continue on: COIN, MINT or GRADE. */
    fun draftFromScan(): String {
        val s = scan
        // This replaces the draft, so any earlier Identify edits are discarded.
        newDraft()
        val d = draft
        d.yearText = s.yearText
        d.denomId = s.denomId
        d.seriesId = s.seriesId
        d.mint = s.mint
        // A colonial flag comes from the series when there is one, otherwise from a year before
        // 1793.
        d.colonial = if (s.seriesId != null) seed.isColonialSeries(s.seriesId!!)
        else d.year?.let { it < OcrParser.MIN_YEAR } ?: false
        d.photoPaths.addAll(s.photos)
        d.notes = "Camera scan read: " +
            (s.parsed?.year?.let { "year ${it.value}" } ?: "no year") +
            (s.parsed?.mint?.let { ", mint ${it.value}" } ?: ", no mint letter") +
            " (confirmed/edited before saving)."
        // COIN is returned when the series or year is missing or the series does not cover the
        // year. MINT is returned when only the mint is missing.
        val complete = d.seriesId != null && d.year != null && seed.series(d.seriesId!!).covers(d.year!!)
        return if (!complete) "COIN" else if (d.mint == null) "MINT" else "GRADE"
    }

    override fun onCleared() {
        // Errors while closing the reader during teardown are ignored.
        try { readerInstance?.close() } catch (_: Throwable) {}
    }

    private var readerInstance: TextReader? = null

    /** Created on first use and closed in [onCleared]. */
    internal val reader: TextReader
        get() = readerInstance ?: TextReader().also { readerInstance = it }

    // ---- Identify draft ----

    fun newDraft(prefillErrorId: String? = null) {
        draft = IdentifyDraft().apply {
            if (prefillErrorId != null) errorIds.add(prefillErrorId)
        }
    }

    /** Mint letters for the draft's series and year; all of the series'
     *  mints if none are listed for the year. */
    fun mintOptions(d: IdentifyDraft = draft): List<String> {
        val seriesId = d.seriesId ?: return emptyList()
        val year = d.year ?: return seed.series(seriesId).mints
        return seed.series(seriesId).mintsFor(year).ifEmpty { seed.series(seriesId).mints }
    }

    /** Count of key dates + varieties for a year+mint. */
    fun specialsFor(d: IdentifyDraft, mint: String): Int {
        val seriesId = d.seriesId ?: return 0
        val year = d.year ?: return 0
        return seed.keyDatesFor(seriesId, year, mint).size + seed.varietiesFor(seriesId, year, mint).size
    }

    fun estimate(input: CoinInput) = Estimator.estimate(seed, input)

    // ---- Photos ----
    fun addPhoto(bitmap: Bitmap) { draft.photoPaths.add(store.savePhoto(bitmap)) }
    /**
     * When the import returns null, no path is added.
     */
    fun addPhoto(uri: Uri) { store.importPhoto(uri)?.let { draft.photoPaths.add(it) } }

    // ---- Save ----

    /** Saves the current draft. Returns the saved coin, or null if required
     *  fields (see [IdentifyDraft.toInput]) are missing. */
    fun saveDraft(): SavedCoin? {
        val input = draft.toInput() ?: return null
        val est = estimate(input)
        val coin = SavedCoin(
            id = UUID.randomUUID().toString(),
            createdAt = System.currentTimeMillis(),
            denomId = input.denomId,
            seriesId = input.seriesId,
            year = input.year,
            mint = input.mint,
            gradeCode = input.gradeCode,
            keyDateLabel = input.keyDateLabel,
            varietyId = input.varietyId,
            errorIds = input.errorIds,
            notes = draft.notes,
            photoPaths = draft.photoPaths.toList(),
            estLow = est.low,
            estHigh = est.high,
            seedVersion = seed.meta.seedVersion,
            source = if (draft.notes.startsWith("Camera scan")) "scan" else "identify",
        )
        saved.add(0, coin)
        // The whole list is persisted on each save, newest first.
        store.save(saved.toList())
        return coin
    }

    fun delete(id: String) {
        saved.removeAll { it.id == id }
        store.save(saved.toList())
    }

    /**
     * A coin with no grade is estimated at VG-8 with gradeSet false.
     */
    fun savedInput(c: SavedCoin) = CoinInput(
        denomId = c.denomId,
        seriesId = c.seriesId,
        year = c.year,
        mint = c.mint,
        gradeCode = c.gradeCode ?: Estimator.DEFAULT_GRADE,
        keyDateLabel = c.keyDateLabel,
        varietyId = c.varietyId,
        errorIds = c.errorIds,
        gradeSet = c.gradeCode != null,
    )

    fun setGrade(id: String, code: String) {
        val i = saved.indexOfFirst { it.id == id }
        // An unknown id is ignored.
        if (i < 0) return
        val updated = saved[i].copy(gradeCode = code)
        val est = estimate(savedInput(updated))
        // Low and high are re-estimated from the new grade before saving.
        saved[i] = updated.copy(estLow = est.low, estHigh = est.high)
        store.save(saved.toList())
    }
}

/** Cap on the second look. */
internal const val MAX_SECOND_LOOK = 80
