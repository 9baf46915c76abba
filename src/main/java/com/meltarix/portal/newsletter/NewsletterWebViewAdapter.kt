package com.meltarix.portal.newsletter

/**
 * What the newsletter web view module needs from the app. The module's screens are not part of
 * this app, so it asks nothing yet.
 */
interface NewsletterWebViewAdapter
