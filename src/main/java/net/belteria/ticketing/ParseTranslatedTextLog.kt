/*
 * Renders a translation map into a "Parse Translated Text" log line when invoked.
 */
package net.belteria.ticketing

internal class ParseTranslatedTextLog(
    private val translation: Map<String, String>
): () -> Any {
    override fun invoke() = "Parse Translated Text: $translation, $translation"
}
