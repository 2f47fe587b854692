/*
 * Serializable record of server details; every field has a default, so absent keys still decode.
 */
package net.belteria.efa.http

import kotlinx.serialization.Serializable

@Serializable
data class EFAServerInfo(
  val controllerVersion: String = "",
  val serverID: String = "",
  val virtDir: String = "",
  val serverTime: String = "",
  val calcTime: Double = -1.0
)
