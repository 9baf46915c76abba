/*
 * Builds sample database entities for mails, ads, attachments, folders and virtual folders, with a
 * default for nearly every argument so callers set only the fields they care about. Text fields
 * such as subject, sender and preview are filled with random strings drawn from a fixed pool of
 * characters, so two calls never produce identical mails. adEntity is a thin wrapper that calls
 * mailEntity with ad-specific defaults. Values passed by position to the entity constructors must
 * stay in the order of those constructors' parameters.
 */
package com.meltarix.portal.android.database.utils

import com.meltarix.portal.android.database.room.entities.AttachmentEntity
import com.meltarix.portal.android.database.room.entities.FolderEntity
import com.meltarix.portal.android.database.room.entities.InboxAdData
import com.meltarix.portal.android.database.room.entities.InboxAdImage
import com.meltarix.portal.android.database.room.entities.MailEntity
import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity
import com.meltarix.portal.model.MessageType
import java.util.Date

/**
 * A singleton object, so the character pool is built once and shared by every call.
 */
object Generator {
    /**
     * The pool holds 70 characters: 26 upper-case letters, 26 lower-case letters, 10 digits and 8
     * punctuation marks.
     */
    private val allowedChars: List<Char> = run {
        val alphabet: MutableList<Char> = ArrayList()
        for (i in 'A'..'Z') alphabet.add(i)
        for (i in 'a'..'z') alphabet.add(i)
        for (i in '0'..'9') alphabet.add(i)
        // `+` returns a new list, and that list becomes the value of the run block.
        alphabet + "!§$%&/()".toList()
    }

    /**
     * Returns the prefix followed by `length` random characters, e.g. prefix "ab" with the default
     * length gives 102 characters; a length of zero or less adds nothing and returns the prefix
     * alone.
     */
    private fun randomString(prefix: String = "", length: Int = 100): String {
        val chars = ArrayList<Char>()
        repeat(length) {
            // Uses Kotlin's default random source, so output differs on every call.
            chars += allowedChars.random()
        }
        return prefix + chars.joinToString("")
    }

    /**
     * Unlike mailEntity, this defaults to folder id Long.MAX_VALUE, the ad message type and
     * bodyDownloaded 1; isNew, textBody, hasAttachments and preview are not exposed and keep
     * mailEntity's defaults, so the body and preview are still random.
     */
    fun adEntity(
        id: Long = 56L,
        remoteMailUid: String = "7b1e4bc5-f980-40ba-9cb1-f2615e4065b8",
        accountId: Long = 1,
        accountUid: String? = "5a16b43-60f2-48cf-9518-494dce690a3f",
        from: String = "",
        sender: String = "",
        folderId: Long = Long.MAX_VALUE,
        isStarred: Boolean = false,
        isHidden: Int = 0,
        mailType: String = MessageType.EMAIL_AD.text,
        date: Long = Date().time,
        internalDate: Long = Date().time,
        bodyDownloaded: Int = 1,
        isSynced: Boolean = true,
        isUnread: Boolean = false
    ) = mailEntity(id = id, remoteMailUid = remoteMailUid, accountId = accountId, accountUid = accountUid,
        from = from, sender = sender, folderId = folderId, isStarred = isStarred, isHidden = isHidden,
        mailType = mailType, date = date, internalDate = internalDate, bodyDownloaded = bodyDownloaded,
        isSynced = isSynced, isUnread = isUnread)

    /**
     * When accountUid is null, the account id is written as text in its place; with the default
     * 123 that gives "123". The subject is always random, and the unnamed values passed by
     * position are fixed constants.
     */
    fun mailEntity(
        id: Long = 42L, remoteMailUid: String = "42", accountId: Long = 123, accountUid: String? = null, from: String = randomString("mail db from"), sender: String = randomString("mail db sender"),
        folderId: Long = 1, isStarred: Boolean = false, isHidden: Int = 0, mailType: String = "email", date: Long = Date().time,
        internalDate: Long = Date().time, bodyDownloaded: Int = 5, isSynced: Boolean = true, isUnread: Boolean = false,
        isNew: Boolean = true, textBody: String?= randomString("preeeeeview"), hasAttachments: Boolean = true, preview: String? = randomString("preeeeeview ")
    ) = MailEntity(
        id, remoteMailUid, folderId, accountUid ?: accountId.toString(), accountId, randomString("mail db subject"),
        sender, from, null, "some@recipient.de", "cc@recipient.de", "bcc@recipient.de", date, internalDate, 3, false,
        "some/body/uri", preview, textBody, hasAttachments, true, isUnread, false, false, isStarred, 0, isSynced, true,
        isHidden, null, null, false, null, null, false, bodyDownloaded, 2, "", null, false, false, false, mailType,
        false, null, isNew = isNew
    )

