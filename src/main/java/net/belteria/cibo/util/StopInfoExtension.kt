package net.belteria.cibo.util

import net.belteria.cibo.Stop
import net.belteria.tracking.Event

/**
 * @return A `Stop` created from a `StopInfo`. Note, that either `parentId` or
 * `id` must be set and either `parentName` or `name` must be set.
 */
fun Event.StopInfo.toStop(): Stop {
    // Parent values win over the stop's own values, so a platform maps to its parent stop.
    val parentIdOpt = this.parentId ?: this.id
    val parentNameOpt = this.parentName ?: this.name
    // Name comes before id in the Stop constructor; both throw IllegalArgumentException when
    // neither candidate is set.
    return Stop(
        requireNotNull(parentNameOpt) { "Provided StopInfo must have either `parentName` or `name` set!" },
        requireNotNull(parentIdOpt) { "Provided StopInfo must have either `parentId` or `id` set!" },
        lat = this.coordinate?.lat,
        lon = this.coordinate?.lon
    )
}
