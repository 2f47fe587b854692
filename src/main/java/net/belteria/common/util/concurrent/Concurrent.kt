package net.belteria.common.util.concurrent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

val DefaultDispatcher: CoroutineDispatcher = Dispatchers.Default
val MainDispatcher: CoroutineDispatcher = Dispatchers.Main

/**
 * Blocks the calling thread until function finishes.
 */
@Throws(InterruptedException::class)
fun <T> runBlocking(function: suspend CoroutineScope.() -> T): T =
    kotlinx.coroutines.runBlocking { function() }
