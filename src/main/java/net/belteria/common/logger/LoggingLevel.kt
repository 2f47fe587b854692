package net.belteria.common.logger

/**
 * Most severe first: a logger set to a level writes that level and the ones before it.
 */
enum class LoggingLevel {
    /**
     * Order matters, because LoggerImpl compares levels by their position in this list.
     */
    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE,
}
