/*
 * Content type function that returns null for every item, whatever is passed.
 */
package co.galnoren.terminal.app

object LogScreenNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
