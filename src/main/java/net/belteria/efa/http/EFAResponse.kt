/*
 * Fields that every decoded response exposes: version, optional server info and error, and system
 * messages.
 */
package net.belteria.efa.http

interface EFAResponse {
    val version: String
    val serverInfo: EFAServerInfo?
    val error: EFAError?
    val systemMessages: List<EFASystemMessage>
}
