package com.meltarix.portal.ui.newsletter

import com.meltarix.portal.newsletter.NewsletterWebViewAdapter

/**
 * The app's side of the newsletter web view module.
 */
class NewsletterWebViewAdapterImpl : NewsletterWebViewAdapter
