/*
 * Checks the JSON that DeviceInfoCreator builds for the news tab: hashed account addresses under
 * hids, the user level, the platform marker d and the screen width. Each call to deviceInfo builds
 * a fresh creator, so later calls see accounts and statuses changed in between.
 */
package com.meltarix.portal.news

import com.meltarix.portal.android.mail.operationqueue.helper.ConnectivityManagerWrapper
import com.meltarix.portal.injection.ComponentProvider

import java.security.MessageDigest

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceInfoCreatorTest {

    private val component = ComponentProvider.getApplicationComponent()
    private val application = component.application

    /**
     * Produces the lower-case hex of the SHA-256 digest of the text's UTF-8 bytes, two digits per
     * byte, for comparison with the hids entries.
     */
    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun deviceInfo() =
        JSONObject(DeviceInfoCreator(application, ConnectivityManagerWrapper(application)).getDeviceInfosForNewsTab())

    @Test
    fun deviceInfoListsTheStoredAccountsAndTheUserLevel() {
        // No accounts are stored yet, so the array exists but is empty.
        assertEquals(0, deviceInfo().getJSONArray("hids").length())

        val preferences = component.preferences
        preferences.newAccount().apply { email = "First@Example.org"; save(preferences) }
        val second = preferences.newAccount().apply { email = "second@example.org"; save(preferences) }

        val info = deviceInfo()
        assertEquals(
            listOf(sha256("first@example.org"), sha256("second@example.org")),
            List(2) { info.getJSONArray("hids").getString(it) },
        )
        assertEquals("free", info.getString("userlevel"))
        assertEquals("android", info.getString("d"))
        assertEquals(application.resources.displayMetrics.widthPixels.toString(), info.getString("screensizewidth"))

        // Setting advertisement status 2 on one of the two accounts is enough to switch the level
        // from free to pay.
        component.payMailManager.setAdvertisementStatus(2, second)
        assertEquals("pay", deviceInfo().getString("userlevel"))
    }
}
