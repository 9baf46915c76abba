package com.meltarix.portal.news.categories

import androidx.annotation.DrawableRes

import de.web.mobile.android.mail.R

/**
 * One news category: [id] is what a selection reports, [title] what the drawer shows.
 */
data class NewsCategory(val id: String, val title: String, @DrawableRes val iconRes: Int)

/**
 * The news categories the news drawer lists, in drawer order.
 */
object NewsCategoryProvider {
    /**
     * The drawer reports these ids through the same callback as "settings", "help" and "about", so
     * no id here may take one of those values.
     */
    val newsCategories: List<NewsCategory> = listOf(
        NewsCategory("top", "Top news", R.drawable.ic_mail_navigationdrawer_folder_general),
        NewsCategory("politics", "Politics", R.drawable.ic_mail_navigationdrawer_folder_default),
        NewsCategory("sports", "Sports", R.drawable.ic_mail_navigationdrawer_folder_default),
        NewsCategory("finance", "Finance", R.drawable.ic_mail_navigationdrawer_folder_default)
    )
}
