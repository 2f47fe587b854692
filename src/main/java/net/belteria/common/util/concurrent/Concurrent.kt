package net.belteria.common.util.concurrent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
val mainDispatcher: CoroutineDispatcher = Dispatchers.Main

/**
 * Blocks the calling thread until function finishes.
 */
@Throws(InterruptedException::class)
fun <T> runBlocking(function: suspend CoroutineScope.() -> T): T =
    kotlinx.coroutines.runBlocking { function() }

/**
 * Kotlin/Native froze values to share them between threads; on the JVM the value is returned as it
 * is.
 */
fun <T> T.freeze(): T = this
