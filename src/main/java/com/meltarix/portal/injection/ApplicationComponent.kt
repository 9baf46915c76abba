package com.meltarix.portal.injection

import android.content.Context

import com.meltarix.portal.MailApplication

/**
 * The app's object graph, written by hand. Each object is made once, on first use, and the first
 * commit's X_Factory / X_MembersInjector classes are used wherever one exists.
 */
class ApplicationComponent(val application: MailApplication) {

    val applicationContext: Context get() = application

    // region core

    // endregion

    // region data

    // endregion

    // region accounts

    // endregion

    // region mailsync

    // endregion

    // region mailview

    // endregion

    // region mainscreen

    // endregion

    // region notifications

    // endregion

    // region login

    // endregion

    // region securityverification

    // endregion

    // region settings

    // endregion
}
