/*
 * Connects the login WebView's JS bridge to CodeGrantActivity. It registers one BrandDetection
 * handler, feeding it the activity's email supplier and login-start callback from chimeraCallback.
 * Every response that handler produces is posted back to the page as a message.
 */
package com.meltarix.portal.android.mail.login.weblogin.chimera

import android.webkit.WebView
import com.meltarix.portal.android.mail.login.authcodegrant.CodeGrantActivity
import com.meltarix.portal.chimera.CallMethodJsInterface
import com.meltarix.portal.chimera.ChimeraJsInterface

class ChimeraLoginJsInterfaceListener(
    webView: WebView,
    private val chimeraCallback: CodeGrantActivity.ChimeraCallback
) : ChimeraJsInterface.JSInterfaceListener(webView) {

    private val brandDetectionCallback = object : BrandDetection.Callback {
        override fun startCodeGrantLogin(email: String, brand: String) {
            chimeraCallback.startCodeGrantCallback.invoke(email, brand)
        }

        // Both outcomes are posted to the page, but only a rejection's error is also passed on
        // through submitExceptionToSentry.
        override fun sendResponse(response: ChimeraResponse) {
            if (response is Resolved) {
                postMessageJsCall(response.message)
            } else if (response is Rejected) {
                postMessageJsCall(response.message)
                submitExceptionToSentry(response.error)
            }
        }
    }

    /**
     * Built once per listener, so getSupportedInterfaceList returns the same handler instance on
     * every call.
     */
    private val supportedInterfaceList: List<CallMethodJsInterface> = listOf(
        BrandDetection(brandDetectionCallback, chimeraCallback.getAlreadyAddedEmails)
    )

    override fun getSupportedInterfaceList(): List<CallMethodJsInterface> {
        return supportedInterfaceList
    }

    override fun submitExceptionToSentry(throwable: Throwable) {
        // Errors are reported under the fixed tag "LoginWebViewException" through the crash
        // manager callback.
        chimeraCallback.crashManagerCallback.invoke(throwable, "LoginWebViewException")
    }
}
