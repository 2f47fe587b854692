package net.belteria.ticketing.validator

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging

/**
 * Same tag as NRWTariffValidator.kt.
 */
private val logger: Logger = Logging.logger("WTBTariffValidator")
