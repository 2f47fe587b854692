package net.belteria.ticketing.util

import net.belteria.common.logger.LogFileHelper
import net.belteria.common.util.Context

/**
 * Every log file helper created here shares the fixed "BELTERIA_TICKETING" name, so ticketing logs
 * land together.
 */
fun LogFileHelper(context: Context): LogFileHelper =
    LogFileHelper("BELTERIA_TICKETING", context)
