/*
 * Keeps purchase-to-barcode pairs in an in-memory map. The map is loaded once from settings when
 * the object is built, and after each put or delete it is written back as one JSON string under a
 * single key. Reads never touch storage and are answered from the map. Clearing empties the map
 * and removes the stored key.
 */
package net.belteria.ticketing.provider.offline

import kotlinx.serialization.serializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

import net.belteria.ticketing.jsonTicketingParser
import net.belteria.ticketing.util.MultiplatformSettings

class BarcodeOfflineProviderImpl : BarcodeOfflineProvider {

    private val multiplatformSettings = MultiplatformSettings()
    private val barcodeMapKey = "BarcodeMapKey"

    /**
     * Answers every read. Storage is read only once, in init.
     */
    private var barcodeMap: MutableMap<String, String>

    init {
        val barcodeMapStorage = multiplatformSettings.getString(barcodeMapKey)
        // An empty stored string means nothing has been saved yet, so decoding is skipped and an
        // empty map is used.
        barcodeMap = if (barcodeMapStorage.isNotEmpty()) {
            jsonTicketingParser.decodeFromString(
                MapSerializer(String.serializer(), String.serializer()),
                barcodeMapStorage
            ) as MutableMap<String, String>
        } else {
            mutableMapOf()
        }
    }

    private fun saveMap() {
        if (barcodeMap.isEmpty()) return

        val barcodeMapStorage =
            jsonTicketingParser.encodeToString(
                jsonTicketingParser.serializersModule.serializer<Map<String, String>>(),
                barcodeMap
            )
        multiplatformSettings.setString(barcodeMapKey, barcodeMapStorage)
    }

    override fun getBarcode(purchaseId: String): String {
        // A missing purchase yields an empty string rather than null, so callers must treat "" as
        // no barcode.
        return barcodeMap[purchaseId] ?: ""
    }

    override fun putBarcode(purchaseId: String, barcode: String) {
        barcodeMap[purchaseId] = barcode
        saveMap()
    }

    override fun deleteBarcode(purchaseId: String) {
        barcodeMap.remove(purchaseId)
        saveMap()
    }

    override fun clearBarcodes() {
        barcodeMap.clear()
        // Removes the key directly, because saveMap never writes an empty map.
        multiplatformSettings.remove(barcodeMapKey)
    }
}
