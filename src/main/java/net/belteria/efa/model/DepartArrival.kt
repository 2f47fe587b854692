package net.belteria.efa.model

/**
 * Whether a trip's time is the departure (the default) or the arrival; only an arrival is sent, as
 * itdTripDateTimeDepArr=arr.
 */
enum class DepartArrival {
    Depart,
    Arrive;

    /**
     * Decides whether itdTripDateTimeDepArr=arr is sent. Depart sends nothing.
     */
    fun isArr(): Boolean = this == Arrive
}
