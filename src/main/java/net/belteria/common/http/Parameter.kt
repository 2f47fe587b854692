package net.belteria.common.http

/**
 * One query or form parameter; the value is escaped when written.
 */
data class Parameter(val name: String, val value: String)
