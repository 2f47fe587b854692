/*
 * Holds mutable URL parts and joins them into one string in the order scheme, user info, host,
 * port, path, query and fragment. User, password, parameter values and fragment are URL-escaped,
 * while host and encodedPath are appended exactly as given. The query loop repeats the joining
 * rules of ParametersBuilder rather than calling it.
 */
package net.belteria.common.http

/** Class for building URL strings. */
class URLBuilder(

    var protocol: URLProtocol = URLProtocol.HTTP,

    var host: String = "localhost",

    var port: Int = 0,

    var user: String? = null,

    var password: String? = null,

    var encodedPath: String = "/",

    val parameters: ParametersBuilder = ParametersBuilder(),

    var fragment: String = "",

    var trailingQuery: Boolean = false
) {

    /** Build string representation of this URL. */
    fun buildString(): String = appendTo(StringBuilder()).toString()

    /** Appends string representation of this URL to [out]. */
    private fun <A : Appendable> appendTo(out: A): A = out.apply {
        append(protocol.name)
        append("://")

        user?.let { user ->
            append(user.urlEscape())

            // A password is written only when a user is set; a user alone still ends with '@'.
            password?.let { password ->
                append(":")
                append(password.urlEscape())
            }

            append("@")
        }

        append(host)

        // Port 0, or the protocol's own default port, is left out of the string.
        if (port != 0 && port != protocol.defaultPort) {
            append(":")
            append(port.toString())
        }

        append(encodedPath)

        if (parameters.length > 0) {
            append('?')

            parameters.elements().forEachIndexed { i, parameter ->
                append("${parameter.name}=${parameter.value.urlEscape()}")

                // Every pair but the last is followed by '&'; trailingQuery adds one after the
                // last as well.
                if (i != parameters.length - 1 || trailingQuery) append('&')
            }
        }

        if (fragment.isNotEmpty()) {
            append('#')
            append(fragment.urlEscape())
        }
    }

    companion object
}
