/*
 * A Provider that can also be asked for its current location, which may be null.
 */
package net.belteria.tracking

abstract class LocationProvider : Provider {
    constructor(listeners: List<Listener>) : super(listeners)
    constructor(listener: Listener?) : super(listener)
    constructor() : super()

    abstract fun currentLocation(): Event.Location?

}
