/*
 * Four compile-time string constants naming kinds of coordinate details, inlined wherever they are
 * used.
 */
package net.belteria.efa.model

object CoordInfoDetailsType {
    const val station: String = "STATION"
    const val parking: String = "PARKING"
    const val freefloater: String = "FREEFLOATER"
    const val unknown: String = "UNKNOWN"
}