    /**
     * Only id and mailId vary, so two attachments built for the same mail differ only in id.
     */
    fun attachmentEntity(
        id: Long = 0,
        mailId: Long
    ) = AttachmentEntity(id, mailId, "image/jpeg", "IMG123.jpg", 123, 2, null, null,
        "../../Mail/1683709253051303804/Attachment/MF8x/TemporaryUrl", null,
        "../../Mail/1683709253051303804/Attachment/MF8x", 0, "", false)

    /**
     * The timestamp argument defaults to the current time, while unixTimestamp is fixed at 0;
     * folderType becomes showInFolder.
     */
    fun inboxAdData(
        uuid: String,
        accountUid: String = "accountUuid",
        position: Int = 0,
        timestamp: Long = System.currentTimeMillis(),
        folderType: String = "inbox"
    ) = InboxAdData(
        adUuid = uuid,
        positionInList = position,
        senderName = "sender",
        subject = "subject",
        previewText = "preview",
        promoText = "promotext",
        messageType = MessageType.EMAIL_AD,
        contentUrl = "contentUrl",
        optoutUrl = "optoutUrl",
        feedbackLinks = mapOf(),
        unixTimestamp = 0L,
        iconUrl = "iconUrl",
        avatarIconUri = "avatarIconUri",
        clickLinkUrls = emptyList(),
        impressionLinkUrls = emptyList(),
        bannerUrls = emptyList(),
        showLabel = false,
        showAdChoices = false,
        accountUuid = accountUid,
        campaignId = 0L,
        tcfConsent = false,
        gdprApplies =  false,
        timestamp = timestamp,
        labelCampaignTimestamp = "campaignId",
        labelTimestamp = "bannerId",
        showInFolder = folderType,
        refreshAfterMillis = 0L,
        refreshRequired = false,
        priority = 0.0f,
        parentAdUuid = "parentAdUuid"
    )

    /**
     * URLs are derived from the id, so id 7 gives "url7", "clickUrl7" and the tracking list
     * ["tracking7"]; the default size is 300 by 145.
     */
    fun inboxAdImageEntity(
        id: Long,
        adId: Long,
        width: Int = 300,
        height: Int = 145
    ) = InboxAdImage(id, adId, "url$id", "clickUrl$id", listOf("tracking$id"), width, height)

    /**
     * The remote uid is built from the id, e.g. id 3 gives "remoteFolderUid3"; totalMailCount is
     * stored as hiddenTotalCount.
     */
    fun folderEntity(
        id: Long = 0L,
        accountId: Long = 1,
        accountUid: String = "accountUid",
        unreadCount: Int = 0,
        totalMailCount: Int = 0,
        name: String = "name",
        path: String = "path",
        type: Int = 7
    ) = FolderEntity(
        id = id,
        remoteUid = "remoteFolderUid$id",
        accountUid = accountUid,
        accountId = accountId,
        name = name,
        path = path,
        type = type,
        unreadMailCount = unreadCount,
        hiddenTotalCount = totalMailCount,
        delete = false,
        lastChecked = -1,
        lastRefreshed = 0,
        allLoadedCount = 0,
        loadedCompletedInfinity = false,
        sortingPath = "sortingPath",
        etag = "etag",
        syncFlags = -1,
        lastSynced = 0
    )

    /**
     * The remoteUid default reads the id argument given before it, so id 5 gives
     * "remoteFolderUid5" unless a uid is passed; totalMailCount becomes hiddenTotalCount, while
     * name, remoteQuery and syncFlags are fixed.
     */
    fun virtualFolderEntity(
        id: Long = 0L,
        accountId: Long = 1,
        accountUid: String = "accountUid",
        remoteUid: String = "remoteFolderUid$id",
        unreadCount: Int = 0,
        totalMailCount: Int = 0,
        type: String = "type",
        lastVisit: Long = 0,
        etag: String? = null
    ) = VirtualFolderEntity(
        id = id,
        remoteUid = remoteUid,
        accountUid = accountUid,
        accountId = accountId,
        name = "name",
        remoteQuery = "remoteQuery",
        type = type,
        unreadCount = unreadCount,
        hiddenTotalCount = totalMailCount,
        lastVisit = lastVisit,
        etag = etag,
        syncFlags = 123
    )
}
