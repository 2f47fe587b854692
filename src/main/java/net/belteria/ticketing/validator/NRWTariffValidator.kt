package net.belteria.ticketing.validator

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging

/**
 * Uses the same "WTBTariffValidator" tag as WTBTariffValidator.kt, so entries from both files
 * share one tag.
 */
private val logger: Logger = Logging.logger("WTBTariffValidator")
