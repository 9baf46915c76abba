package com.meltarix.portal.android.mail.mailsync.exception

/**
 * The server answered with an unexpected HTTP status; the message is the status code, so the sync
 * tracks it as e.g. "ResponseCodeException_500".
 */
class ResponseCodeException(val code: Int) : Exception(code.toString())
