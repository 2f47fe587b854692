/*
 * Collects name/value pairs in insertion order and renders them as a query string joined by '&';
 * values are URL-escaped, names are written as given.
 */
package net.belteria.common.http

class ParametersBuilder(
    private val pairs: MutableList<Parameter> = mutableListOf()
)
    {
        fun append(name: String, value: String) {
            pairs += Parameter(name, value)
        }

        val length: Int get() = pairs.size

        fun elements(): List<Parameter> = pairs

        fun toString(trailingQuery: Boolean): String {
            if (length == 0) return ""
            // With trailingQuery a final '&' follows the last pair, so pairs a=1 and b=2 give
            // "a=1&b=2&".
            return elements().joinToString(separator = "&", postfix = if (trailingQuery) "&" else "") {
                "${it.name}=${it.value.urlEscape()}"
            }
        }

        override fun toString(): String = toString(false)
    }
