/*
 * Builds the app's Material 3 theme from a fixed light colour scheme, a fixed dark colour scheme,
 * one typography scale and one set of corner shapes. TodTheme picks a scheme from its darkTheme
 * flag and passes all three to MaterialTheme, so composables inside content read them through
 * MaterialTheme. Most colours come from TodColors. Any role not named in a scheme, and any text
 * style not named in the typography, keeps Material's own default.
 */
package com.rentemex.tod.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The light scheme uses Electric as primary with white text on it, and the pale Ice as background.
 * Error is the only role given a literal colour here.
 */
private val LightColors = lightColorScheme(
    primary = TodColors.Electric,
    onPrimary = Color.White,
    primaryContainer = TodColors.SkyTint,
    onPrimaryContainer = TodColors.ElectricDeep,
    secondary = TodColors.Sky,
    onSecondary = Color.White,
    secondaryContainer = TodColors.Mist,
    tertiary = TodColors.Leaf,
    background = TodColors.Ice,
    onBackground = TodColors.Ink,
    surface = Color.White,
    onSurface = TodColors.Ink,
    surfaceVariant = TodColors.Mist,
    onSurfaceVariant = TodColors.Muted,
    outline = TodColors.Line,
    error = Color(0xFFB3261E),
)

/**
 * The dark scheme moves primary to the lighter Sky, with NavyDeep text on it. Both container roles
 * and surface share NavyCard, so those areas only stand apart from the NavyDeep background.
 */
private val DarkColors = darkColorScheme(
    primary = TodColors.Sky,
    onPrimary = TodColors.NavyDeep,
    primaryContainer = TodColors.NavyCard,
    onPrimaryContainer = TodColors.SkyLight,
    secondary = TodColors.Cyan,
    onSecondary = TodColors.NavyDeep,
    secondaryContainer = TodColors.NavyCard,
    tertiary = Color(0xFF34D399),
    background = TodColors.NavyDeep,
    onBackground = Color(0xFFEAF2FF),
    surface = TodColors.NavyCard,
    onSurface = Color(0xFFEAF2FF),
    surfaceVariant = Color(0xFF12305E),
    onSurfaceVariant = TodColors.MutedNight,
    outline = Color(0xFF274B7A),
    error = Color(0xFFFFB4AB),
)

/**
 * Display and headline styles use negative letter spacing to tighten large text, and labelSmall
 * widens it instead. displayLarge's line height equals its 52sp font size, which leaves no extra
 * leading.
 */
private val TodTypography = Typography(
    displayLarge = TextStyle(fontSize = 52.sp, fontWeight = FontWeight.Black, letterSpacing = (-1.5).sp, lineHeight = 52.sp),
    displayMedium = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.Black, letterSpacing = (-1).sp, lineHeight = 42.sp),
    headlineLarge = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp, lineHeight = 34.sp),
    headlineMedium = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp, lineHeight = 30.sp),
    headlineSmall = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp),
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp),
    titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp),
    titleSmall = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 15.sp, lineHeight = 22.sp),
    bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 19.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.2.sp, lineHeight = 14.sp),
)

/**
 * Corner radii grow with each size step, from 10dp for extraSmall to 36dp for extraLarge.
 */
private val TodShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(36.dp),
)

/**
 * darkTheme defaults to false, so the theme stays light unless the caller passes true. It does not
 * read the system setting itself.
 */
@Composable
fun TodTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The typography and shapes are the same in both modes; only the colour scheme changes with
    // darkTheme.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = TodTypography,
        shapes = TodShapes,
        content = content,
    )
}
