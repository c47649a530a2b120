/*
 * Content-type function that gives every lazy list item the same null type.
 */
package ru.lorromex.courier

private object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
