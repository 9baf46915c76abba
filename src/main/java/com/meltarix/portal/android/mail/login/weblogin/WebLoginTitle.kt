package com.meltarix.portal.android.mail.login.weblogin

import androidx.compose.runtime.Composable

// Intentionally renders nothing.
@Composable
internal fun WebLoginTitle() {
}
