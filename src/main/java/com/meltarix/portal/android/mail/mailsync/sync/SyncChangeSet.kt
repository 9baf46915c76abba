package com.meltarix.portal.android.mail.mailsync.sync

import com.meltarix.portal.android.mail.mailsync.response.RestMessageHeaderResponse

/**
 * What a sync changes in one folder: headers of mails to insert, headers of stored mails whose
 * flags changed, and local ids of mails the server no longer holds.
 */
data class SyncChangeSet(
    val messagesToInsert: List<RestMessageHeaderResponse> = emptyList(),
    val messagesToUpdate: List<RestMessageHeaderResponse> = emptyList(),
    val messagesToDelete: List<Long?> = emptyList(),
)
