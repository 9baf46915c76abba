package com.meltarix.portal.android.mail.mailsync.tracking

import com.meltarix.portal.android.mail.tracking.TrackerSection

/** A folder sync failed outside of the sync run itself. */
val MAILSYNC_FAILURE = TrackerSection("mailsync", "failure")

/** A folder sync run failed. */
val MAILSYNC_INTERNAL_FAILURE = TrackerSection("mailsync", "internal_failure")

/** Loading older mails of a folder failed. */
val MAILSYNC_LOAD_MORE_FAILURE = TrackerSection("mailsync", "load_more_failure")

/** The search for mails missing in a folder failed. */
val MAILSYNC_DOWNLOAD_MISSING_MAILS_FAILURE = TrackerSection("mailsync", "download_missing_mails_failure")
