/*
 * Persists the current trip, the check-out payload and the check-out stop as JSON files in a
 * documents subfolder named after the configuration key. Each property reads from or writes to its
 * file on every access, with no in-memory copy, so values survive restarts and stay consistent
 * between instances that share a key. Assigning null deletes the file. clear() deletes all three
 * files. The two running flags are kept only in memory.
 */
package net.belteria.cibo

import kotlinx.serialization.KSerializer
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload
import net.belteria.common.io.File
import net.belteria.common.io.FileManager
import net.belteria.common.util.Context
import net.belteria.common.util.jsonNonstrict

internal class Storage(
    config: Configuration,
    context: Context
) {

    /**
     * Keying the folder by config.key keeps the files of different configurations apart.
     */
    private val baseDir = "cibo/${config.key}"
    private val currentTripFile: File = context.resourcesManager.createFileInDocumentsFolder("$baseDir/current_trip.json")
    private val checkOutPayloadFile = context.resourcesManager.createFileInDocumentsFolder("$baseDir/checkOutData.json")
    private val checkOutStopFile = context.resourcesManager.createFileInDocumentsFolder("$baseDir/checkOutStop.json")

    /**
     * All three files share one folder, so creating the parent of the trip file covers every file
     * before any save.
     */
    init {
        // Make sure the storage directory exists
        FileManager.mkdirs(currentTripFile.path().substringBeforeLast('/'))
    }

    /**
     * These flags are not saved to disk, so each new Storage starts with both set to false.
     */
    var isCheckOutRunning = false

    var isCheckInRunning = false

    /**
     * Every read decodes the file again and every write replaces or deletes it, so repeated reads
     * cost disk access.
     */
    var currentTrip: CurrentTrip?
        get() {
            return loadCurrentTrip()
        }
        set(value) {
            saveCurrentTrip(value)
        }

    private fun loadCurrentTrip(): CurrentTrip? {
        return load(CurrentTrip.serializer(), currentTripFile)
    }

    private fun saveCurrentTrip(currentTrip: CurrentTrip?) {
        save(currentTrip, CurrentTrip.serializer(), currentTripFile)
    }

    var checkOutPayload: Payload?
        get() {
            return loadCheckOutPayload()
        }
        set(value) {
            saveCheckOutPayload(value)
        }

    private fun loadCheckOutPayload(): Payload? {
        return load(Payload.serializer(), checkOutPayloadFile)
    }

    private fun saveCheckOutPayload(checkOutData: Payload?) {
        save(checkOutData, Payload.serializer(), checkOutPayloadFile)
    }

    var checkOutStop: Stop?
        get() {
            return load(Stop.serializer(), checkOutStopFile)
        }
        set(value) {
            save(value, Stop.serializer(), checkOutStopFile)
        }

    /**
     * Returns null when the file is missing or its text is unavailable. Malformed JSON is not
     * caught here, so decoding errors reach the caller of the property getter.
     */
    private fun <T> load(serializer: KSerializer<T>, file: File): T? {
        if (file.exists().not()) return null
        val str = file.readText() ?: return null
        return jsonNonstrict.decodeFromString(serializer, str)
    }

    /**
     * A null value removes the file instead of writing JSON null, so a later load sees no file and
     * returns null.
     */
    private fun <T> save(value: T?, serializer: KSerializer<T>, file: File) {
        if (value != null) {
            val newCurrentTripStr = jsonNonstrict.encodeToString(serializer, value)
            file.write(newCurrentTripStr)
            file.close()
        } else {
            file.remove()
        }
    }

    /**
     * Has the same effect as setting all three properties to null, and leaves the running flags
     * untouched.
     */
    fun clear() {
        currentTripFile.remove()
        checkOutStopFile.remove()
        checkOutPayloadFile.remove()
    }

}
