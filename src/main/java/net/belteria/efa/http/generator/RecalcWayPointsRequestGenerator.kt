/*
 * Builds the parameters for a waypoint recalculation request. Waypoints are numbered from 1, and
 * each one emits a date and a time in the EFA's time zone. Each waypoint then adds point and
 * vehicle entries under the tWP<n> prefix. The superclass parameters come first and targetPerson
 * comes last. The companion keeps a replaceable default generator, and fromDefault builds an
 * instance from it.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class RecalcWayPointsRequestGenerator(r: EFARequestGenerator? = null) : EFARequestGenerator(r) {
    override val requestName: String = "XML_RECALCWAYPOINTS_REQUEST"

    /**
     * With an empty list, only the superclass parameters and targetPerson are sent.
     */
    var wayPoints: List<WayPoint> = listOf()

    var targetPerson: String = "ADULT"

    /**
     * Sets only the waypoints, so targetPerson stays "ADULT".
     */
    constructor(
        wayPoints: List<WayPoint>,
        generator: EFARequestGenerator?
    ) : this(generator) {
        this.wayPoints = wayPoints
    }

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)
        for ((i, wp) in wayPoints.withIndex()) {
            // The index is shifted to count from 1. For example, the second waypoint (index 1)
            // produces tWP2Date and tWP2Time.
            val wpnum = i + 1
            builder.parameters.append("tWP${wpnum}Date", wp.dateTime.date(efa.timeZone))
            builder.parameters.append("tWP${wpnum}Time", wp.dateTime.time(efa.timeZone))
            // Several points on one waypoint repeat the same keys, so two points with gids yield
            // two tWP1Gid entries. Null fields are skipped.
            for (point in wp.points) {
                point.accuracy?.let { builder.parameters.append("tWP${wpnum}Accuracy", it.toInt().toString()) }
                point.pointGid?.let { builder.parameters.append("tWP${wpnum}PointGid", it) }
                point.gid?.let { builder.parameters.append("tWP${wpnum}Gid", it) }
            }
            for (vehicle in wp.vehicles) {
                builder.parameters.append("tWP${wpnum}Source", "VEHICLE")
                // The trip key joins system, line and direction with colons, so Vehicle("sys",
                // "5", "H") gives "sys:5:H".
                builder.parameters.append(
                    "tWP${wpnum}TripKey",
                    "${vehicle.systemName}:${vehicle.lineName}:${vehicle.direction}"
                )
            }
        }
        builder.parameters.append("targetPerson", targetPerson)
    }

    companion object {
        private var defaultGenerator: EFARequestGenerator? = null
        var default: EFARequestGenerator?
            get() = defaultGenerator ?: EFARequestGenerator.default
            set(value) {
                defaultGenerator = value
            }

        /**
         * The generator argument defaults to the companion's default as read at call time, so
         * later changes to default affect later calls.
         */
        fun fromDefault(
            wayPoints: List<WayPoint>,
            generator: EFARequestGenerator? = default
        ): RecalcWayPointsRequestGenerator {
            return RecalcWayPointsRequestGenerator(wayPoints, generator)
        }
    }

    data class Vehicle(
        val systemName: String,
        val lineName: String,
        val direction: String
    )

    data class Point(
        val accuracy: Int? = null,
        val pointGid: String? = null,
        val gid: String? = null
    )

    data class WayPoint(
        val dateTime: DateTime,
        val points: List<Point>,
        val vehicles: List<Vehicle> = listOf()
    )
}
