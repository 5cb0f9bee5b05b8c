/*
 * True for null or zero length; a single space counts as not empty.
 */
package unnamed

object StringUtils {

    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean {
        return text.isNullOrEmpty()
    }
}
