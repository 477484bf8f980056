// Replacement for korlibs-util's String.format (not served here), handing on to the JDK.
package korlibs.util

fun String.format(vararg args: Any?): String = java.lang.String.format(this, *args)
