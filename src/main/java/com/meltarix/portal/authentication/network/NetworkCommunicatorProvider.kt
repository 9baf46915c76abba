/*
 * Fetches an account's mobile context (PAC) over HTTP on the caller's thread and reports the
 * result. requestMobileContext resolves the adapter's endpoint against the server's base URL and
 * parses the body into a PacsAndResolver. A 401 is reported to the LogoutListener before
 * LoginException is thrown; other failures become RequestException. Only a parsed context reaches
 * the MobileContextListener, which the Lazy fetches at that point, not at construction.
 */
package com.meltarix.portal.authentication.network

import android.content.Context

import com.meltarix.portal.android.lib.LoginException
import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.lib.rest.PacExposer
import com.meltarix.portal.android.mail.account.data.AccountId
import com.meltarix.portal.gradlemoduleadapter.AuthenticationModuleAdapterImpl
import com.meltarix.portal.network.ServerSettings

import dagger.Lazy

import java.io.IOException

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

/**
 * Talks to the server for the authentication module: fetches an account's PAC (mobile context)
 * and reports each one to the [MobileContextListener]; a rejected session is reported to the
 * [LogoutListener].
 */
class NetworkCommunicatorProvider(
    private val context: Context,
    private val adapter: AuthenticationModuleAdapterImpl,
    private val okHttpClient: OkHttpClient,
    private val mobileContextListener: Lazy<MobileContextListener>,
    private val logoutListener: LogoutListener,
) {

    interface MobileContextListener {
        fun onMobileContextReceived(accountId: AccountId, pacsAndResolver: PacsAndResolver, isUsingOauth: Boolean)
    }

    interface LogoutListener {
        fun onLogoutReceived(accountId: AccountId, reason: Int)
    }

    /**
     * Fetches the account's PAC from the server and hands it to the MobileContextListener before
     * returning it.
     */
    @Throws(LoginException::class, RequestException::class)
    fun requestMobileContext(accountId: AccountId): PacsAndResolver {
        // resolve returns null when the result is no valid HTTP URL; the !! then throws outside
        // the try below.
        val url = ServerSettings.getBaseUrl(context).toHttpUrl().resolve(adapter.getMobileContextEndpoint(accountId))!!
        val pac = try {
            // use closes the response on every exit, including the throws inside.
            okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.code == HTTP_UNAUTHORIZED) {
                    // Reported first, so the listener learns of the rejection although the caller
                    // only gets the exception.
                    logoutListener.onLogoutReceived(accountId, LOGOUT_REASON_SESSION_REJECTED)
                    throw LoginException("Mobile context request was rejected")
                }
                if (!response.isSuccessful) throw RequestException("Mobile context request failed with ${response.code}")
                // A body that is not a JSON object throws JSONException, which becomes the
                // RequestException below.
                JSONObject(response.body!!.string())
            }
        } catch (e: IOException) {
            throw RequestException("Mobile context request failed", e)
        } catch (e: JSONException) {
            throw RequestException("Mobile context is not readable", e)
        }
        val pacsAndResolver = PacsAndResolver(PacExposer(pac))
        // Runs before returning, on the caller's thread; an exception from the listener reaches
        // the caller instead of the result.
        mobileContextListener.get().onMobileContextReceived(accountId, pacsAndResolver, adapter.isUsingOAuth(accountId))
        return pacsAndResolver
    }

    companion object {
        /**
         * The reason passed to onLogoutReceived for a 401.
         */
        const val LOGOUT_REASON_SESSION_REJECTED = 1
        private const val HTTP_UNAUTHORIZED = 401
    }
}
