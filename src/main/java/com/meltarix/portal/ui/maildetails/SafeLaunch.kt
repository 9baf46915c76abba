/*
 * Runs a suspending block and catches any Exception, which is logged at debug level with
 * debugMessage when one is given, and otherwise at error level.
 */
package com.meltarix.portal.ui.maildetails

import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

private suspend fun CoroutineScope.safeLaunch(
    launchBody: suspend CoroutineScope.() -> Unit,
    debugMessage: String?
) {
    try {
        launchBody()
    } catch (e: Exception) {
        debugMessage?.run { Timber.d(e, this) } ?: Timber.e(e)
    }
}
