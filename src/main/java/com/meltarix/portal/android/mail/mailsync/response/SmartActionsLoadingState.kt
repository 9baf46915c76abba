package com.meltarix.portal.android.mail.mailsync.response

/** Where loading the smart actions of a mail stands. */
sealed class SmartActionsLoadingState

/** The request for the smart actions is running. */
object Loading : SmartActionsLoadingState()

/** The mail has no smart actions, or they could not be loaded. */
object NotLoaded : SmartActionsLoadingState()

/** The smart actions the server gave for the mail. */
data class Loaded(val smartActions: List<SmartAction>) : SmartActionsLoadingState()

/** One action the server offers for a mail: a label to show and the link it opens. */
data class SmartAction(
    val type: String,
    val label: String,
    val url: String
)
