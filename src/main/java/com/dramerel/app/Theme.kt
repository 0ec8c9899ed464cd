/*
 * Defines the app's shared colours, its Material 3 light theme, the primary call-to-action button
 * and the bottom tab model. HaoHaoTheme maps the palette onto the colour scheme roles. Material
 * components then pick up the orange primary, green secondary and warm background without naming
 * the colours.
 */
package com.dramerel.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The app's palette; the hues follow ShareCardStyle.
val accentOrange = Color(0xFFFF8C26)
val inkText = Color(0xFF38290F)
val secondaryText = Color(0xFF8A7A68)
val softText = Color(0xFFB3A796)
val warmBackground = Color(0xFFF7F3E7)
val boardGreen = Color(0xFF2A7352)
val indigo = Color(0xFF4B4FA8)
/**
 * These whites are partly transparent so the warm background shows through cards drawn on it.
 */
val white92 = Color.White.copy(alpha = 0.92f)
val white80 = Color.White.copy(alpha = 0.80f)
val white75 = Color.White.copy(alpha = 0.75f)

@Composable
fun HaoHaoTheme(content: @Composable () -> Unit) {
    // Roles not set here keep lightColorScheme's defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = accentOrange,
            onPrimary = Color.White,
            secondary = boardGreen,
            onSecondary = Color.White,
            background = warmBackground,
            onBackground = inkText,
            surface = warmBackground,
            onSurface = inkText,
            onSurfaceVariant = secondaryText,
        ),
        content = content,
    )
}

/** The orange full-width call to action. */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier is applied first, then full width and a fixed 52 dp height are
    // appended.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accentOrange, contentColor = Color.White),
    ) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** One bottom tab. */
data class TabItem(val label: String, val icon: ImageVector)
