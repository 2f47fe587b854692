/*
 * Models an HTTP status as a numeric code plus optional text, with range checks for the five
 * status classes. Equality and hashing use only the code, so a bare instance built from a number
 * matches the named constant with the same code. The companion object holds one named constant per
 * known status and groups them into per-class lists. It chains those lists into one lazy sequence,
 * which fromCode scans to turn a raw number into the named constant when one exists.
 */
package net.belteria.common.http

data class HTTPStatusCode(
    val code: Int,
    val message: String? = null
) {
    /**
     * Appends the message after a dash only when it is non-null: Not_Found gives "404 - Not
     * Found", while HTTPStatusCode(404) with no message gives just "404".
     */
    val codeWithMessage: String
        get() =
            "$code${message?.let { " - $it" } ?: ""}"

    /**
     * The five class checks use fixed numeric ranges rather than the constant lists, so an
     * unlisted code such as 299 still counts as successful. A code outside 100..599, such as 42 or
     * 600, makes every check false.
     */
    val isInformational: Boolean
        get() = code in 100..199

    val isSuccessful: Boolean
        get() = code in 200..299

    val isRedirect: Boolean
        get() = code in 300..399

    val isClientError: Boolean
        get() = code in 400..499

    val isServerError: Boolean
        get() = code in 500..599

    /**
     * Replaces the data-class equality so the message is ignored: HTTPStatusCode(404) equals
     * Not_Found even though their messages differ. This lets values from fromCode and hand-built
     * ones compare equal to the constants. The generated toString and copy still include the
     * message.
     */
    override fun equals(other: Any?): Boolean {
        // Same-reference shortcut before the type check.
        if (this === other) return true


        if(other !is HTTPStatusCode) return false

        return code == other.code
    }

    /**
     * Hashes by code alone to stay consistent with equals, so instances that differ only in
     * message collapse to one entry in hash sets and map keys.
     */
    override fun hashCode(): Int  = code

    companion object{
        /**
         * Walks allCodes from the start on each call, informational codes first, and returns the
         * first constant whose code matches; for 404 that is Not_Found with its message. An
         * unknown code such as 299 yields a new instance with a null message, so its
         * codeWithMessage is just "299" while isSuccessful is still true.
         */
        fun fromCode( code: Int): HTTPStatusCode =
            allCodes.firstOrNull { it.code == code } ?: HTTPStatusCode(code)

        // Information responses
        val Continue = HTTPStatusCode(100, "Continue")
        val Switching_Protocol = HTTPStatusCode(101, "Switching Protocol")
        val Processing = HTTPStatusCode(102, "Processing (WebDAV)")
        val Early_Hints = HTTPStatusCode(103, "Early Hints")

        // Successful responses
        val OK = HTTPStatusCode(200, "OK")
        val Created = HTTPStatusCode(201, "Created")
        val Accepted = HTTPStatusCode(202, "Accepted")
        val Non_Authoritative_Information = HTTPStatusCode(203, "Non-Authoritative Information")
        val No_Content = HTTPStatusCode(204, "No Content")
        val Reset_Content = HTTPStatusCode(205, "Reset Content")
        val Partial_Content = HTTPStatusCode(206, "Partial Content")
        val Multi_Status = HTTPStatusCode(207, "Multi-Status (WebDAV)")
        val Already_Reported = HTTPStatusCode(208, "Already Reported (WebDAV)")
        val IM_Used = HTTPStatusCode(226, "IM Used (HTTP Delta encoding)")

        // Redirection messages
        val Multiple_Choice = HTTPStatusCode(300, "Multiple Choice")
        val Moved_Permanently = HTTPStatusCode(301, "Moved Permanently")
        val Found = HTTPStatusCode(302, "Found")
        val See_Other = HTTPStatusCode(303, "See Other")
        val Not_Modified = HTTPStatusCode(304, "Not Modified")
        val Use_Proxy = HTTPStatusCode(305, "Use Proxy")
        val unused = HTTPStatusCode(306, "unused")
        val Temporary_Redirect = HTTPStatusCode(307, "Temporary Redirect")
        val Permanent_Redirect = HTTPStatusCode(308, "Permanent Redirect")

        // Client error responses
        val Bad_Request = HTTPStatusCode(400, "Bad Request")
        val Unauthorized = HTTPStatusCode(401, "Unauthorized")
        val Payment_Required = HTTPStatusCode(402, "Payment Required ")
        val Forbidden = HTTPStatusCode(403, "Forbidden")
        val Not_Found = HTTPStatusCode(404, "Not Found")
        val Method_Not_Allowed = HTTPStatusCode(405, "Method Not Allowed")
        val Not_Acceptable = HTTPStatusCode(406, "Not Acceptable")
        val Proxy_Authentication_Required = HTTPStatusCode(407, "Proxy Authentication Required")
        val Request_Timeout = HTTPStatusCode(408, "Request Timeout")
        val Conflict = HTTPStatusCode(409, "Conflict")
        val Gone = HTTPStatusCode(410, "Gone")
        val Length_Required = HTTPStatusCode(411, "Length Required")
        val Precondition_Failed = HTTPStatusCode(412, "Precondition Failed")
        val Payload_Too_Large = HTTPStatusCode(413, "Payload Too Large")
        val URI_Too_Long = HTTPStatusCode(414, "URI Too Long")
        val Unsupported_Media_Type = HTTPStatusCode(415, "Unsupported Media Type")
        val Range_Not_Satisfiable = HTTPStatusCode(416, "Range Not Satisfiable")
        val Expectation_Failed = HTTPStatusCode(417, "Expectation Failed")

        /**
         * "I'm a teapot"
         *
         * The server refuses the attempt to brew coffee
         * with a teapot.
         */
        val Im_a_teapot = HTTPStatusCode(418,  "I'm a teapot")
        val Misdirected_Request = HTTPStatusCode(421, "Misdirected Request")
        val Unprocessable_Entity = HTTPStatusCode(422, "Unprocessable Entity (WebDAV)")
        val Locked = HTTPStatusCode(423, "Locked (WebDAV)")
        val Failed_Dependency = HTTPStatusCode(424, "Failed Dependency (WebDAV)")
        val Too_Early = HTTPStatusCode(425, "Too Early")
        val Upgrade_Required = HTTPStatusCode(426, "Upgrade Required")
        val Precondition_Required = HTTPStatusCode(428,  "Precondition Required")
        val Too_Many_Requests = HTTPStatusCode(429, "Too Many Requests")
        val Request_Header_Fields_Too_Large = HTTPStatusCode(431, "Request Header Fields Too Large")
        val Unavailable_For_Legal_Reasons = HTTPStatusCode(451, "Unavailable For Legal Reasons")

        // Server error responses
        val Internal_Server_Error = HTTPStatusCode(500, "Internal Server Error")
        val Not_Implemented = HTTPStatusCode(501, "Not Implemented")
        val Bad_Gateway = HTTPStatusCode(502, "Bad Gateway")
        val Service_Unavailable = HTTPStatusCode(503, "Service Unavailable")
        val Gateway_Timeout = HTTPStatusCode(504, "Gateway Timeout")
        val HTTP_Version_Not_Supported = HTTPStatusCode(505, "HTTP Version Not Supported")
        val Variant_Also_Negotiates = HTTPStatusCode(506, "Variant Also Negotiates")
        val Insufficient_Storage = HTTPStatusCode(507, "Insufficient Storage (WebDAV)")
        val Loop_Detected = HTTPStatusCode(508, "Loop Detected (WebDAV)")
        val Not_Extended = HTTPStatusCode(510, "Not Extended")
        val Network_Authentication_Required = HTTPStatusCode(511, "Network Authentication Required")

        /**
         * The per-class lists read the constants above. Companion properties initialize in
         * declaration order, so these lists must stay below every constant they name or they would
         * hold null at runtime.
         */
        val informationalCodes = listOf(
            Continue,
            Switching_Protocol,
            Processing,
            Early_Hints
        )

        val successfullCodes = listOf(
            OK,
            Created,
            Accepted,
            Non_Authoritative_Information,
            No_Content,
            Reset_Content,
            Partial_Content,
            Multi_Status,
            Already_Reported,
            IM_Used
        )

        val redirectCodes = listOf(
            Multiple_Choice,
            Moved_Permanently,
            Found,
            See_Other,
            Not_Modified,
            Use_Proxy,
            unused,
            Temporary_Redirect,
            Permanent_Redirect,
        )

        val clientCodes = listOf(
            Bad_Request,
            Unauthorized,
            Payment_Required,
            Forbidden,
            Not_Found,
            Method_Not_Allowed,
            Not_Acceptable,
            Proxy_Authentication_Required,
            Request_Timeout,
            Conflict,
            Gone,
            Length_Required,
            Precondition_Failed,
            Payload_Too_Large,
            URI_Too_Long,
            Unsupported_Media_Type,
            Range_Not_Satisfiable,
            Expectation_Failed,
            Im_a_teapot,
            Misdirected_Request,
            Unprocessable_Entity,
            Locked,
            Failed_Dependency,
            Too_Early,
            Upgrade_Required,
            Precondition_Required,
            Too_Many_Requests,
            Request_Header_Fields_Too_Large,
            Unavailable_For_Legal_Reasons,
        )

        val serverCodes = listOf(
            Internal_Server_Error,
            Not_Implemented,
            Bad_Gateway,
            Service_Unavailable,
            Gateway_Timeout,
            HTTP_Version_Not_Supported,
            Variant_Also_Negotiates,
            Insufficient_Storage,
            Loop_Detected,
            Not_Extended,
            Network_Authentication_Required,
        )

        /**
         * Built with sequence {}, so nothing is collected here: the block runs again on every
         * iteration and yields the five lists in order, and fromCode stops as soon as it finds a
         * match instead of scanning every list. Since this is a Sequence rather than a List,
         * callers needing size or indexing must convert it first.
         */
        val allCodes =
            sequence {
                // The order of these yields fixes the order seen by fromCode and by any other
                // consumer of allCodes.
                yieldAll(informationalCodes)
                yieldAll(successfullCodes)
                yieldAll(redirectCodes)
                yieldAll(clientCodes)
                yieldAll(serverCodes)
            }
    }

}
