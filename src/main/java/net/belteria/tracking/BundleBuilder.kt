/*
 * Keeps one folder per id in the documents folder, holding JSON-lines files for log entries,
 * events and beacons plus a lastSent file, and builds a Bundle from them. start creates each file
 * and registers the log appender with the logging Configuration and the event and beacon appenders
 * with the tracking Controller. stop unregisters them. Every appender writes one serialized entry
 * per line through a FileAppender, which drops entries while its file is missing, so nothing is
 * recorded before start. getBundle reads the files back, derives waypoints and timestamps from the
 * stored events, and returns null on failure or when no events exist.
 */
package net.belteria.tracking

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.belteria.common.io.FileManager
import net.belteria.common.logger.Appender
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.LoggingLevel
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

class BundleBuilder(context: Context, id: String) {

    /**
     * Stored as JSON in lastSent.txt; EncodeDefault makes datetime be written even when it keeps
     * its default, the time the object was built.
     */
    @Serializable
    data class LastSentInfo(
        val lastEventIdx: Int,
        val lastWayPointIdx: Int,
        @EncodeDefault @Serializable(with = ISO8601DateTimeSerializer::class)
        val datetime: DateTime = DateTime()
    )

    /**
     * exists and delete act on this whole folder, so delete also removes the three appender files
     * and lastSent.txt.
     */
    private val storageDir = createFile(context, "belteria/$id/")
    private val logAppender = LogAppender(createFile(context, "belteria/$id/logs.txt"))
    private val eventAppender = EventAppender(createFile(context, "belteria/$id/events.txt"))
    private val beaconAppender = BeaconAppender(createFile(context, "belteria/$id/beacons.txt"))
    private val lastSentFile = createFile(context, "belteria/$id/lastSent.txt")

    private fun createFile(context: Context, path: String): net.belteria.common.io.File = context.resourcesManager.createFileInDocumentsFolder(path)

    fun exists() = storageDir.exists()
    /**
     * Each appender creates its file before it starts listening, because append silently discards
     * entries while the file does not exist.
     */
    fun start(trackingController: Controller) {
        logAppender.start()
        eventAppender.start(trackingController)
        beaconAppender.start(trackingController)
    }

    fun stop(trackingController: Controller) {
        eventAppender.stop(trackingController)
        beaconAppender.stop(trackingController)
        logAppender.stop()
    }
    val beacons: List<Bundle.Beacon> get() = beaconAppender.beacons()

    /**
     * The getter yields null when the file is absent or its read returns null; a decoding error
     * from Json is not caught and reaches the caller. The setter is private, so values are set
     * only through setLastSentInfo.
     */
    var lastSentInfo: LastSentInfo? = null
        get() {
            // The cached value wins over the file, so once set it is not read from disk again.
            field?.let { return it }

            if (!lastSentFile.exists()) return null

            return lastSentFile.read()?.decodeToString()?.let {
                Json.decodeFromString(LastSentInfo.serializer(), it)
            } ?: run {
                builderLogger.error { "LastSentFile does not exists!" }
                return null
            }
        }
        private set

    /**
     * Removing and recreating the file makes the write replace the old JSON instead of adding to
     * it; the cache is updated only after the write returns.
     */
    fun setLastSentInfo(lastSentInfo: LastSentInfo) {
        lastSentFile.remove()
        lastSentFile.create()
        lastSentFile.write(Json.encodeToString(LastSentInfo.serializer(), lastSentInfo))
        this.lastSentInfo = lastSentInfo
    }

    fun getBundle(context: Context, tripId: String? = null, clientName: String? = null): Bundle? {

        // A failure while reading events returns null here, before the later catch, which logs the
        // event list and so needs it already read.
        val events = try {
            eventAppender.events()
        } catch (e: Throwable) {
            builderLogger.error(e) { "getBundle: encountered Exception!" }
            return null
        }

        try {

            if (events.isEmpty()) {
                builderLogger.error { "getBundle: events list is empty!" }

                return null
            }

            val logEntries: List<Bundle.LogEntry> = logAppender.logEntries()
            val beacons = beaconAppender.beacons()
            // If waypoints cannot be derived from the events, the bundle is still built with null
            // waypoints.
            val waypoints: List<Bundle.WayPoint>? = try {
                Bundle.WayPoint.fromEvents(events)
            } catch (e: Throwable) {
                null
            }

            val additionalInfo = Bundle.AdditionalInfo.createWithContext(context)
            // Start and end come from the first and last stored events in file order, so events at
            // 10:00 and then 10:45 give start 10:00 and end 10:45; the third value is the time of
            // building.
            val timestamps = Bundle.Timestamps(events[0].datetime, events[events.size - 1].datetime, DateTime())

            val bundle = Bundle(tripId, clientName = clientName, timestamps = timestamps, wayPoints = waypoints, beacons = beacons, additionalInfo = additionalInfo, rawData = events, logs = logEntries)

            return bundle
        } catch (e: Throwable) {
            builderLogger.error(e) { "getBundle: encountered Exception!" }
            builderLogger.error { "getBundle: Events $events" }
            return null
        }
    }

    /**
     * Reads and decodes the whole events file on every access, and unlike getBundle lets any
     * exception through.
     */
    val events: List<Event> get() = eventAppender.events()

    val logs get() = logAppender.logEntries()

    fun delete() {
        storageDir.remove()
    }

