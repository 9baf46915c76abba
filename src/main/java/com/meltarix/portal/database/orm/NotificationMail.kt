package com.meltarix.portal.database.orm

/**
 * A new mail as a summary notification lists it.
 */
open class NotificationMail(
    val id: Long,
    val subject: String?,
    val from: String?,
    val date: Long?
)
