/*
 * Compose colour constants, each written as a 32-bit ARGB literal whose top byte is alpha, so 0xFF
 * is opaque; the gradient pairs are named by start and end.
 */
package com.telnebex.mobile.ui.theme

import androidx.compose.ui.graphics.Color

object FsColor {
    val LightGray = Color(0xFFF7F7F7)
    val GrayDivider = Color(0xFFE0E0E0)
    val LightRed = Color(0xFFFFEBEE)
    val LightGreen = Color(0xFFE5F9F2)
    val LightBlue = Color(0xFF0074E8)

    val bgColorStart = Color(0xFF251635)
    val bgColorEnd = Color(0xFF1B1924)
    val secondaryBgColorEnd = Color(0xFF29253C)

    val primaryTextColor = Color(0xFFFFFFFF)
    /**
     * An alpha byte of 0x80 (128 of 255) gives this white about 50% opacity; TabIcon uses it for
     * unselected tabs.
     */
    val secondaryTextColor = Color(0x80FFFFFF)

    val buttonColorStart = Color(0xFFD2B2FD)
    val buttonColorEnd = Color(0xFF76DDFC)

    val darkTextColor = Color(0xFF1D1827)
    val secondaryDarkTextColor = Color(0x801D1827)
}
