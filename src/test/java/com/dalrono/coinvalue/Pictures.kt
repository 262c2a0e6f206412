package com.dalrono.coinvalue

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import org.robolectric.Shadows.shadowOf

/** A coin drawn for a test: a disc of [color] with text lines printed across it. */
data class Disc(val cx: Float, val cy: Float, val r: Float, val color: Int, val lines: List<String>)

val COPPER = Color.rgb(222, 160, 110)
val SILVER = Color.rgb(170, 170, 178)

/** A photo of [discs] on a light table, written as PNG to a temp file. */
fun photo(w: Int, h: Int, vararg discs: Disc): File {
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(Color.rgb(245, 245, 240))
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(10, 10, 10); typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
    }
    for (d in discs) {
        fill.color = d.color
        c.drawCircle(d.cx, d.cy, d.r, fill)
        // a raised rim, a little darker than the field
        val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = d.r * 0.06f
            color = Color.rgb(Color.red(d.color) * 4 / 5, Color.green(d.color) * 4 / 5, Color.blue(d.color) * 4 / 5)
        }
        c.drawCircle(d.cx, d.cy, d.r * 0.94f, rim)
        text.textSize = d.r * 0.2f
        val step = text.textSize * 1.2f
        var y = d.cy - step * (d.lines.size - 1) / 2 + text.textSize / 3
        for (line in d.lines) { c.drawText(line, d.cx, y, text); y += step }
    }
    val f = File.createTempFile("photo", ".png")
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return f
}

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The app's one view-model, as the screens share it. */
val AppRule.vm: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

/** Answers the activity's pending gallery (or camera) request with [data]. */
fun <A : ComponentActivity> AndroidComposeTestRule<ActivityScenarioRule<A>, A>.answerRequest(data: Intent?) {
    val sa = shadowOf(activity)
    val req = sa.nextStartedActivityForResult
    sa.receiveResult(req.intent, Activity.RESULT_OK, data)
}

fun <A : ComponentActivity> AndroidComposeTestRule<ActivityScenarioRule<A>, A>.pickFile(f: File) =
    answerRequest(Intent().setData(Uri.fromFile(f)))

/** Waits (up to [ms]) for [text] to show. */
fun <A : ComponentActivity> AndroidComposeTestRule<ActivityScenarioRule<A>, A>.awaitText(text: String, ms: Long = 60_000) =
    waitUntil(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Asserts that [count] nodes carry [description]. */
fun AppRule.onAllNodesWithContentDescriptionCount(description: String, count: Int) =
    org.junit.Assert.assertEquals(count, onAllNodes(androidx.compose.ui.test.hasContentDescription(description)).fetchSemanticsNodes().size)

/** Scrolls the screen's list until a node with [text] is composed and shown. */
fun AppRule.scrollToText(text: String) =
    onNode(androidx.compose.ui.test.hasScrollAction())
        .performScrollToNode(androidx.compose.ui.test.hasText(text, substring = true))

/**
 * Robolectric can hand a new test the collection that an earlier test in the same class saved
 * (its application data paths are cached across tests), so tests that count coins start empty.
 */
fun AppRule.emptyCollection() = runOnIdle { vm.saved.toList().forEach { vm.delete(it.id) } }
