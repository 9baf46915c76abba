package com.meltarix.portal.android.mail.mailsync.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * One folder of the server's folder list. A real (IMAP) folder has a [type] such as "INBOX" or
 * "SENT" (null for a folder the user made); a virtual (smart) folder has [virtual] set, its smart
 * folder type in [virtualFolderType] and the server query that fills it in [remoteQuery].
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Folders(
    var folderIdentifier: String = "",
    var name: String = "",
    var path: String = "",
    var type: String? = null,
    var virtual: Boolean = false,
    var virtualFolderType: String? = null,
    var remoteQuery: String? = null,
    var totalCount: Int = 0,
    var unreadCount: Int = 0,
)
