package net.belteria.common.http

import net.belteria.common.util.DateTime

data class HTTPResponse(
  val statusCode: HTTPStatusCode,
  val requestTime: DateTime,
  val headers: Map<String, List<String>>,
  val body: ByteArray?,
) {
  /**
   * Set when the object is built, so two responses with equal fields are rarely equal.
   */
  val responseTime = DateTime()

  /**
   * Bodies compare by content; responseTime takes part, unlike a plain data class equals, which
   * uses only constructor fields.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true

    if (other !is HTTPResponse) return false

    if (statusCode != other.statusCode) return false
    if (requestTime != other.requestTime) return false
    if (headers != other.headers) return false
    if (body != null) {
      if (other.body == null) return false
      if (!body.contentEquals(other.body)) return false
    } else if (other.body != null) return false
    if (responseTime != other.responseTime) return false

    return true
  }

  override fun hashCode(): Int {
    var result = statusCode.hashCode()
    result = 31 * result + requestTime.hashCode()
    result = 31 * result + (headers.hashCode())
    result = 31 * result + (body?.contentHashCode() ?: 0)
    result = 31 * result + responseTime.hashCode()
    return result
  }

  /**
   * The body is omitted; use logString to see it.
   */
  override fun toString(): String {
    return "HTTPResponse(statusCode=$statusCode, requestTime=$requestTime, headers=$headers, responseTime=$responseTime)"
  }

  fun logString(): String {
    val body = body?.let { "\n${body.decodeToString()}" } ?: ""
    return "${statusCode.code} / ${statusCode.message}\n${headers}$body"
  }
}
