/*
 * Occupancy levels as string constants, listed from unknown and empty through full to not
 * accepting passengers.
 */
package net.belteria.efa.model

object Occupancy {
    const val unknown = "UNKNOWN"
    const val empty = "EMPTY"
    const val manySeats = "MANY_SEATS"
    const val fewSeats = "FEW_SEATS"
    const val standingOnly = "STANDING_ONLY"
    const val crushedStanding = "CRUSHED_STANDING"
    const val full = "FULL"
    const val notAcceptingPassengers = "NOT_ACCEPTING_PASSENGERS"
}
