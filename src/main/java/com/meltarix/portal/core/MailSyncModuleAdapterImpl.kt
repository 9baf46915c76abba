/*
 * Answers the mail sync module's questions by handing each one to an app service: accounts come
 * from Preferences, text bodies from TextBodyDownloader, searches from SearchRequestExecutor, ads
 * from UimInboxAdLoader and stored folders go to FolderRepository. Per-account sync state, meaning
 * the folder list ETag and the special folder map, lives in one private SharedPreferences file.
 * Its keys join the account uuid and a suffix. getMailSyncServiceCommunicator builds a fresh
 * connection on each call. refreshSpamSetting uses that connection too, so a token stored by the
 * login is seen at once.
 */
package com.meltarix.portal.core

import android.content.Context
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.ads.inboxad.UimInboxAdLoader
import com.meltarix.portal.android.database.room.entities.FolderEntity
import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.lib.commands.CommandException
import com.meltarix.portal.android.mail.mailsync.MailSyncModuleAdapter
import com.meltarix.portal.android.mail.mailsync.data.Folders
import com.meltarix.portal.android.mail.mailsync.network.MailSyncNetworkCommunicator
import com.meltarix.portal.android.mail.mailsync.response.RestMessageHeaderResponse
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.commands.mail.rest.SearchRequestExecutor
import com.meltarix.portal.commands.mail.rest.TextBodyDownloader
import com.meltarix.portal.core.restmail.sync.MailSyncExceptionHandler
import com.meltarix.portal.core.restmail.sync.SearchByMailIdTermBuilder
import com.meltarix.portal.database.repositories.FolderRepository
import com.meltarix.portal.featuretoggle.FeatureEnum
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.helper.TrustedIconUtils
import com.meltarix.portal.model.Folder
import com.meltarix.portal.ui.login.MailLoginAdapter
import okhttp3.OkHttpClient

/**
 * The app's side of the mail sync module: accounts, folders, text bodies, the search for missing
 * mails, inbox ads, trusted sender icons and the server connection of each account.
 */
