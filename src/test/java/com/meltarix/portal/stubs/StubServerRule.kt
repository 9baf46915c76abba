package com.meltarix.portal.stubs

import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.network.ServerSettings

import org.junit.rules.ExternalResource

/** A stub server for one test, with the app's base URL setting pointed at it. */
class StubServerRule : ExternalResource() {

    /**
     * Started when the rule is constructed, one server per test instance.
     */
    val server = StubServer().start()

    override fun before() {
        // Points the app's base URL at this server before the test body runs.
        ServerSettings.setBaseUrl(ComponentProvider.getApplicationComponent().applicationContext, server.baseUrl)
    }

    /**
     * Closed after every test, so no server outlives its test.
     */
    override fun after() = server.close()
}
