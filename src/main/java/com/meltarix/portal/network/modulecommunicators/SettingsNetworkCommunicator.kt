package com.meltarix.portal.network.modulecommunicators

import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.mail.account.data.AccountId

import java.io.IOException

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Reads and writes one account's settings on the server. A request that cannot be sent throws
 * RequestException; an error answer is returned as it is.
 */
class SettingsNetworkCommunicator(
    private val service: SettingsRestInterface,
    private val accountId: AccountId,
) {

    /**
     * An IOException becomes RequestException; an HTTP error comes back as the Response, with its
     * code.
     */
    @Throws(RequestException::class)
    suspend fun getSetting(setting: Setting): Response<Boolean> = send {
        service.getSetting(accountId.uuid, setting.key)
    }

    @Throws(RequestException::class)
    suspend fun postSetting(setting: Setting, value: Boolean): Response<Unit> = send {
        service.putSetting(accountId.uuid, setting.key, value)
    }

    /**
     * Being inline lets the lambda call suspend functions from the suspending callers.
     */
    private inline fun <T> send(request: () -> T): T = try {
        request()
    } catch (e: IOException) {
        throw RequestException("Settings request failed", e)
    }

    /** The settings endpoints, relative to the server's base URL. */
    interface SettingsRestInterface {
        /**
         * The key segment is Setting.key, e.g. "oneInboxActive".
         */
        @GET("accounts/{accountUuid}/settings/{key}")
        suspend fun getSetting(@Path("accountUuid") accountUuid: String, @Path("key") key: String): Response<Boolean>

        /**
         * The body is the bare boolean, e.g. true, written by the converter the Retrofit was built
         * with.
         */
        @PUT("accounts/{accountUuid}/settings/{key}")
        suspend fun putSetting(
            @Path("accountUuid") accountUuid: String,
            @Path("key") key: String,
            @Body value: Boolean,
        ): Response<Unit>
    }
}
