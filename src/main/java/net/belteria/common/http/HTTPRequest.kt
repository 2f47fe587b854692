package net.belteria.common.http

data class HTTPRequest(
  val url: String,
  val headers: MutableMap<String, String> = mutableMapOf(),
  val method: HTTPMethod = HTTPMethod.GET,
  val body: ByteArray? = null,
  val timeoutSeconds: Int = 30,
) {

  /**
   * Bodies are compared by content, not reference; timeoutSeconds is ignored, so requests
   * differing only in timeout are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true

    if (other !is HTTPRequest) return false

    if (url != other.url) return false
    if (headers != other.headers) return false
    if (method != other.method) return false
    if (body != null) {
      if (other.body == null) return false
      if (!body.contentEquals(other.body)) return false
    } else if (other.body != null) return false

    return true
  }

  override fun hashCode(): Int {
    var result = url.hashCode()
    result = 31 * result + headers.hashCode()
    result = 31 * result + method.hashCode()
    // Hashing must match equals, hence contentHashCode and no timeout.
    result = 31 * result + if (body != null) body.contentHashCode() else 0
    return result
  }

  override fun toString(): String {
    // The body is left out here; logString includes it decoded as UTF-8.
    return "HTTPRequest(url='$url', headers=$headers, method=$method, timeoutSeconds=$timeoutSeconds)"
  }

  fun logString(): String {
    val body = body?.let { "\n${body.decodeToString()}" } ?: ""
    return "$method: $url\n${headers}$body"
  }
}
