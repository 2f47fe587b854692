/*
 * Contract for storing barcodes by purchase identifier so they can be read without a network
 * connection.
 */
package net.belteria.ticketing.provider.offline

interface BarcodeOfflineProvider {
    fun getBarcode(purchaseId: String): String
    fun putBarcode(purchaseId: String, barcode: String)
    fun deleteBarcode(purchaseId: String)
    fun clearBarcodes()
}