    /**
     * Goes through the same filtering as controller updates, so a BeaconUpdate passed here is
     * dropped and beacon info is cleared before storing.
     */
    fun addEvent(event: Event) {
        eventAppender.onUpdate(event)
    }

    private class BeaconAppender(file: net.belteria.common.io.File) : Controller.Listener {

        private val fileAppender = FileAppender(file, Bundle.Beacon.serializer())

        fun start(trackingController: Controller) {
            fileAppender.create()
            trackingController.addListener(this)
        }

        fun stop(trackingController: Controller) {
            trackingController.removeListener(this)
        }

        /**
         * This set lives only in memory and is not filled from the file, so a new instance can
         * write a beacon already stored; beacons() applies distinct when reading back.
         */
        private val currentBeacons: MutableSet<Bundle.Beacon> = mutableSetOf()

        fun beacons(): List<Bundle.Beacon> = fileAppender.entries().distinct()

        override fun onUpdate(event: Event) {
            if (event.action == Event.Action.BeaconUpdate) {
                // A BeaconUpdate is expected to carry beaconInfo; the !! throws if it is null.
                event.beaconInfo!!.map { b -> Bundle.Beacon(b.uuid, b.major, b.minor, event.datetime) }.let {
                    for (beacon in it) {
                        // only beacons not seen before in this session are written
                        if (currentBeacons.add(beacon)) {
                            fileAppender.append(beacon)
                        }
                    }
                }
            }
        }
    }

    /**
     * Debug and trace messages are ignored; only error, warn and info are written to logs.txt.
     */
    private class LogAppender(file: net.belteria.common.io.File) : Appender {

        private val fileAppender = FileAppender(file, Bundle.LogEntry.serializer())

        fun start() {
            fileAppender.create()
            Configuration.addAppender(this)
        }

        fun stop() {
            Configuration.removeAppender(this)
        }

        fun logEntries(): List<Bundle.LogEntry> = fileAppender.entries()

        override fun debug(message: Any?) {
        }

        override fun error(message: Any?) = log(message, LoggingLevel.ERROR.ordinal)

        override fun info(message: Any?) = log(message, LoggingLevel.INFO.ordinal)

        override fun trace(message: Any?) {
        }

        override fun warn(message: Any?) = log(message, LoggingLevel.WARN.ordinal)

        private fun log(message: Any?, lvl: Int) {
            // Keeps the text after the first ": ", or the whole string if none occurs, so
            // "Tracker: started" is stored as "started". The level is stored as ordinal plus one,
            // so ordinal 2 becomes 3.
            fileAppender.append(Bundle.LogEntry(message.toString().substringAfter(": "), lvl + 1, DateTime()))
        }
    }

    private class EventAppender(file: net.belteria.common.io.File) : Controller.Listener {

        private val fileAppender = FileAppender(file, Event.serializer())

        fun start(trackingController: Controller) {
            fileAppender.create()
            trackingController.addListener(this)
        }

        fun stop(trackingController: Controller) {
            trackingController.removeListener(this)
        }

        fun events(): List<Event> = fileAppender.entries()

        override fun onUpdate(event: Event) {
            // beacon updates are stored by BeaconAppender; events are stored without beacon info
            if (event.action == Event.Action.BeaconUpdate) return

            // Beacon info is cleared before storing, so stored events never hold it.
            if (event.beaconInfo == null)
                fileAppender.append(event)
            else
                fileAppender.append(event.copy(beaconInfo = null))
        }
    }

    /**
     * Stores one JSON-encoded entry of type T per line of the given file.
     */
    private class FileAppender<T>(val file: net.belteria.common.io.File, private val serializer: KSerializer<T>) {

        fun lines(): Sequence<String>? = if (file.exists()) file.readText()?.lineSequence() else null

        /**
         * Empty lines are skipped and a missing file gives an empty list; a line that fails to
         * decode throws out of entries.
         */
        fun entries() = lines()?.filter { it.isNotEmpty() }?.map { Json.decodeFromString(serializer, it) }?.toList() ?: emptyList()
        fun append(entry: T) {

            // Without a prior create the entry is dropped with no log.
            if (!file.exists()) return

            val serialized = Json.encodeToString(serializer, entry)
            // appendLine ends each entry with a newline, which keeps one entry per line for
            // entries to split on.
            file.useLocked { bw -> bw.appendLine(serialized) }
        }

        fun create() {
            builderLogger.trace { "Creating file at ${file.path()}" }

            // For "belteria/x/events.txt" this gives "belteria/x", the directory that must exist before
            // the file can be made.
            val dirname = file.path().substringBeforeLast(('/'))
            // A failed mkdirs is only logged; the code still goes on to create the file.
            if (!FileManager.exists(dirname)) {
                builderLogger.trace { "Creating directory $dirname" }
                val createdDir = FileManager.mkdirs(dirname)
                if (!createdDir) builderLogger.error { "Creating directory failed! $dirname" }
            } else {
                builderLogger.trace { "Directory already exists: $dirname" }
            }

            if (!file.exists()) {
                builderLogger.trace { "Creating file ${file.path()}" }
                val successCreateFile = file.create()
                // A failed file creation is only logged, after which append drops every entry for
                // this file.
                if (!successCreateFile) builderLogger.error { "Creating file failed! $dirname" }
            } else {
                builderLogger.trace { "File already exists ${file.path()}" }
            }
        }

        fun remove() {
            file.remove()
        }
    }
}
