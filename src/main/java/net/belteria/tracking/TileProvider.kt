/*
 * Loads records from a spatially indexed resource file in two levels, keeping only the parts near
 * a given coordinate. At construction the parser reads the header and folder table into a Root of
 * Nodes. loadUnloadTiles then reads the leaf table of each nearby node and decodes the data of
 * each nearby leaf through the subclass's parseBytes, clearing whatever lies out of range. The
 * fill methods return early when data is already present, so repeated calls reread nothing.
 */
package net.belteria.tracking

import net.belteria.common.geo.BoundingBox
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.extensions.bytearray.readIntLE
import net.belteria.common.util.extensions.bytearray.readShortLE
import net.belteria.common.util.extensions.bytearray.toHexString

abstract class TileProvider<I>(
    listeners: List<Provider.Listener>,
    protected val parser: Parser<I>
) : Provider(listeners) {


    /**
     * Parsed once, when the object is constructed; it is null if the header or folder table cannot
     * be read, and then loadUnloadTiles does nothing.
     */
    protected val root = parser.parseRoot()

    /**
     * Clearing a node's leafs drops its leafs' infos along with them. A node 500 units away is
     * kept and its leafs are checked one by one; one 1500 units away loses all its loaded data.
     */
    protected fun loadUnloadTiles(coord: Coordinate2d) {
        root?.nodes?.forEach { n ->
            if (n.shouldLoad(coord)) {
                parser.fillNodeLeafs(n)
                // If the table slice could not be read, leafs stays null and this node is skipped.
                for (l in n.leafs ?: return@forEach) {
                    if (l.shouldLoad(coord)) {
                        parser.fillLeafInfos(l)
                    } else {
                        l.infos = null
                    }
                }
            } else {
                n.leafs = null
            }
        }
    }


    data class Root<InfoClass>(var nodes: List<Node<InfoClass>>)
    data class Node<InfoClass>(
        val boundingBox: BoundingBox,
        val tableBegin: Int,
        val tableLength: Int,
        var leafs: List<Leaf<InfoClass>>? = null
    ) {
        /**
         * The comparison is strict, so a box exactly minDistance away counts as out of range. The
         * distance is in the scaled units built by parseBoundingBox.
         */
        fun shouldLoad(coord: Coordinate2d, minDistance: Double = 1000.0): Boolean {
            return boundingBox.distance(coord) < minDistance
        }
    }

    data class Leaf<InfoClass>(
        val boundingBox: BoundingBox,
        val dataBegin: Int,
        val dataLength: Int,
        var infos: List<InfoClass>? = null
    ) {
        fun shouldLoad(coord: Coordinate2d, minDistance: Double = 1000.0): Boolean {
            return boundingBox.distance(coord) < minDistance
        }
    }

    abstract class Parser<I>(
        private val fileName: String,
        private val context: Context
    ) {
        protected val logger = Logging.logger("TileProvider.Parser")

        protected abstract fun parseBytes(byteArray: ByteArray): List<I>

        /**
         * Holds -1 until parseRoot has read the first header byte.
         */
        private var format = -1

        fun parseRoot(): Root<I>? {
            logger.trace { "Reading slice ${0..4}" }
            // Header: one format byte followed by the folder count (little endian int)
            val firstBytes = context.resourcesManager.readFileSlice(fileName, 0..4)
                ?: return null
            format = firstBytes[0].toInt()
            logger.trace { "Format $format" }
            val numFolders = firstBytes.readIntLE(1)
            logger.trace { "numFolders $numFolders" }

            // Each folder entry takes 16 bytes, starting right after the 5-byte header. For
            // example, numFolders = 2 reads bytes 5 until 37.
            val folderBytes = context.resourcesManager.readFileSlice(
                fileName,
                5 until 5 + numFolders * 16
            ) ?: return null

            logger.trace { "folderBytes ${folderBytes.toHexString()}" }

            // Inside an entry, bytes 0 to 7 hold the box, bytes 8 to 11 hold the offset of the
            // node's leaf table and bytes 12 to 15 hold its length.
            return Root(
                (0 until numFolders * 16 step 16).map {
                    Node(
                        parseBoundingBox(
                            folderBytes,
                            it,
                            100_000.0
                        ),
                        folderBytes.readIntLE(it + 8),
                        folderBytes.readIntLE(it + 12)
                    )
                }
            )

        }

        fun fillNodeLeafs(node: Node<I>) {
            logger.trace { "FillNodeLeafs: Node: $node" }

            // Leafs that are already loaded are kept as they are, so calling this on every
            // position update costs no file read.
            if (node.leafs != null) {
                logger.trace { "FillNodeLeafs: node.leafs are null. returning" }
                return
            }

            val leafsBytes =
                context.resourcesManager.readFileSlice(
                    fileName,
                    node.tableBegin..(node.tableBegin + node.tableLength)
                )
            // Because leafs stays null here, the next call tries the read again.
            if (leafsBytes == null) {
                logger.error { "Could not get bytes for node: $node" }
                return
            }

            // Leaf entries use the same 16-byte layout as folders, with a smaller scale. For
            // example, tableLength 48 yields three leafs at offsets 0, 16 and 32.
            node.leafs = (0 until node.tableLength step 16).map {
                Leaf(
                    parseBoundingBox(leafsBytes, it, 10_000.0),
                    leafsBytes.readIntLE(it + 8),
                    leafsBytes.readIntLE(it + 12)
                )
            }

            logger.trace { "FillNodeLeafs: loaded leafs: ${node.leafs}" }
        }

        fun fillLeafInfos(leaf: Leaf<I>) {
            logger.trace { "FillLeafInfos: $leaf" }
            if (leaf.infos != null) {
                logger.trace { "FillLeafInfos: leaf.infos already set" }
                return
            }

            // The slice holds exactly dataLength bytes, and parseBytes receives the whole slice.
            val leafBytes =
                context.resourcesManager.readFileSlice(
                    fileName,
                    leaf.dataBegin until leaf.dataBegin + leaf.dataLength
                )
            if (leafBytes == null) {
                logger.error { "FillLeafInfos: Bytes are null: $leaf" }
                return
            }

            leaf.infos = parseBytes(leafBytes)

            logger.trace { "FillLeafInfos: Loaded ${leaf.infos?.size} infos" }
        }

        /**
         * Reads four signed little-endian shorts in the order xmin, xmax, ymin, ymax and
         * multiplies each by the scale. For example, a raw xmin of 12 with scale 10000 becomes
         * 120000.0.
         */
        private fun parseBoundingBox(
            byteArray: ByteArray,
            start: Int = 0,
            multiplyBy: Double = 1.0
        ): BoundingBox {
            val xmin = byteArray.readShortLE(start + 0)
            val xmax = byteArray.readShortLE(start + 2)
            val ymin = byteArray.readShortLE(start + 4)
            val ymax = byteArray.readShortLE(start + 6)

            return BoundingBox(
                Coordinate2d(xmin * multiplyBy, ymin * multiplyBy),
                Coordinate2d(xmax * multiplyBy, ymax * multiplyBy)
            )
        }

    }

}
