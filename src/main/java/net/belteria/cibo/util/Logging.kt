package net.belteria.cibo.util

import net.belteria.common.logger.LogFileHelper
import net.belteria.common.util.Context

/**
 * Binds the tag "BELTERIA_CIBO" so callers pass only the context.
 */
fun LogFileHelper(context: Context) = LogFileHelper("BELTERIA_CIBO", context)
