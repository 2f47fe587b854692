package net.belteria.common.http

import net.belteria.common.util.concurrent.runBlocking

class HTTPClient {

  @Throws(InterruptedException::class)
  fun runSync(request: HTTPRequest) = runBlocking {
    httpRequestAsync(request)
  }

  @Throws(InterruptedException::class)
  fun getSync(url: String) = runSync(HTTPRequest(url))

  suspend fun runAsync(request: HTTPRequest) = httpRequestAsync(request)

  suspend fun getAsync(url: String) = runAsync(HTTPRequest(url))
}
