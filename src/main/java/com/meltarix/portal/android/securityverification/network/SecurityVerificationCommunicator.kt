/*
 * Wraps the Retrofit API for confirmation processes. create builds the API with Jackson conversion
 * on the given client and base URL, and each suspend method makes one request. Metadata comes back
 * as the raw Response for the caller to inspect, while the other calls turn a non-success status
 * into a RequestException. The account email is fixed per instance and is used only for the prompt
 * request.
 */
package com.meltarix.portal.android.securityverification.network

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.securityverification.UserAnswer

import okhttp3.OkHttpClient

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Talks to the server about one account's confirmation processes.
 */
class SecurityVerificationCommunicator(
    private val api: SecurityVerificationApi,
    private val accountEmail: String,
) {

    /**
     * No status check happens here; the caller must check isSuccessful and handle a possibly null
     * body.
     */
    suspend fun requestConfirmationMetadata(confirmationProcessUuid: String): Response<ConfirmationMetadataResponse> =
        api.getConfirmationMetadata(confirmationProcessUuid)

    /** Throws when the server does not accept the answer. */
    suspend fun sendUserAnswer(confirmationProcessUuid: String, userAnswer: UserAnswer) {
        // The enum name is sent, so CONFIRM goes out as the answer "CONFIRM".
        val response = api.sendUserAnswer(confirmationProcessUuid, UserAnswerRequest(userAnswer.name))
        if (!response.isSuccessful) {
            throw RequestException("Sending the user answer failed with ${response.code()}")
        }
    }

    /** The id of the account's open confirmation process, or null when there is none. */
    suspend fun requestClientConfirmationPrompt(): String? {
        val response = api.getConfirmationPrompt(accountEmail)
        if (!response.isSuccessful) {
            throw RequestException("Requesting the confirmation prompt failed with ${response.code()}")
        }
        // A successful reply with no body, or with no confirmationId, also gives null.
        return response.body()?.confirmationId
    }

    /** The address of the page where the user changes the password after blocking a login. */
    suspend fun requestChangePasswordUrl(confirmationProcessUuid: String): String {
        val response = api.getChangePasswordUrl(confirmationProcessUuid)
        // The URL is used only when the status is successful and the body has a non-null url;
        // otherwise this throws with the code. Example: a 200 reply whose url is null throws
        // "...failed with 200".
        return response.body()?.url?.takeIf { response.isSuccessful }
            ?: throw RequestException("Requesting the change password url failed with ${response.code()}")
    }

    companion object {
        fun create(baseUrl: String, okHttpClient: OkHttpClient, accountEmail: String): SecurityVerificationCommunicator {
            // Retrofit requires baseUrl to end with "/"; the relative endpoint paths below are
            // appended to it.
            val api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(JacksonConverterFactory.create())
                .build()
                .create(SecurityVerificationApi::class.java)
            return SecurityVerificationCommunicator(api, accountEmail)
        }
    }
}

interface SecurityVerificationApi {
    @GET("securityverification/confirmations/{uuid}")
    suspend fun getConfirmationMetadata(@Path("uuid") uuid: String): Response<ConfirmationMetadataResponse>

    @POST("securityverification/confirmations/{uuid}/answer")
    suspend fun sendUserAnswer(@Path("uuid") uuid: String, @Body answer: UserAnswerRequest): Response<Unit>

    @GET("securityverification/confirmations/{uuid}/passwordchange")
    suspend fun getChangePasswordUrl(@Path("uuid") uuid: String): Response<ChangePasswordUrlResponse>

    /**
     * The email fills this path segment and is encoded by Retrofit, since encoded is not set.
     */
    @GET("securityverification/accounts/{email}/prompt")
    suspend fun getConfirmationPrompt(@Path("email") email: String): Response<ConfirmationPromptResponse>
}

/** The login that the confirmation process is about: when (epoch millis), where and with what. */
@JsonIgnoreProperties(ignoreUnknown = true)
class ConfirmationMetadataResponse {
    /**
     * Zero when the server leaves loginTime out.
     */
    var loginTime: Long = 0
    var location: String? = null
    var device: String? = null
}

@JsonIgnoreProperties(ignoreUnknown = true)
class ConfirmationPromptResponse {
    var confirmationId: String? = null
}

@JsonIgnoreProperties(ignoreUnknown = true)
class ChangePasswordUrlResponse {
    var url: String? = null
}

/**
 * Jackson serializes it as a JSON object with a single answer field.
 */
class UserAnswerRequest(val answer: String)
