package com.meltarix.portal.android.lib.string

/**
 * String helpers shared by Java and Kotlin code.
 */
object StringUtils {

    /** True when the text is null or has no characters. */
    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text == null || text.isEmpty()
}
