/*
 * Two plain row labels, a speaker glyph and a hint caption.
 */
package com.dramerel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// These lambdas capture no state.
internal val lessonSpeakerLabel: @Composable RowScope.() -> Unit = { Text("🔊") }

/**
 * No color or size is given, so the text takes the surrounding defaults.
 */
internal val lessonHintLabel: @Composable RowScope.() -> Unit = { Text("💡 提示") }
