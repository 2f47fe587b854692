/*
 * Requesting a background task always returns id 0, and ending or releasing an id does nothing.
 */
package net.belteria.common.util

fun requestBackgroundTask(name: String): ULong {
    return 0UL
}

fun endBackgroundTask(id: ULong) = Unit

fun releaseBackgroundTask(id: ULong) = endBackgroundTask(id)