class MailSyncModuleAdapterImpl(
    private val context: Context,
    private val preferences: Preferences,
    private val folderRepository: FolderRepository,
    private val featureManager: FeatureManager,
    private val searchRequestExecutor: SearchRequestExecutor,
    private val textBodyDownloader: TextBodyDownloader,
    private val uimInboxAdLoader: UimInboxAdLoader,
    private val mailSyncExceptionHandler: MailSyncExceptionHandler,
    private val okHttpClient: OkHttpClient,
    private val mailLoginAdapter: MailLoginAdapter,
) : MailSyncModuleAdapter {

    /**
     * Shared by the folder ETag and the special folders. A key is the uuid followed by a suffix,
     * e.g. "abc" + ".foldersEtag" gives "abc.foldersEtag", so each account has its own entries.
     */
    private val syncStore = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)

    /**
     * Gives -1 for a uuid no stored account has. persistNonVirtualFolders then writes that -1 into
     * new folder rows.
     */
    override fun getAccountId(accountUUid: String): Long = preferences.getAccount(accountUUid)?.id ?: -1L

    override fun downloadTextBodies(accountUuid: String, accountId: Long, folder: Folder) =
        textBodyDownloader.download(accountUuid, accountId, folder)

    /**
     * The uuids are made into one query by SearchByMailIdTermBuilder with SEARCH_LIMIT. The
     * executor returns the headers grouped by folder identifier, with "" for mails that carry
     * none.
     */
    override fun searchForMessages(accountUuid: String, mailUuids: List<String?>): Map<String, List<RestMessageHeaderResponse>> =
        searchRequestExecutor.searchForMessages(
            accountUuid,
            SearchByMailIdTermBuilder.generateCompositeMailQueryRepresentation(mailUuids, SEARCH_LIMIT),
        )

    /**
     * A connection to the account's mailbox, authorized with the access token the login stored
     * for the account.
     */
    override fun getMailSyncServiceCommunicator(accountUuid: String): MailSyncNetworkCommunicator {
        // The token may be null. orEmpty then makes the header "Bearer " with nothing after it.
        val accessToken = mailLoginAdapter.getAccessToken(accountUuid)
        return MailSyncNetworkCommunicator(context, accountUuid, "Bearer " + accessToken.orEmpty(), okHttpClient)
    }

    override fun saveFoldersEtag(accountUuid: String, eTag: String?) {
        // A null eTag removes the key, as SharedPreferences does for a null string, so
        // getFoldersEtag returns "" afterwards.
        syncStore.edit().putString(accountUuid + KEY_FOLDERS_ETAG, eTag).apply()
    }

    /**
     * A null uuid is joined as the text "null", giving the key "null.foldersEtag". Returns "" when
     * nothing is stored; syncFolderList sends this value to listFolders.
     */
    override fun getFoldersEtag(accountUuid: String?): String =
        syncStore.getString(accountUuid + KEY_FOLDERS_ETAG, null).orEmpty()

    /**
     * Read from the feature toggle on every call, so a changed toggle applies to the next check.
     */
    override fun isSyncErrorTrackingActive(): Boolean = featureManager.isFeatureEnabled(FeatureEnum.MAIL_SYNC_ERROR_TRACKING)

    /**
     * Reads the account's spam folder from the server's folder list into the account ("-NONE-"
     * when it has none).
     */
    @Throws(CommandException::class)
    override fun refreshSpamSetting(accountUUid: String) {
        // An unknown account is skipped without an error.
        val account = preferences.getAccount(accountUUid) ?: return
        val folders = try {
            // Passes null as ETag, where syncFolderList passes the stored one. When the answer has
            // no folder list, the account is left unchanged.
            getMailSyncServiceCommunicator(accountUUid).listFolders(null).first ?: return
        } catch (e: RequestException) {
            // Wrapped because this method declares only CommandException.
            throw CommandException(e)
        }
        val spamUid = folders.specialFolders[SPECIAL_FOLDER_SPAM]
        // If "SPAM" is missing from the special folders, or its uid matches no listed folder,
        // NO_SPAM_FOLDER is used. Example: SPAM=f7, and folder f7 is named "Junk", gives "Junk".
        account.spamFolderName = folders.folders.firstOrNull { it.folderIdentifier == spamUid }?.name ?: NO_SPAM_FOLDER
        // Needed because the change is only made on the account object until it is saved.
        account.save(preferences)
    }

    /** Stores the server's real folders: new ones are added, known ones take the server's data. */
    override fun persistNonVirtualFolders(accountUUid: String, nonVirtualFolders: List<Folders>) {
        // Looked up once for the whole list and used only for folders stored for the first time.
        val accountId = getAccountId(accountUUid)
        nonVirtualFolders.forEach { folder ->
            val stored = folderRepository.getFolderEntity(accountUUid, folder.folderIdentifier)
            val type = folderType(folder.type)
            // A known folder keeps its id and local sync fields. Only name, path, type and unread
            // count change. hiddenTotalCount and sortingPath are set only when the folder is new.
            // Folders missing from the list are not removed here.
            folderRepository.saveFolder(
                stored?.copy(
                    name = folder.name,
                    path = folder.path,
                    type = type,
                    unreadMailCount = folder.unreadCount,
                ) ?: FolderEntity(
                    id = 0,
                    remoteUid = folder.folderIdentifier,
                    accountUid = accountUUid,
                    accountId = accountId,
                    name = folder.name,
                    path = folder.path,
                    type = type,
                    unreadMailCount = folder.unreadCount,
                    hiddenTotalCount = folder.totalCount,
                    delete = false,
                    lastChecked = 0,
                    lastRefreshed = 0,
                    allLoadedCount = 0,
                    loadedCompletedInfinity = false,
                    sortingPath = folder.path,
                    etag = null,
                    syncFlags = 0,
                    lastSynced = 0,
                )
            )
        }
    }

    /** Keeps the account's special folders (such as "INBOX", "SPAM") by name with their uids. */
    override fun saveSpecialFolders(accountUuid: String, specialFolderMap: Map<String, String>) {
        // The whole set is replaced on each call. Each pair becomes one string, e.g. INBOX to f1
        // gives "INBOX=f1". Being a set, it keeps no order.
        syncStore.edit().putStringSet(
            accountUuid + KEY_SPECIAL_FOLDERS,
            specialFolderMap.map { (name, uid) -> "$name=$uid" }.toSet()
        ).apply()
    }

    /**
     * The result of getAccount is handed over as is, which is null for an unknown uuid; the same
     * holds for the two ad calls below.
     */
    override fun updateInboxAds(accountUuid: String, folder: Folder.ImapFolder) =
        uimInboxAdLoader.updateInboxAds(preferences.getAccount(accountUuid), folder)

    override fun retrieveInboxAdsForFolderType(accountUUid: String, folderType: Int) =
        uimInboxAdLoader.retrieveInboxAdsForFolderType(preferences.getAccount(accountUUid), folderType)

    override fun retrieveInboxAdsForAllFolders(accountUUid: String) =
        uimInboxAdLoader.retrieveInboxAdsForAllFolders(preferences.getAccount(accountUUid))

    override fun handleDeviceFullException(accountUuid: String, exception: Exception, remoteQuery: String) =
        mailSyncExceptionHandler.handleDeviceFullException(accountUuid, exception, remoteQuery)

    /**
     * Null when the account is unknown or no icons are found. A missing seal or brand URL becomes
     * "", so the pair always holds two strings.
     */
    override fun getTrustedMailIcons(accountUuid: String, message: RestMessageHeaderResponse): Pair<String, String>? {
        val account = preferences.getAccount(accountUuid) ?: return null
        val icons = TrustedIconUtils.getInstance(account).initTrustedMailIcons(message) ?: return null
        return Pair(icons.sealUrl.orEmpty(), icons.brandUrl.orEmpty())
    }

    /**
     * folderType upper-cases the name first, so "inbox" and "Inbox" both give FOLDER_TYPE_INBOX. A
     * null or unknown name gives FOLDER_TYPE_DEFAULT.
     */
    companion object {
        private const val STORE_NAME = "mail_sync_adapter"
        private const val KEY_FOLDERS_ETAG = ".foldersEtag"
        private const val KEY_SPECIAL_FOLDERS = ".specialFolders"
        /**
         * Handed to the search term builder along with the mail uuids.
         */
        private const val SEARCH_LIMIT = 100
        /**
         * Key of the spam folder in the server's special folder map.
         */
        private const val SPECIAL_FOLDER_SPAM = "SPAM"
        /**
         * Written into spamFolderName when the account has no spam folder.
         */
        private const val NO_SPAM_FOLDER = "-NONE-"

        /** The folder type (FolderTypes.FOLDER_TYPE_*) of a server folder type name. */
        @JvmStatic
        fun folderType(serverType: String?): Int = when (serverType?.uppercase()) {
            "INBOX" -> FolderTypes.FOLDER_TYPE_INBOX
            "DRAFTS" -> FolderTypes.FOLDER_TYPE_DRAFTS
            "SENT" -> FolderTypes.FOLDER_TYPE_SENT
            "TRASH" -> FolderTypes.FOLDER_TYPE_TRASH
            "OUTBOX" -> FolderTypes.FOLDER_TYPE_OUTBOX
            "SPAM" -> FolderTypes.FOLDER_TYPE_SPAM
            "ARCHIVE" -> FolderTypes.FOLDER_TYPE_ARCHIVE
            else -> FolderTypes.FOLDER_TYPE_DEFAULT
        }
    }
}
