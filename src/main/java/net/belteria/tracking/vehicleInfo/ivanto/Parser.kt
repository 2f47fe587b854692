/*
 * Validates a packet's four-byte header and hands the rest to a parser chosen by protocol version.
 * parseLine checks the length, reads an identifier that must equal 0x787D, then reads a version
 * and asks getParser for a parser. getParser returns a stored parser from map or builds one;
 * versions 0x0008 and 0x000A also get an EFALineMapper built from a shared CSV resource.
 */
package net.belteria.tracking.vehicleInfo.ivanto

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.tracking.util.BinaryReader

/**
 * Parses data packages by Ivanto protocols.
 */
class Parser(private val context: Context) {
    private val map = mutableMapOf<Int, IParserImpl>()
    private val logger: Logger = Logging.logger("Ivanto.Parser")
    fun parseLine(bytes: ByteArray): Line? {
        // Four bytes cover the two two-byte header values read below.
        if (bytes.size < 4) {
            logger.debug { "Insufficient number of bytes" }
            return null
        }
        val reader = BinaryReader(bytes)

        val identifier = reader.shortLE
        if (identifier != 0x787D.toShort()) {
            logger.debug { "Identifier do not match! (${identifier} should be ${0x787D}" }
            return null
        }

        val version = reader.shortLE
        val parser = getParser(version.toInt())
        if (parser == null) {
            logger.debug { "Could not find Parser for protocol version $version" }
            return null
        }

        val line = parser.parseLine(reader)
        return line
    }

    private fun getParser(protocolVersion: Int): IParserImpl? {
        val p = map[protocolVersion]
        if (p != null) {
            return p
        }
        // This runs before the switch; for 0x0010 and other versions it returns null without
        // reading a resource.
        val lineIdMapper = getEfaLineMapper(protocolVersion)
        when (protocolVersion) {
            0x0008 -> return ParserV0008(context, lineIdMapper)
            0x0010 -> return ParserV0010(context)
            0x000A -> return ParserV000A(lineIdMapper)
            else -> {
                return null
            }
        }
    }

    private fun getEfaLineMapper(protocolVersion: Int): EFALineMapper? {
        val resourceName: String
        when (protocolVersion) {
            0x0008 -> resourceName = "ivanto_0008_000A_mapping.csv"
            0x000A -> resourceName = "ivanto_0008_000A_mapping.csv"
            else -> return null
        }
        // A missing resource gives a null mapper, and the parser is still built.
        val content = context.resourcesManager.readFileString(resourceName) ?: return null
        return EFALineMapper(content)
    }
}
