/*
 * Takes the Mail out of an Optional by reading value, so the Optional must already hold a Mail.
 */
package com.meltarix.portal.ui.maildetails

import com.meltarix.portal.android.lib.util.Optional
import com.meltarix.portal.database.orm.Mail

private object MailUnwrapper : (Optional<Mail>) -> Mail {
    override operator fun invoke(optionalMail: Optional<Mail>): Mail = optionalMail.value
}
