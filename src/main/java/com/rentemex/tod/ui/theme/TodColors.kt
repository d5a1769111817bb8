/*
 * Holds the app's named colours as ARGB hex constants, plus three linear gradients built from
 * them. Theme.kt maps many of these onto Material colour roles.
 */
package com.rentemex.tod.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object TodColors {
    val Electric = Color(0xFF0B5FFF)
    val ElectricDeep = Color(0xFF0047D6)
    val Sky = Color(0xFF00A6FF)
    val Cyan = Color(0xFF22D3EE)
    val SkyLight = Color(0xFF7DD3FC)
    val Ice = Color(0xFFF2F7FF)
    val Mist = Color(0xFFE3EDFF)
    val SkyTint = Color(0xFFDCEBFF)
    val Ink = Color(0xFF0A1A33)
    val NavyDeep = Color(0xFF061A3A)
    val NavyCard = Color(0xFF0B2547)
    val Muted = Color(0xFF5B6B84)
    val MutedNight = Color(0xFF9DB4D6)
    val Leaf = Color(0xFF0E7C5B)
    val LeafTint = Color(0xFFD9F2E6)
    val Line = Color(0xFFD7E3F5)

    /**
     * Each gradient lists its colour stops from first to last. With no start or end given,
     * linearGradient runs from the top-left to the bottom-right of the area it fills.
     */
    val ElectricGradient = Brush.linearGradient(
        colors = listOf(ElectricDeep, Electric, Sky, Cyan)
    )

    val NightGradient = Brush.linearGradient(
        colors = listOf(NavyDeep, Ink, Color(0xFF0B2A5B))
    )

    val IceGradient = Brush.linearGradient(
        colors = listOf(Ice, SkyTint)
    )
}
