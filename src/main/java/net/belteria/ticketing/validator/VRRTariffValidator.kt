package net.belteria.ticketing.validator

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging

/**
 * Same "TariffValidator" tag as AVVTariffValidator.kt.
 */
private val logger: Logger = Logging.logger("TariffValidator")
