package net.belteria.efa.model

import net.belteria.common.util.DateTime
import net.belteria.efa.http.ODV

/**
 * What a trip request asks for: the first ODV is the origin, the last the destination, any between
 * are via points.
 */
data class TripParameters(
    val odvs: List<ODV>,
    val dateTime: DateTime? = null,
    val departArrival: DepartArrival = DepartArrival.Depart
)
