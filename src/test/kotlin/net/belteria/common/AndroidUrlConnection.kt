package net.belteria.common

import java.net.URL

/**
 * Makes URL.openConnection hand out Android's HttpURLConnection (com.android.okhttp, from
 * android-all) as on a device; the JDK's one refuses PATCH. Set once per JVM.
 */
object AndroidUrlConnection {
    /**
     * The flag is a system property, visible JVM-wide, because URL.setURLStreamHandlerFactory
     * throws an Error when called a second time.
     */
    fun install() = synchronized(URL::class.java) {
        if (System.getProperty("test.androidUrlConnection") == null) {
            val handler = Class.forName("com.android.okhttp.HttpHandler").getDeclaredConstructor().newInstance() as java.net.URLStreamHandler
            // Only http goes to the Android handler; null leaves every other protocol to the JDK.
            URL.setURLStreamHandlerFactory { if (it == "http") handler else null }
            System.setProperty("test.androidUrlConnection", "set")
        }
    }
}
