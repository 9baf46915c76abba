package com.meltarix.portal.trackingcrashes

/**
 * Lets the feature modules report handled crashes through the app's [CrashManager].
 */
class TrackingCrashesAdapterImpl(private val crashManager: CrashManager) {

    /**
     * Passes both on unchanged; message may be null.
     */
    fun submitHandledCrash(throwable: Throwable, message: String?) {
        crashManager.submitHandledCrash(throwable, message)
    }
}
