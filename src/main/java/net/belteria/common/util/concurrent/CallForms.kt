package net.belteria.common.util.concurrent

import kotlinx.coroutines.CoroutineDispatcher

// Call forms of declarations in Concurrent.kt; on the JVM they would clash there with those
// declarations (freeze(Object), getDefaultDispatcher()), so they stand in their own file.

/**
 * Returns value unchanged, like [T.freeze].
 */
fun <T> freeze(value: T): T = value

/**
 * Returns defaultDispatcher itself. No new dispatcher is made.
 */
fun getDefaultDispatcher(): CoroutineDispatcher = defaultDispatcher
