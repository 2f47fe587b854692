/*
 * Implementations supply a query id and a query type, both as strings.
 */
package net.belteria.efa.http

interface ODV {
    fun queryId(): String

    fun queryType(): String
}
