package com.meltarix.portal.android.securityverification.ui

import android.content.Context

import com.meltarix.portal.android.securityverification.R
import com.meltarix.portal.android.securityverification.network.ConfirmationMetadataResponse

import retrofit2.Response

import java.text.DateFormat
import java.util.Date

/**
 * Turns the server's metadata of a confirmation process into the login description the screen
 * shows: time, place and device of the login.
 */
class ConfirmationProcessMetadataResponseProcessor(private val context: Context) {

    fun createLoginDescriptionFromResponse(response: Response<ConfirmationMetadataResponse>): String {
        // A missing body falls back to the defaults: time 0, and empty place and device. It is not
        // treated as an error.
        val metadata = response.body() ?: ConfirmationMetadataResponse()
        // Medium date with short time, in the device's default locale and time zone.
        val time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(metadata.loginTime))
        return context.getString(R.string.login_location, time, metadata.location ?: "", metadata.device ?: "")
    }
}
