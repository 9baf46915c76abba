/*
 * Returns true when the Optional holds a Mail, as isPresent reports, and false when the Optional
 * is empty.
 */
package com.meltarix.portal.ui.maildetails

import com.meltarix.portal.android.lib.util.Optional
import com.meltarix.portal.database.orm.Mail

private object MailPresentFilter : (Optional<Mail>) -> Boolean {
    override operator fun invoke(optionalMail: Optional<Mail>): Boolean = optionalMail.isPresent
}
