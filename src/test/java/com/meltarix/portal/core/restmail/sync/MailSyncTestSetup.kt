package com.meltarix.portal.core.restmail.sync

import com.meltarix.portal.account.Account
import com.meltarix.portal.android.database.room.entities.FolderEntity
import com.meltarix.portal.android.database.room.entities.MailEntity
import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.network.ServerSettings
import com.meltarix.portal.stubs.MailBackend
import com.meltarix.portal.stubs.StubServer

import kotlinx.coroutines.runBlocking

import org.junit.Assert.fail

/**
 * The app with one signed-in account whose mailbox lives on a started stub server; the folder list is
 * fetched as the app fetches it.
 */
class MailSyncTestSetup {

    val component = ComponentProvider.getApplicationComponent()
    val server = StubServer().start()
    val account: Account
    val mailbox: MailBackend.Mailbox

    init {
        // Set before the account is added, so that every request from the app goes to the stub.
        ServerSettings.setBaseUrl(component.applicationContext, server.baseUrl)
        component.mailLoginAdapter.addAccount("user@example.org", "gmx", "access", "refresh")
        // The account just added is taken as the last one stored.
        account = component.preferences.accounts.last()
        mailbox = server.mailBackend.mailbox(account.uuid)
    }

    val manager: FolderSyncManager get() = component.folderSyncManager

    fun message(index: Int, folderUid: String = "INBOX", virtualFolderUid: String? = null) =
        MailBackend.StubMessage(id = "m$index", folderUid = folderUid, internalDate = BASE_DATE + index * MINUTE).also {
            if (virtualFolderUid != null) it.virtualFolderUids.add(virtualFolderUid)
        }

    /**
     * check fails the test when the folder list sync reports failure.
     */
    fun syncFolderList() = runBlocking { check(manager.syncFolderList(account.uuid)) }

    /**
     * Throws when the folder is not stored, for example before syncFolderList.
     */
    fun folderEntity(uid: String): FolderEntity = component.folderRepository.getFolderEntity(account.uuid, uid)!!

    fun virtualFolderEntity(uid: String): VirtualFolderEntity =
        component.virtualFolderRepository.getVirtualFolderEntity(account.uuid, uid)!!

    /** The stored mails of a folder by their message id (the last segment of their uid), newest first. */
    fun storedMails(folderId: Long): Map<String, MailEntity> {
        val dao = component.mailDatabase.mailDao()
        return dao.getMailsByIds(dao.getMailIdsInFolder(folderId))
            .sortedByDescending { it.internalDate }
            .associateBy { it.remoteMailUid.substringAfterLast('/') }
    }

    /** Waits until [condition] holds (the syncs run on their own threads). */
    fun awaitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for: $what")
            Thread.sleep(20)
        }
    }

    /** Starts a sync of the folder and waits until it has finished (the folder's check time moves). */
    fun syncAndWait(folderUid: String) {
        val before = folderEntity(folderUid)
        manager.sync(account.uuid, before.toImapFolder())
        // A failed sync moves lastChecked too, and the error test relies on this. If a sync never
        // moves it, the wait fails after 15 seconds.
        awaitUntil("sync of $folderUid") { folderEntity(folderUid).lastChecked > before.lastChecked }
    }

    fun close() = server.close()

    companion object {
        const val BASE_DATE = 1_700_000_000_000L
        const val MINUTE = 60_000L
    }
}
