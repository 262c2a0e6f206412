package com.dalrono.coinvalue.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import com.dalrono.coinvalue.AppViewModel
import com.dalrono.coinvalue.GroupState
import com.dalrono.coinvalue.data.GroupDate
import com.dalrono.coinvalue.data.GroupResult
import com.dalrono.coinvalue.data.GroupScanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Index of the first hit card in the group screen's list (status, photo and hits header come first). */
internal const val FIRST_HIT_ITEM = 3

/** Selects [date] and, when it is a hit, scrolls its card into view. */
internal fun select(state: GroupState, hits: List<GroupDate>, scope: CoroutineScope, listState: LazyListState, date: GroupDate) {
    state.selected = date
    val i = hits.indexOf(date)
    if (i >= 0) scope.launch { listState.animateScrollToItem(FIRST_HIT_ITEM + i) }
}

/** A tapped date box on the photo. */
internal class ResultsPaneSelectHandler(
    private val state: GroupState,
    private val hits: List<GroupDate>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) : (GroupDate) -> Unit {
    override fun invoke(date: GroupDate) = select(state, hits, scope, listState, date)
}

/** A tapped coin outline: its read date is selected; a coin with no read date opens the date dialog. */
internal class ResultsPaneOpenDialog(
    private val result: GroupResult,
    private val dialogFor: MutableState<Int?>,
    private val state: GroupState,
    private val hits: List<GroupDate>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) : (Int) -> Unit {
    override fun invoke(circle: Int) {
        val d = result.dates.firstOrNull { it.circle == circle && !it.manual }
        if (d != null) select(state, hits, scope, listState, d) else dialogFor.value = circle
    }
}

/**
 * The group photo with its boxes: gold numbered boxes for hits, grey for the rest, a red X on
 * outlined coins with no date, and the selection in white. Boxes are in the analysed image's
 * pixels (state.imageW wide).
 */
@Composable
internal fun PhotoOverlay(
    model: AppViewModel,
    state: GroupState,
    result: GroupResult,
    image: ImageBitmap,
    hits: List<GroupDate>,
    plain: List<GroupDate>,
    onSelect: (GroupDate) -> Unit,
    onOpenDialog: (Int) -> Unit,
) {
    val measurer = rememberTextMeasurer()
    val fullW = state.imageW.takeIf { it > 0 } ?: image.width
    Box(Modifier.fillMaxWidth().aspectRatio(image.width.toFloat() / image.height)) {
        Image(image, "Group photo", Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        Canvas(
            Modifier.fillMaxSize().pointerInput(result, hits, plain) {
                detectTapGestures { tap ->
                    val s = size.width / fullW.toFloat()
                    val x = tap.x / s; val y = tap.y / s
                    val date = (hits + plain).firstOrNull { it.box.contains(x, y, it.box.charSize) }
                    val circle = if (result.outlinesUsed) GroupScanner.circleAt(result.circles, x, y) else null
                    when {
                        date != null -> onSelect(date)
                        circle != null -> onOpenDialog(circle)
                    }
                }
            }
        ) {
            val s = size.width / fullW
            fun rect(d: GroupDate, color: Color, width: Float) = drawRect(
                color, Offset(d.box.left * s, d.box.top * s), Size(d.box.width * s, d.box.height * s), style = Stroke(width),
            )
            plain.forEach { rect(it, Color.LightGray, 2f) }
            hits.forEachIndexed { i, d ->
                rect(d, Gold, 3f)
                drawText(measurer, "${i + 1}", Offset(d.box.left * s, (d.box.top * s - 18f).coerceAtLeast(0f)), TextStyle(color = Gold, fontSize = 12.sp))
            }
            if (result.outlinesUsed) for (i in result.unreadCircles) {
                val c = result.circles.getOrNull(i) ?: continue
                val r = c.r * s * 0.3f
                drawLine(Color.Red, Offset(c.cx * s - r, c.cy * s - r), Offset(c.cx * s + r, c.cy * s + r), 3f)
                drawLine(Color.Red, Offset(c.cx * s - r, c.cy * s + r), Offset(c.cx * s + r, c.cy * s - r), 3f)
            }
            state.selected?.let { rect(it, Color.White, 5f) }
        }
    }
}
