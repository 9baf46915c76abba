package com.meltarix.portal.android.looksui

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * The app's Compose theme: a plain MaterialTheme wrapper, so screens name one theme.
 */
@Composable
fun LooksTheme(content: @Composable () -> Unit) {
    // No colors, typography or shapes are passed, so MaterialTheme's defaults apply.
    MaterialTheme(content = content)
}

/**
 * The current theme values, read inside a LooksTheme.
 */
object LooksTheme {
    /**
     * Same values as MaterialTheme.colors and typography, since LooksTheme sets none of its own.
     */
    val colors: Colors
        @Composable
        @ReadOnlyComposable
        get() = MaterialTheme.colors

    val typography: Typography
        @Composable
        @ReadOnlyComposable
        get() = MaterialTheme.typography
}
