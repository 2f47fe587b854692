/*
 * Shares the io package logger and counts substrings by splitting, so "/a/b" counts two slashes.
 */
@file:JvmName("ResourcesManagerKt")

package net.belteria.common.io

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging

internal val logger: Logger = Logging.logger("ResourcesManager")

fun String.countSubstring(sub: String): Int {
    return this.split(sub).size - 1
}
