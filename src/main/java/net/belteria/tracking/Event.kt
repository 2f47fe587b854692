/*
 * Models one tracking event as a serializable record whose optional parts (location, stops,
 * vehicles, battery, beacons and more) are null when absent, and turns such events into JSON or
 * into a time-bracketed sequence. createFilledSequence wraps a list in a synthesized Start at the
 * boundary of the first event's minute, inserts a Resume after each jump of two or more minutes,
 * and closes with a synthesized Stop or None. Action values go to and from JSON by their jsonKey
 * through ActionSerializer. fixForUnitTests walks a list in order and stamps each vehicle with the
 * time since which it has been seen in every VehicleUpdate.
 */
package net.belteria.tracking

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Coordinate2dSerializer
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Every field has a default, so an Event can be built or decoded with any subset of parts; with
 * the Json settings used below, fields equal to their defaults are left out of the output.
 */
@Serializable
data class Event(
    // Always written: a time stamped in the same millisecond as it is encoded equals the default.
    @EncodeDefault @Serializable(ISO8601DateTimeSerializer::class) val datetime: DateTime = DateTime(),
    val action: Action = Action.None,
    val id: String? = null,
    val location: Location? = null,
    val altitude: Altitude? = null,
    val stopInfo: List<StopInfo>? = null,
    val routeInfo: Boolean? = null,
    val vehicleInfo: List<VehicleInfo>? = null,
    val accelerometer: Accelerometer? = null,
    val batteryInfo: BatteryInfo? = null,
    val beaconInfo: List<BeaconInfo>? = null,
    val notification: List<String>? = null,
) {
    companion object {
        /**
         * Returns a lazy sequence, so nothing is computed until it is iterated; an empty list
         * gives an empty sequence with no Start.
         */
        fun createFilledSequence(events: List<Event>): Sequence<Event> {
            if (events.isEmpty()) return sequenceOf()
            return sequence {
                // Moves the first event's time back to its minute boundary: epoch seconds 1000
                // give 1000 % 60 = 40, so the start lands 40 seconds earlier, at 960.
                var trackingHistory = Event(
                    datetime = inZone(events.first().datetime).minus(
                        (events.first().datetime.toEpochSeconds() % 60).seconds()
                    ),
                    action = Action.None
                )
                // Every synthesized event below is a copy of this Start template, so it carries an
                // empty Location and Altitude and empty stop and vehicle lists rather than the
                // data of the surrounding events.
                trackingHistory = trackingHistory.copy(
                    action = Action.Start,
                    location = Location(),
                    altitude = Altitude(),
                    stopInfo = listOf(),
                    vehicleInfo = listOf()
                )
                yield(trackingHistory)
                // Each input event except the last is yielded unchanged; the last one is replaced
                // by a synthesized closing event that takes only its time.
                for (i in events.indices) {
                    when {
                        // This branch must be tested first, because the gap test reads events[i +
                        // 1], which does not exist for the last index. A one-element list yields
                        // just the Start and this closing event.
                        i >= events.size - 1 -> {
                            // A final Stop is re-emitted one second after its own time, with the
                            // vehicle list cleared.
                            if (events[i].action == Action.Stop) {
                                yield(
                                    trackingHistory.copy(
                                        datetime = inZone(events[i].datetime).plus(1.seconds()),
                                        action = Action.Stop,
                                        vehicleInfo = emptyList()
                                    )
                                )
                            } else {
                                // Any other last action closes the track with None one minute
                                // later, e.g. a last event at 10:05:42 gives None at 10:06:42.
                                yield(
                                    trackingHistory.copy(
                                        datetime = inZone(events[i].datetime).plus(60.seconds()),
                                        action = Action.None
                                    )
                                )
                            }
                        }

                        // a gap of more than one minute to the next event
                        events[i].datetime.toEpochMilliseconds() / 1000 / 60 < (events[i + 1].datetime.toEpochMilliseconds() / 1000 / 60 - 1) -> {
                            // On a gap event i is yielded, followed by a Resume at the start of
                            // the next event's minute, e.g. 10:05:42 becomes
                            // 10:05:00.
                            yield(events[i])
                            // The gap test compares whole epoch minutes: 10:05:42 followed by
                            // 10:07:10 are two minutes apart and get a Resume, while 10:05:42
                            // followed by 10:06:59 are one apart and do not. The next event itself
                            // is yielded by the following iteration, after this Resume.
                            yield(
                                trackingHistory.copy(
                                    datetime = inZone(events[i + 1].datetime).minus(
                                        (events[i + 1].datetime.toEpochMilliseconds() / 1000 % 60).seconds()
                                    ),
                                    action = Action.Resume
                                )
                            )
                        }

                        else -> {
                            yield(events[i])
                        }
                    }
                }
            }
        }
    }

    /**
     * Each constant's jsonKey is its wire string, so renaming a constant leaves the JSON unchanged
     * but changing a key changes what is written and what can be read back.
     */
    @Serializable(with = ActionSerializer::class)
    enum class Action(val jsonKey: String) {
        None("none"),
        Start("start"),
        Resume("resume"),
        Stop("stop"),
        BeaconUpdate("beacon_update"),
        BatteryUpdate("battery_update"),
        LocationUpdate("location_update"),
        LocationUnknown("location_unknown"),
        AltitudeUpdate("altitude_update"),
        StopFound("stop_found"),
        StopLost("stop_lost"),
        StopUpdate("stop_update"),
        RouteUpdate("route_update"),
        VehicleFound("vehicle_found"),
        VehicleLost("vehicle_lost"),
        VehicleUpdate("vehicle_update"),
        StatusDump("status_dump"),
        CheckIn("check_in"),
        CheckOut("check_out"),
        Accelerometer("accelerometer"),
        Notification("notification")
    }

    /**
     * isMockLocation is never written to JSON and is false on every decoded Location.
     */
    @Serializable
    data class Location(
        @Serializable(CoordinateSerializer::class) val wgs84: Coordinate? = null,
        val accuracy: Int? = null,
        val altitude: Double? = null,
        val level: Int? = null,
        val speed: Double? = null,
        val source: String? = null,
        @Transient val isMockLocation: Boolean = false
    )

    /**
     * Every field but distance lacks a default, so decoding fails if any of them is missing;
     * distance is not serialized and is null after decoding.
     */
    @Serializable
    data class BeaconInfo(
        val type: String,
        val uuid: String,
        val major: Int,
        val minor: Int,
        val globalId: String,
        val level: Int,
        val elevation: Int,
        @Serializable(Coordinate2dSerializer::class) val coord: Coordinate2d,
        @Transient val distance: Double? = null,
    )

    @Serializable
    data class Altitude(
        val pressure_kPA: Double? = null, val estimatedHeight: Double? = null
    )

    /**
     * omc defaults to 0 and is then left out of the output; isTransferStation is not serialized
     * and is null after decoding.
     */
    @Serializable
    data class StopInfo(
        val id: String? = null,
        val parentId: String? = null,
        val name: String? = null,
        val parentName: String? = null,
        val distance: Double? = null,
        val level: Int? = null,
        val omc: Int = 0,
        val nets: List<Net>? = null,

        @Serializable(CoordinateSerializer::class) val coordinate: Coordinate? = null,
        @Transient val isTransferStation: Boolean? = null,
    ) {
        @Serializable
        data class Net(
            val name: String,
            val zones: List<Int>
        )
    }

    /**
     * Only lineName, direction and id take part in equals, hashCode and copy; the body properties
     * are serialized but are ignored when comparing and reset by copy, which is why
     * fixForUnitTests matches vehicles across events by these three fields alone.
     */
    @Serializable
    data class VehicleInfo(
        val lineName: String? = null,
        val direction: String? = null,
        val id: String? = null,
    ) {
        var nextStop: String? = null
        var bytes: String? = null
        var connectible: Connectible? = null

        /**
         * Not serialized, so a decoded VehicleInfo holds the default DateTime() here until
         * fixForUnitTests assigns a first-seen time.
         */
        @Transient
        var firstSeenAt: DateTime = DateTime()

        /**
         * Leaves out connectible and firstSeenAt.
         */
        override fun toString(): String =
            "VehicleInfo(lineName=$lineName, direction=$direction, id=$id, nextStop=$nextStop, bytes=$bytes)"
    }

    @Serializable
    data class BatteryInfo(val percent: Int)

    @Serializable
    data class Accelerometer(
        val data: List<Double>,
    )


    /**
     * Each call builds a new Json instance from the default settings, which omit null and
     * default-valued fields except datetime, marked EncodeDefault.
     */
    fun toJson(): String =
        Json { prettyPrint = true }.encodeToString(Event.serializer(), this)

    fun toJsonCompact(): String =
        Json { prettyPrint = false }.encodeToString(Event.serializer(), this)

    /**
     * Same encoding as toJsonCompact, but returned as a JsonElement tree instead of text.
     */
    private fun toJsonElement(): JsonElement =
        Json { prettyPrint = false }.encodeToJsonElement(Event.serializer(), this)

    /**
     * Encodes an Action as a plain JSON string holding its jsonKey.
     */
    object ActionSerializer : KSerializer<Action> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("Action", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: Action) =
            String.serializer().serialize(encoder, value.jsonKey)

        // Scans all entries for an exact, case-sensitive key match.
        override fun deserialize(decoder: Decoder): Action {
            val string = String.serializer().deserialize(decoder)
            Action.entries.forEach {
                if (string == it.jsonKey) {
                    return it
                }
            }
            // Any unknown string decodes to None instead of failing.
            return Action.None
        }
    }
}

