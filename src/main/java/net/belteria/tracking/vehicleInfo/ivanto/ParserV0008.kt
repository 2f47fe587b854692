/*
 * Turns a binary Ivanto line record into a Line. It reads an operator byte, a customer byte, and
 * little-endian line and direction codes. The line code is mapped to a display name through an
 * ordered range table. The destination text is then found in a per-customer CSV file, which is
 * loaded once and cached. Destinations are kept sorted by id, then line name, then text, so that
 * searchForLine can binary-search them by id and line name.
 */
package net.belteria.tracking.vehicleInfo.ivanto

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.extensions.bytearray.toHexString
import net.belteria.tracking.util.BinaryReader
import kotlin.math.pow

class ParserV0008(
  private val context: Context,
  val efaLineMapper: EFALineMapper?
) : IParserImpl {

  private val logger = Logging.logger("Ivanto.ParserV0008")

  /**
   * Keyed by the two-digit customer id. Only successful loads are stored, so an absent file is
   * checked again on every call.
   */
  private val dataMap = mutableMapOf<String, Data>()

  /**
   * The first rule whose range holds the code wins. No ranges overlap, and codes outside all of
   * them get no name. For example, 2345 gives "2345", because plain Rule ignores its symbol.
   */
  private val rules = listOf<Rule>(
    Rule(2300..2399, "D"),
    Rule(2400..2499, "R"),
    Rule(2500..2599, "C"),
    Rule(2600..2699, "R"),
    Rule(2700..2799, "N"),
    Rule(2800..2899, "I"),
    Rule(2900..2909, "school_bus"),
    Rule(2910..2919, "E"),
    Rule(2920..2929, "S"),
    Rule(2930..2939, "F"),
    XCharactersRule(4100..4199, "E", 2),
    XCharactersRule(4200..4299, "S", 2),
    XCharactersRule(4300..4399, "D", 2),
    XCharactersRule(4400..4499, "R", 2),
    XCharactersRule(4500..4599, "C", 2),
    XCharactersRule(4600..4699, "T", 2),
    XCharactersRule(4700..4799, "N", 2),
    XCharactersRule(4800..4899, "F", 2),
    XCharactersRule(4900..4999, "", 2),
    XCharactersRule(6100..6199, "E", 1),
    XCharactersRule(6200..6299, "S", 1),
    XCharactersRule(6300..6399, "D", 1),
    XCharactersRule(6400..6499, "R", 1),
    XCharactersRule(6500..6599, "C", 1),
    XCharactersRule(6600..6699, "T", 1),
    XCharactersRule(6700..6799, "N", 1),
    XCharactersRule(6800..6899, "F", 1),
    XCharactersRule(6900..6999, "", 1),
  )

  /**
   * Returns null when no rule's range contains the code.
   */
  private fun getLineNumber(code: Short): String? {
    return rules.firstOrNull { it.matches(code) }?.getLineName(code)
  }

  override fun parseLine(reader: BinaryReader): Line? {
    val operatorCode = reader.byte
    val line = reader.byte
    val lineCode = reader.shortLE
    val directionCode = reader.shortLE
    val lineNumber = getLineNumber(lineCode)
    if (lineNumber == null) {
      logger.error { "Could not find line name. Bytes: ${reader.bytes.toHexString()}" }
      return null
    }
    // The customer byte is zero-padded to two digits to pick the data file. For example, 7 becomes
    // "07", which reads ivanto_0008_07_destinations.csv.
    val data = loadData(line.toString().padStart(2, '0'))
    if (data == null) {
      logger.error { "Could not find data for line with name '${lineNumber}'. Bytes: ${reader.bytes.toHexString()}" }
      return null
    }
    // A match needs both the raw direction code and the mapped line name, not the raw line code.
    val destination = data.destinations.searchForLine(directionCode, lineNumber)
    if (destination == null) {
      logger.error { "Could not find direction for line with name '${lineNumber}'. Bytes: ${reader.bytes.toHexString()}" }
      return null
    }
    return Line(
      name = lineNumber,
      direction = destination.text,
      services = operatorCode,
      efaId = efaLineMapper?.getEFALine(
        lineName = lineNumber,
        destination = destination.text
      ),
      bytes = reader.bytes
    )
  }

  private fun loadData(customerID: String): Data? {
    val cached = dataMap[customerID]
    if (cached != null) {
      return cached
    }
    val loaded = Data.create(customerID = customerID, context = context)
    if (loaded != null) {
      dataMap[customerID] = loaded
    }
    return loaded
  }

  /**
   * The comparison must follow the same order the list was sorted in. Text is not compared, so
   * when several rows share an id and line name, any one of them may be returned. Subtracting two
   * Shorts yields an Int, so it cannot overflow.
   */
  private fun List<Destination>.searchForLine(id: Short, lineName: String): Destination? {
    val idx = binarySearch { destination ->
      val diff = (destination.id - id)
      if (diff == 0) {
        destination.lineName.compareTo(lineName)
      } else {
        diff
      }
    }
    // A negative result from binarySearch means no matching entry exists.
    if (idx < 0) {
      return null
    }
    return this[idx]
  }

  private class Data(
    val destinations: List<Destination>
  ) {
    companion object {
      fun create(
        customerID: String,
        context: Context
      ): Data? {
        // Returns null when the file is absent, so parseLine logs an error and yields no Line.
        if (context.resourcesManager.fileExists("ivanto_0008_${customerID}_destinations.csv")) {
          val destinations =
            Destination.fromFile(
              fileName = "ivanto_0008_${customerID}_destinations.csv",
              context = context
            )
          return Data(destinations)
        }
        return null
      }
    }
  }

  private open class Rule(
    val range: IntRange,
    val symbol: String
  ) {

    fun matches(code: Short): Boolean {
      return range.contains(code)
    }

    fun getLineName(code: Short): String? {
      return getLineNameInternal(code)
    }

    protected open fun getLineNameInternal(code: Short): String {
      return code.toString()
    }
  }

  // Keeps only the last numChars digits of the code, prefixed with the symbol
  private class XCharactersRule(
    range: IntRange,
    symbol: String,
    numChars: Int
  ) : Rule(range = range, symbol = symbol) {

    /**
     * For example, numChars 2 gives a divisor of 100, and numChars 1 gives 10.
     */
    private val divisor = 10.0.pow(numChars).toInt()

    override fun getLineNameInternal(code: Short): String {
      // For example, 4723 % 100 = 23 gives "N23", and 6905 % 10 = 5 gives "5". Codes in these
      // ranges are positive, so the remainder is never negative.
      return symbol + (code % divisor)
    }
  }

  data class Destination(
    val id: Short,
    val lineName: String,
    val text: String
  ) {
    companion object {
      /**
       * This is the full ordering used to sort the list. searchForLine relies on its first two
       * keys.
       */
      val comparator = Comparator<Destination> { a, b ->
        val idCompareResult = a.id - b.id
        if (idCompareResult != 0) {
          return@Comparator idCompareResult
        }
        val lineNameCompareResult = a.lineName.compareTo(b.lineName)
        if (lineNameCompareResult != 0) {
          return@Comparator lineNameCompareResult
        }
        return@Comparator a.text.compareTo(b.text)
      }

      fun fromFile(fileName: String, context: Context): List<Destination> {
        if (fileName.isEmpty()) {
          return emptyList()
        }
        val fileString = context.resourcesManager.readFileString(fileName) ?: return emptyList()
        // The first line is treated as a header and skipped. Rows with fewer than three fields are
        // dropped, and extra fields are ignored. A first field that is not a valid Short makes
        // toShort throw NumberFormatException.
        return fileString.lineSequence().drop(1).mapNotNull {
          val lineData = it.split(';')
          if (lineData.size < 3) {
            return@mapNotNull null
          }
          Destination(
            id = lineData[0].toShort(),
            lineName = lineData[1],
            text = lineData[2]
          )
        }.sortedWith(comparator).toList()
      }
    }
  }
}
