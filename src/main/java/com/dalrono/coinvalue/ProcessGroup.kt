package com.dalrono.coinvalue

import android.graphics.Bitmap
import com.dalrono.coinvalue.data.CaptureAdvice
import com.dalrono.coinvalue.data.GroupScanner
import com.dalrono.coinvalue.scan.GroupReader
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a group photo: finds coin outlines, reads dates across the photo and
 * analyzes them. Progress, results and errors land on [g].
 */
internal suspend fun AppViewModel.processGroup(g: GroupState, source: Bitmap) {
    try {
        val img = withContext(Dispatchers.Default) { scaleDownImage(source) }
        g.imageW = img.width
        g.imageH = img.height
        g.image = withContext(Dispatchers.Default) { scaleToImageBitmap(img) }

        val grp = GroupReader(reader)

        // Rough outline pass; where the coins sit narrows the region the date read covers.
        g.phase = "Finding coin outlines…"
        val pre = withContext(Dispatchers.Default) { findCoinOutlinesUnscaled(img) }
        val region = pre?.circles?.let { CaptureAdvice.cluster(it, img.width, img.height) }

        g.phase = "Reading dates across the photo…"
        val obs = grp.read(img, region = region) { d, t -> g.progress = d to t }
            .toMutableList()

        // Outline pass sized by the median glyph height of the dates read.
        g.phase = "Finding coin outlines…"
        // Clears counts left over from the date read.
        g.progress = 0 to 0
        val observed = GroupScanner.medianCharSize(obs, currentYear)
        val sized = withContext(Dispatchers.Default) { findCoinOutlinesOrEmpty(img, observed) }
        val sizedAnalysis = GroupScanner.analyze(
            seed, obs, hitSettings, currentYear, honorees, seed.groupScan,
            sized.circles,
        )
        // Tracks the analysis matching the chosen outlines, so unread coin indices line up with
        // work.circles.
        var taken = sizedAnalysis
        // If the sized outlines went unused, try the rough ones instead.
        val work = if (sizedAnalysis.outlinesUsed || observed == null) sized
        else pre?.let { rough ->
            val roughAnalysis = GroupScanner.analyze(
                seed, obs, hitSettings, currentYear, honorees, seed.groupScan,
                rough.circles,
            )
            // When the rough outlines are used, both their analysis and their outlines are kept
            // together.
            if (roughAnalysis.outlinesUsed) { taken = roughAnalysis; rough }
            else if (sized.w == 0) rough  // sized detection found nothing: adopt the rough outlines
            else sized
        } ?: sized
        val circles = work.circles
        g.colors = work.colors
        g.work = work

        // Second pass over outlined-but-unread coins.
        val coins = taken.unreadCircles.take(MAX_SECOND_LOOK).map { circles[it] }
        // Indices in unreadCircles belong to the analysis in taken; this check skips the pass when
        // the rough outlines were adopted without being used.
        if (taken.outlinesUsed && coins.isNotEmpty()) {
            g.phase = "Second look at ${coins.size} unread coin${if (coins.size == 1) "" else "s"}…"
            obs.addAll(grp.readCrops(img, coins) { d, t -> g.progress = d to t })
        }

        // Set after the second pass so analyzeGroup sees the crop reads too.
        g.obs = obs
        g.circles = circles
        analyzeGroup()

        // Falls back to the rough outlines for capture advice when the sized pass found no
        // circles.
        val shown = if (circles.isEmpty()) pre?.circles ?: emptyList() else circles
        g.advice = CaptureAdvice.nudge(shown, img.width, img.height, g.result?.dates?.size ?: 0)

        if (g.result?.dates.isNullOrEmpty()) {
            g.error = "No dates read. Try brighter, even light, coins flat and not touching, and the phone held parallel and closer."
        }
    } catch (_: OutOfMemoryError) {
        g.error = "That photo is too large for this phone. Try fewer coins or a lower camera resolution."
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        g.error = "Couldn't read that photo (${t.message ?: t.javaClass.simpleName})."
    } finally {
        // Runs on success and on every caught failure.
        g.busy = false
    }
}
