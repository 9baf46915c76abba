/*
 * Holds composable lambdas for the news navigation drawer: an empty icon slot, three
 * settings-style icons and a preview drawer. Each lambda is a val in an object, so it is created
 * once and every caller shares the same instance. The three icons load drawable resources at a
 * fixed 24dp size. They pass a null content description, so accessibility services treat them as
 * decorative. The preview builds a drawer from the news categories and one sample account.
 */
package com.meltarix.portal.news.navdrawer

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.meltarix.portal.navigationDrawer.data.DrawerAccountRepresentation
import com.meltarix.portal.news.categories.NewsCategoryProvider
import timber.log.Timber

internal object `ComposableSingletons$NewsNavigationDrawerKt` {

    /**
     * Fills an icon slot without drawing anything.
     */
    internal val noIcon: @Composable () -> Unit = {
    }

    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(de.web.mobile.android.mail.R.drawable.settings_ic_general_settings),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }

    internal val helpAndFeedbackIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(de.web.mobile.android.mail.R.drawable.settings_ic_help_and_feedback),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }

    internal val aboutTheAppIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(de.web.mobile.android.mail.R.drawable.settings_ic_about_the_app),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }

    // Drawer filled with sample account data
    internal val drawerPreview: @Composable () -> Unit = {
        NewsNavigationDrawer(
            NewsCategoryProvider.newsCategories,
            DrawerAccountRepresentation(
                1L,
                "1x1x1x1x1",
                "Alex Sample",
                "alex.sample@mail.example",
                0
            )
        ) {
            // The selection callback only logs the chosen category and changes no state.
            Timber.d("Category $it has been selected!")
        }
    }
}
