package com.meltarix.portal.network.interceptor

/**
 * Traffic control: the server may ask the app to hold back a kind of request for a while.
 */
class TrafficControlInterceptor {

    /** The kinds of request that traffic control holds back separately. */
    enum class RequestType {
        /**
         * Each kind here is held back separately from the others.
         */
        MAIL_HEADERS,
        MAIL_BODY,
        TRACKING2,
    }
}
