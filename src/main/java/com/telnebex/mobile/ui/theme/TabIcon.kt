/*
 * Draws a 21 dp tab icon on a Canvas, chosen by TabKind. Each shape is drawn in one colour: opaque
 * white when selected, half-transparent white when not. Every coordinate and stroke width is a
 * fraction of the canvas size, so the shapes scale with the box.
 */
package com.telnebex.mobile.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun TabIcon(kind: TabKind, selected: Boolean) {
    val color = if (selected) FsColor.primaryTextColor else FsColor.secondaryTextColor
    Box(modifier = Modifier.width(21.dp).height(21.dp), contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.matchParentSize()) {
            // Every TabKind needs its own branch here, or that tab has no drawing.
            when (kind) {
                TabKind.LINK -> drawLinkIcon(color)
                TabKind.MANAGE -> drawManageIcon(color)
                TabKind.TRANSFER -> drawTransferIcon(color)
            }
        }
    }
}

private fun DrawScope.drawLinkIcon(color: Color) {
    val w = size.width
    val h = size.height
    // The outline starts at the top apex and runs down the right edge. Two cubics meet at the
    // bottom point (0.5, 0.98) and mirror each other about x = 0.5, then close() returns to the
    // apex.
    val shield = Path().apply {
        moveTo(w * 0.5f, h * 0.06f)
        lineTo(w * 0.92f, h * 0.24f)
        lineTo(w * 0.92f, h * 0.52f)
        cubicTo(w * 0.92f, h * 0.78f, w * 0.72f, h * 0.94f, w * 0.5f, h * 0.98f)
        cubicTo(w * 0.28f, h * 0.94f, w * 0.08f, h * 0.78f, w * 0.08f, h * 0.52f)
        lineTo(w * 0.08f, h * 0.24f)
        close()
    }
    // The stroke scales with width; on an 84 px canvas it is 6.3 px.
    drawPath(shield, color, style = Stroke(width = w * 0.075f))
    drawLine(
        color = color,
        start = Offset(w * 0.5f, h * 0.3f),
        end = Offset(w * 0.5f, h * 0.62f),
        strokeWidth = w * 0.075f,
        cap = StrokeCap.Round,
    )
}

// Three outlined nodes joined to a filled hub.
private fun DrawScope.drawManageIcon(color: Color) {
    val w = size.width
    val h = size.height
    val stroke = w * 0.07f
    // The hub sits at 42% height, not at the centre, to balance one node above against two at 86%
    // below.
    val center = Offset(w * 0.5f, h * 0.42f)
    val left = Offset(w * 0.16f, h * 0.86f)
    val right = Offset(w * 0.84f, h * 0.86f)
    val top = Offset(w * 0.5f, h * 0.12f)
    drawLine(color, center, left, stroke)
    drawLine(color, center, right, stroke)
    drawLine(color, center, top, stroke)
    // Node rings are stroked only, so the spoke ends show inside them.
    drawCircle(color, radius = w * 0.14f, center = center)
    listOf(left, right, top).forEach { point ->
        drawCircle(color, radius = w * 0.11f, center = point, style = Stroke(width = stroke))
    }
}

// An up arrow on the left and a down arrow on the right.
private fun DrawScope.drawTransferIcon(color: Color) {
    val w = size.width
    val h = size.height
    val stroke = w * 0.08f
    val upX = w * 0.22f
    // The head lines start at x = 0.22 ∓ 0.14 and meet the tip at 25% height.
    drawLine(color, Offset(upX, h * 0.85f), Offset(upX, h * 0.25f), stroke, StrokeCap.Round)
    drawLine(color, Offset(w * 0.08f, h * 0.42f), Offset(upX, h * 0.25f), stroke, StrokeCap.Round)
    drawLine(color, Offset(w * 0.36f, h * 0.42f), Offset(upX, h * 0.25f), stroke, StrokeCap.Round)
    // The down arrow mirrors the up arrow about x = 0.5 (0.78 = 1 − 0.22). It is shifted 0.1
    // higher, so the tips sit at 25% and 75%.
    val downX = w * 0.78f
    drawLine(color, Offset(downX, h * 0.15f), Offset(downX, h * 0.75f), stroke, StrokeCap.Round)
    drawLine(color, Offset(w * 0.64f, h * 0.58f), Offset(downX, h * 0.75f), stroke, StrokeCap.Round)
    drawLine(color, Offset(w * 0.92f, h * 0.58f), Offset(downX, h * 0.75f), stroke, StrokeCap.Round)
}
