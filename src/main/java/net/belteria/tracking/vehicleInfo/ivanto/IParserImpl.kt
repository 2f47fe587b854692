/*
 * Version-specific parser that reads a Line from the packet after its header.
 */
package net.belteria.tracking.vehicleInfo.ivanto

import net.belteria.tracking.util.BinaryReader

interface IParserImpl {
    fun parseLine(reader: BinaryReader): Line?
}
