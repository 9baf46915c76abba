/*
 * Handles the "openBrandSignIn" call that a web page makes through the JS bridge. It reads an
 * email address and a brand from the call parameters and rewrites one brand spelling. It then
 * answers that call through the callback with exactly one resolve or reject. Code-grant login is
 * started only when both values are non-empty, the address is not in the set from
 * getAlreadyAddedEmails, and the brand maps to a known AccountBrand. Any other method name gets no
 * response.
 */
package com.meltarix.portal.android.mail.login.weblogin.chimera

import com.meltarix.portal.android.mail.account.data.AccountBrand
import com.meltarix.portal.chimera.CallMethodJsInterface
import com.meltarix.portal.chimera.model.response.ResponseCreator

class BrandDetection(
    private val callback: Callback,
    private val getAlreadyAddedEmails: () -> Set<String>
) : CallMethodJsInterface("WebSignIn", "1.0.0") {

    /**
     * startCodeGrantLogin is invoked before the resolve response is sent, so login starts even if
     * posting the reply fails.
     */
    interface Callback {
        fun startCodeGrantLogin(email: String, brand: String)
        fun sendResponse(response: ChimeraResponse)
    }

    override fun callMethod(id: String, methodName: String, parameters: Map<String, Any?>) {
        when (methodName) {
            METHOD_NAME_OPEN_BRAND_SIGNIN -> {
                // The safe cast yields null for a missing or non-string value, and that null leads
                // to the REJECT_UNKNOWN branch below.
                val eMailAddress = parameters[PARAM_EMAIL_ADDRESS] as? String
                val brand = (parameters[PARAM_BRAND] as? String)?.mapBrandFromBrandResolver()

                if (eMailAddress.isNullOrEmpty() || brand.isNullOrEmpty()) {
                    callback.sendResponse(Rejected(
                        ResponseCreator.createResponseRejectPayload(id, REJECT_UNKNOWN),
                        IllegalArgumentException(REJECT_UNKNOWN)
                    ))
                } else {
                    val accountBrand = AccountBrand.getFromString(brand)
                    // The already-added check runs before the brand check, so a known address with
                    // an unknown brand is rejected as REJECT_ACCOUNT_ALREADY_ADDED.
                    if (eMailAddress.isAccountAlreadyAdded()) {
                        callback.sendResponse(Rejected(
                            ResponseCreator.createResponseRejectPayload(id, REJECT_ACCOUNT_ALREADY_ADDED),
                            IllegalArgumentException(REJECT_ACCOUNT_ALREADY_ADDED)
                        ))
                    } else if (accountBrand != AccountBrand.UNKNOWN) {
                        callback.startCodeGrantLogin(eMailAddress, brand)
                        callback.sendResponse(Resolved(
                            ResponseCreator.createVoidResponseResolvePayload(id)
                        ))
                    } else {
                        callback.sendResponse(Rejected(
                            ResponseCreator.createResponseRejectPayload(id, REJECT_BRAND_UNKNOWN),
                            IllegalArgumentException(REJECT_BRAND_UNKNOWN)
                        ))
                    }
                }
            }
        }
    }

    /**
     * The supplier is called on every check, so each call sees the current set, and the address
     * must match an entry exactly, case included.
     */
    private fun String.isAccountAlreadyAdded(): Boolean {
        return getAlreadyAddedEmails().contains(this)
    }

    /**
     * Only the single literal in the when is remapped, and every other string, empty included, is
     * returned unchanged for AccountBrand.getFromString.
     */
    private fun String.mapBrandFromBrandResolver(): String {
        return when (this) {
            "gmxnet" -> AccountBrand.GMXNET.value
            else -> this
        }
    }

    companion object {
        /**
         * These strings are matched against the method name and parameter keys the page sends, and
         * the REJECT_ values are echoed back in reject payloads.
         */
        const val METHOD_NAME_OPEN_BRAND_SIGNIN = "openBrandSignIn"
        const val PARAM_EMAIL_ADDRESS = "eMailAddress"
        const val PARAM_BRAND = "brand"

        const val REJECT_UNKNOWN = "REJECT_UNKNOWN"
        const val REJECT_BRAND_UNKNOWN = "REJECT_BRAND_UNKNOWN"
        const val REJECT_ACCOUNT_ALREADY_ADDED = "REJECT_ACCOUNT_ALREADY_ADDED"
    }
}
