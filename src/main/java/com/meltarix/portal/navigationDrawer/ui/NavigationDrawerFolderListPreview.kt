/*
 * Shows the navigation drawer folder list inside a composable, filled with the preview drawer
 * parameters.
 */
package com.meltarix.portal.navigationDrawer.ui

import androidx.compose.runtime.Composable
import com.meltarix.portal.navigationDrawer.compose.navigationDrawerParamsForPreview

@Composable
fun NavigationDrawerFolderListPreview() {
    NavigationDrawerFolderList(navigationDrawerParamsForPreview())
}
