/*
 * Tests, under Robolectric, how the mail settings repository keeps an account's one-inbox choice
 * in step with a stub server. It pushes a choice and records whether the write worked. It reads
 * the server value at most once per MIN_TIME_BETWEEN_SYNC. It pushes the local value instead when
 * the server has none or the last push failed. A hand-set clock replaces the time provider so the
 * tests can step exactly across the sync interval, and each test checks the server's stored
 * settings and its request log.
 */
package com.meltarix.portal.repository

import com.meltarix.portal.account.Account
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.util.TimeProvider
import com.meltarix.portal.stubs.StubServerRule

import dagger.Lazy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MailSettingsRepositoryTest {

    /**
     * Clock the tests move by hand; it starts at a fixed value and only changes when a test adds
     * to it, so sync intervals are crossed exactly and without waiting.
     */
    private class SettableTime : TimeProvider() {
        var now = 1_000_000_000L
        override val currentTimeMillis: Long get() = now
    }

    private val component = ComponentProvider.getApplicationComponent()
    private val context = component.applicationContext
    @get:Rule
    val stubServer = StubServerRule()
    private val server get() = stubServer.server
    private val time = SettableTime()
    /**
     * The repository is built through its generated factory with the real component's
     * collaborators, except the clock, which is the settable one; the Lazy wrapper fetches the
     * communicator provider only when the repository first asks for it.
     */
    private val repository = MailSettingsRepository_Factory.newInstance(
        Lazy { component.mailCommunicatorProvider }, context, component.preferences, time, Dispatchers.IO,
    )

    /**
     * Creates and saves a new account on every call, so each test gets its own uuid and server
     * entry, with the one-inbox choice set before saving.
     */
    private fun storedAccount(chosen: Boolean): Account = component.preferences.newAccount().apply {
        email = "user@example.org"
        isOneInboxChosen = chosen
        save(component.preferences)
    }

    /**
     * Null when the server holds no settings for the account or no one-inbox key, which is how the
     * push test sees that a value was written.
     */
    private fun serverValue(account: Account) = server.accounts.settings[account.uuid]?.get("oneInboxActive")

    /**
     * Counts only GET reads of this one setting for this account, so writes done by pushes never
     * change the count.
     */
    private fun settingReads(account: Account) =
        server.requests.count { it.method == "GET" && it.path == "/accounts/${account.uuid}/settings/oneInboxActive" }

    @Test
    fun setOneInboxActiveSendsTheChoiceAndRecordsWhetherThatWorked() = runBlocking {
        val account = storedAccount(chosen = false)

        // A working write stores true on the server and marks the last sync as successful.
        repository.setOneInboxActive(account.uuid, true)
        assertEquals(true, serverValue(account))
        assertTrue(repository.wasLastSyncSuccessful(account.uuid))

        // With writes failing, the server keeps the true from the first push while the repository
        // must record the failure.
        server.accounts.failSettingWrites = true
        repository.setOneInboxActive(account.uuid, false)
        assertEquals(true, serverValue(account))
        assertFalse(repository.wasLastSyncSuccessful(account.uuid))
    }

    @Test
    fun synchronizeReadsTheServerValueAtMostOncePerMinTimeBetweenSync() = runBlocking {
        val account = storedAccount(chosen = false)
        server.accounts.settings[account.uuid] = mutableMapOf("oneInboxActive" to true)

        // No sync has run yet, so this one reads the server's true into the account; a new
        // Preferences instance shows the value was saved, not only set in memory.
        repository.synchronizeIfNecessary(account)
        val stored = Preferences(context).getAccount(account.uuid)!!
        assertTrue(stored.isOneInboxChosen)
        assertTrue(stored.hasUsedOneInbox())
        assertEquals(1, settingReads(account))

        server.accounts.settings[account.uuid] = mutableMapOf("oneInboxActive" to false)
        // One millisecond short of the interval: the sync is skipped, so the callback never runs,
        // no second read happens and the local choice stays true although the server now says
        // false.
        time.now += MIN_TIME_BETWEEN_SYNC - 1
        var finished = false
        repository.synchronizeIfNecessary(account) { finished = true }
        assertFalse(finished)
        assertEquals(1, settingReads(account))
        assertTrue(account.isOneInboxChosen)

        // Reaching exactly MIN_TIME_BETWEEN_SYNC after the first read is enough: with the clock at
        // start plus MIN_TIME_BETWEEN_SYNC, the read count becomes 2 and the saved choice becomes
        // false.
        time.now += 1
        repository.synchronizeIfNecessary(account) { finished = true }
        assertTrue(finished)
        assertEquals(2, settingReads(account))
        assertFalse(Preferences(context).getAccount(account.uuid)!!.isOneInboxChosen)
    }

    @Test
    fun synchronizePushesTheLocalValueWhenTheServerHasNoneOrTheLastPushFailed() = runBlocking {
        // The server has no value for this account, so the sync writes the local true instead of
        // reading.
        val unknownOnServer = storedAccount(chosen = true)
        repository.synchronizeIfNecessary(unknownOnServer)
        assertEquals(true, serverValue(unknownOnServer))

        // The push fails and the server is then given false; the next sync must push the local
        // true again rather than adopt false, with no read at all and the success flag restored.
        val failedPush = storedAccount(chosen = true)
        server.accounts.failSettingWrites = true
        repository.setOneInboxActive(failedPush.uuid, true)
        server.accounts.failSettingWrites = false
        server.accounts.settings[failedPush.uuid] = mutableMapOf("oneInboxActive" to false)

        repository.synchronizeIfNecessary(failedPush)
        assertEquals(true, serverValue(failedPush))
        assertTrue(failedPush.isOneInboxChosen)
        assertEquals(0, settingReads(failedPush))
        assertTrue(repository.wasLastSyncSuccessful(failedPush.uuid))
    }
}
