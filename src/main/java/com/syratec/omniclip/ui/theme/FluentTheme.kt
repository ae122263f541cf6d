package com.syratec.omniclip.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One light palette. Text colours keep readable contrast on pageBg and surfaceBg, and white text
 * stays readable on accent.
 */
object FluentTheme {
    val colors = FluentColors()
    val dims = FluentDims()
}

class FluentColors(
    val pageBg: Color = Color(0xFFF3F3F3),
    val surfaceBg: Color = Color(0xFFFFFFFF),
    val panelBorder: Color = Color(0xFFD6D6D6),
    val textColor: Color = Color(0xFF1B1B1B),
    val textMuted: Color = Color(0xFF5C5C5C),
    val accent: Color = Color(0xFF005FB8),
    val dangerText: Color = Color(0xFFC42B1C),
    val successBg: Color = Color(0xFFDFF6DD),
)

class FluentDims(
    val controlRadius: Dp = 6.dp,
)
