/*
 * Draws a back arrow tinted with the theme's onSurface colour and labelled with the localized back
 * string for accessibility. It handles no clicks, so the caller must provide navigation.
 */
package com.meltarix.portal.android.mail.login.weblogin

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.meltarix.portal.android.looksui.LooksTheme
import com.meltarix.portal.android.mail.login.R

@Composable
internal fun WebLoginBackIcon() {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = stringResource(R.string.button_back),
        tint = LooksTheme.colors.onSurface
    )
}
