package com.meltarix.portal.android.mail.mailsync.exception

/**
 * Work could not be put on (or run from) a queue, for example the download of text bodies.
 */
class QueueException @JvmOverloads constructor(message: String? = null, cause: Throwable? = null) :
    Exception(message, cause)
