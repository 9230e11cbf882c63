/*
 * Sets up the app's visual theme: shared color constants, a light Material 3 color scheme built
 * from some of them, a larger-than-default typography, and a theme composable. CalmeRelTheme
 * reads the current density, raises its font scale by a clamped multiplier, and provides that
 * density to a MaterialTheme wrapping the caller's content. The result is that sp text sizes grow
 * while dp layout sizes stay the same.
 */
package com.calmerel.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp

// ── Brand colors ─────────────────────────────────────────────────────────────
val BrandGreen       = Color(0xFF124A35)
val BrandGreenLight  = Color(0xFFE6F2EC)
val BrandGreenSoft   = Color(0xFFD5EDE1)

// ── Surfaces ─────────────────────────────────────────────────────────────────
val SurfaceCream     = Color(0xFFF5F8F4)
val CardBorder       = Color(0xFFE3EBE6)
val TrackNeutral     = Color(0xFFEAEFE9)
val TileNeutral      = Color(0xFFF3F6F3)

// ── Text ─────────────────────────────────────────────────────────────────────
val InkDark          = Color(0xFF14251F)
val InkMuted         = Color(0xFF475B53)

// ── Status colors ────────────────────────────────────────────────────────────
val LightGreenColor  = Color(0xFF15803D)
val LightGreenBg     = Color(0xFFE6F6EC)
val LightGreenHalo   = Color(0xFFBBF7D0)
val LightAmberColor  = Color(0xFFB45309)
val LightAmberBg     = Color(0xFFFEF3C7)
val LightAmberHalo   = Color(0xFFFDE68A)
val LightRedColor    = Color(0xFFB91C1C)
val LightRedBg       = Color(0xFFFEE2E2)
val LightRedHalo     = Color(0xFFFECACA)
val LightBlueColor   = Color(0xFF2563EB)
val LightBlueBg      = Color(0xFFDBEAFE)
val LightGrayColor   = Color(0xFF64748B)

// ── Zone colors (S1/S2/S3) ───────────────────────────────────────────────────
val ZoneS1Green  = Color(0xFF16A34A)
val ZoneS2Orange = Color(0xFFEA580C)
/**
 * This has the same value as LightBlueColor.
 */
val ZoneS3Blue   = Color(0xFF2563EB)

/**
 * Any color role not named here keeps the default value from lightColorScheme.
 */
private val CalmeRelColors = lightColorScheme(
    primary            = BrandGreen,
    onPrimary          = Color.White,
    primaryContainer   = BrandGreenLight,
    onPrimaryContainer = BrandGreen,
    secondary          = LightBlueColor,
    onSecondary        = Color.White,
    background         = SurfaceCream,
    onBackground       = InkDark,
    surface            = Color.White,
    onSurface          = InkDark,
    surfaceVariant     = TileNeutral,
    onSurfaceVariant   = InkMuted,
    error              = LightRedColor,
    onError            = Color.White,
    outline            = CardBorder,
)

/**
 * Styles not named here fall back to Material 3 defaults. The named sizes are in sp, so they grow
 * with the font scale that CalmeRelTheme sets.
 */
private val ElderTypography = Typography(
    headlineMedium = TextStyle(
        fontSize   = 26.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 34.sp,
    ),
    titleLarge = TextStyle(
        fontSize   = 21.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 29.sp,
    ),
    titleMedium = TextStyle(
        fontSize   = 19.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 27.sp,
    ),
    bodyLarge = TextStyle(
        fontSize   = 18.sp,
        lineHeight = 26.sp,
    ),
    bodyMedium = TextStyle(
        fontSize   = 16.sp,
        lineHeight = 23.sp,
    ),
    labelLarge = TextStyle(
        fontSize   = 17.sp,
        fontWeight = FontWeight.SemiBold,
    ),
)

@Composable
fun CalmeRelTheme(
    fontScaleMultiplier: Float = 1.0f,
    content: @Composable () -> Unit
) {
    val baseDensity = LocalDensity.current
    // The multiplier is held between 1.0 and 1.5, so the theme can enlarge text but never shrink
    // it below the system setting. For example, 2.0 becomes 1.5 and 0.8 becomes 1.0.
    val clampedScale = fontScaleMultiplier.coerceIn(1.0f, 1.5f)
    // Density stays unchanged, so dp sizes are unaffected. The font scale multiplies the system's
    // own: a system scale of 1.15 with a multiplier of 1.2 gives 1.38, so 18.sp body text renders
    // like 24.84 dp.
    val customDensity = Density(
        density = baseDensity.density,
        fontScale = baseDensity.fontScale * clampedScale
    )
    // The provider wraps both MaterialTheme and the content, so every sp-to-pixel conversion
    // inside uses the scaled density. Composables outside this call keep the original density.
    CompositionLocalProvider(LocalDensity provides customDensity) {
        MaterialTheme(
            colorScheme = CalmeRelColors,
            typography  = ElderTypography,
            content     = content
        )
    }
}
