package com.meltarix.portal.android.mail.mailsync.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The server's folder list of an account: its real and virtual folders, and the special folders
 * (such as "INBOX", "SENT", "SPAM") by name with their folder identifiers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class FoldersResponse {
    var folders: List<Folders> = emptyList()
    /**
     * Keys are special folder names such as "INBOX"; values are folder identifiers as in
     * Folders.folderIdentifier. Empty when the answer lists none.
     */
    var specialFolders: Map<String, String> = emptyMap()
}
