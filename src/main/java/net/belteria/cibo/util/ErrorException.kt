/*
 * Exception that wraps an Error and takes its message as the exception message.
 */
package net.belteria.cibo.util

import net.belteria.cibo.Error

class ErrorException(val error: Error) : Exception(error.message)
