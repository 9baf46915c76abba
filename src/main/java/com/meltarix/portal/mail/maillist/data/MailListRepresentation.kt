package com.meltarix.portal.mail.maillist.data

/**
 * What a mail list shows: a folder or the results of a search.
 */
sealed interface MailListRepresentation
