package com.meltarix.portal.android.mail.mailsync.response

/**
 * The server gives mail and attachment URIs relative to the URI they were asked from. Mails are
 * listed two levels below the service root (folders/<folder>/mails), so a URI from there starts
 * with "../../". Every URI is kept in that one form, so a mail has the same uid whichever answer
 * (folder list, virtual folder list or search) it came from.
 */
object MailUriHelper {

    private const val DOUBLE_BACK_PATH = "../../"

    /**
     * Gives [uri] relative to a mail list: "mail/1", "/mail/1", "../mail/1" and "../../mail/1"
     * all give "../../mail/1". Null, empty and absolute URIs stay as they are.
     */
    @JvmStatic
    fun ensureDoubleBackPath(uri: String?): String? {
        // A URI containing "://" has a scheme and is left as it is.
        if (uri.isNullOrEmpty() || uri.contains("://")) return uri
        var path: String = uri
        // Strips "../", "./" and "/" in any mix and number, so "./../x" and "//x" both become "x"
        // before the prefix is added.
        while (true) {
            path = when {
                path.startsWith("../") -> path.substring(3)
                path.startsWith("./") -> path.substring(2)
                path.startsWith("/") -> path.substring(1)
                else -> break
            }
        }
        return DOUBLE_BACK_PATH + path
    }

    /**
     * The id of the mail a mail URI names: its last path segment ("../../mail/abc" gives "abc").
     */
    @JvmStatic
    fun parseMailId(mailUri: String): String =
        mailUri.substringBefore('?').trimEnd('/').substringAfterLast('/')
}
