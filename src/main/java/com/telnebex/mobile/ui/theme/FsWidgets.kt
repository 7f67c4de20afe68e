/*
 * Shared look of the app's screens: the page and button gradients, gradient button and card, the
 * dashed divider, a label/value row, the text field and the blocking loading dialog.
 */
package com.telnebex.mobile.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/** 页面背景：顶部到底部的深色渐变。 */
fun fsPageBackground(): Brush = Brush.verticalGradient(listOf(FsColor.bgColorStart, FsColor.bgColorEnd))

/** 按钮/选中态渐变。 */
fun fsGradient(): Brush = Brush.horizontalGradient(listOf(FsColor.buttonColorStart, FsColor.buttonColorEnd))

/** 字节的两位小写十六进制。 */
fun byteToHex(b: Int): String = (b and 0xFF).toString(16).padStart(2, '0')

@Composable
fun GradientButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // clip comes before background and clickable, so the gradient and the press ripple both keep
    // the 8 dp rounded corners. The caller's modifier comes first in the chain, ahead of the fixed
    // full width and 44 dp height. When enabled is false, clicks are ignored and alpha drops to
    // 0.5.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(fsGradient())
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Dark text is used because the label sits on the light button gradient.
        Text(text, color = FsColor.darkTextColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun GradientCard(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // then(modifier) puts the caller's modifier after the clip and gradient. Padding passed in
    // therefore lands inside the coloured area and not around it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(fsGradient())
            .then(modifier),
    ) { content() }
}

@Composable
fun DashedLine(color: Color, modifier: Modifier = Modifier) {
    // The canvas is 1 dp high. The line runs through its vertical middle with a stroke as thick as
    // the canvas, so the dashes fill that band exactly.
    Canvas(modifier.fillMaxWidth().height(1.dp)) {
        // Dashes are 8 px on and 6 px off, in pixels, not dp. The pattern repeats every 14 px, so
        // a 280 px wide line gets 20 dashes.
        drawLine(
            color, Offset(0f, size.height / 2), Offset(size.width, size.height / 2),
            strokeWidth = size.height, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f)),
        )
    }
}

/** 一行等分的「标签 / 值」格；dark 为浅色卡片上的深色字。 */
@Composable
fun InfoRow(items: List<Pair<String, String>>, dark: Boolean) {
    // On a light card (dark = true) both label and value switch to the darker colours. Otherwise
    // they use the light text colours for the page background.
    val label = if (dark) FsColor.secondaryDarkTextColor else FsColor.secondaryTextColor
    val value = if (dark) FsColor.darkTextColor else FsColor.primaryTextColor
    // Each pair is given weight 1f, so n items split the width into n equal columns. An empty list
    // still gives a row 20 dp high from the vertical padding.
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        items.forEach { (k, v) ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(k, color = label, fontSize = 10.sp)
                // Limited to one line, so a long value cannot make one column taller than the
                // others.
                Text(v, color = value, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}

@Composable
fun FsTextField(value: String, onValueChange: (String) -> Unit, placeholder: String, single: Boolean, modifier: Modifier = Modifier) {
    // The single flag maps straight to singleLine. The border takes the gradient's end colour
    // while focused and the divider grey otherwise.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = FsColor.secondaryTextColor) },
        singleLine = single,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = FsColor.primaryTextColor, unfocusedTextColor = FsColor.primaryTextColor,
            focusedBorderColor = FsColor.buttonColorEnd, unfocusedBorderColor = FsColor.GrayDivider,
        ),
    )
}

/** 不可取消的加载弹窗。 */
@Composable
fun LoadingDialog(text: String) {
    // The empty dismiss handler makes back presses and outside taps do nothing. The dialog closes
    // only when the caller stops composing it.
    Dialog(onDismissRequest = {}) {
        Column(
            Modifier.clip(RoundedCornerShape(8.dp)).background(FsColor.secondaryBgColorEnd).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // No progress value is passed, so the indicator spins without end until the dialog is
            // removed.
            CircularProgressIndicator(color = FsColor.buttonColorEnd)
            Text(text, Modifier.padding(top = 12.dp), color = FsColor.primaryTextColor, fontSize = 14.sp)
        }
    }
}
