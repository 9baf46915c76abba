package com.meltarix.portal.database.orm

/**
 * A new mail with what a single-mail notification shows and where it opens: its folder and that
 * folder's type.
 */
class ExtendedMail(
    id: Long,
    subject: String?,
    from: String?,
    date: Long?,
    val sender: String?,
    val preview: String?,
    val pgpType: String?,
    val folderId: Long,
    val folderType: Int,
    val accountId: Long,
    val isTrusted: Boolean,
    val trustedLogoId: String?,
    val trustedCheckId: String?,
    val trustedLogoUri: String? = null
) : NotificationMail(id, subject, from, date)
