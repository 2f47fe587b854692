package net.belteria.common.locale

import java.util.Locale

/**
 * ISO 639 code of the device language, e.g. "de".
 */
fun currentLanguageCode(): String = Locale.getDefault().language
