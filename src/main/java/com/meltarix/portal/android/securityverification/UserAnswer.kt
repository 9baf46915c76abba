package com.meltarix.portal.android.securityverification

/**
 * The user's answer to a confirmation process, sent to the server by its name.
 */
enum class UserAnswer {
    /**
     * The constant's name is what the server receives, so renaming one changes the request.
     */
    CONFIRM,
    BLOCK,
}