/**
 * Keeps state across the list in order: the map holds each vehicle's first-seen time for as long
 * as it appears in every VehicleUpdate. Events with other actions pass through unchanged and leave
 * the map alone.
 */
fun List<Event>.fixForUnitTests() : List<Event> {
    // set firstSeenAt of every vehicleInfo to the time it was first seen
    val vehicleInfoFirstSeenMillisMap = mutableMapOf<Event.VehicleInfo, DateTime>()
    return map { event ->
        val newEvent: Event = if (event.action == Event.Action.VehicleUpdate) {
            // A VehicleUpdate must carry a vehicle list; a null one throws here.
            val currentVehicleInfos = (event.vehicleInfo!!)
            currentVehicleInfos.forEach {
                // Only a vehicle not yet tracked gets this event's time, so one seen at 10:00 and
                // again at 10:01 keeps 10:00.
                if (!vehicleInfoFirstSeenMillisMap.containsKey(it))
                    vehicleInfoFirstSeenMillisMap[it] = event.datetime
            }
            // A vehicle missing from this update is forgotten, so if it reappears it gets the
            // later time. Keys are collected first and removed afterwards because removing while
            // iterating the key set would fail.
            val deprecatedKeys =  mutableListOf<Event.VehicleInfo>()
            vehicleInfoFirstSeenMillisMap.keys.forEach { vehicleInfo ->
                if (!currentVehicleInfos.contains(vehicleInfo)) {
                    deprecatedKeys.add(vehicleInfo)
                }
            }
            deprecatedKeys.forEach {
                vehicleInfoFirstSeenMillisMap.remove(it)
            }
            // copy() carries only the three constructor fields, so nextStop, bytes and connectible
            // are null on the returned entries, and the input objects are left unmodified.
            event.copy(vehicleInfo = currentVehicleInfos.map {
                it.copy().apply {
                    // Cannot be null: every current vehicle was added above, and only absent ones
                    // were removed.
                    firstSeenAt = vehicleInfoFirstSeenMillisMap[it]!!
                }
            })
        } else event
        newEvent
    }
}
