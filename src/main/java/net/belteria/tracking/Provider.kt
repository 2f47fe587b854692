/*
 * Base for event sources: subclasses produce Events and pass them to sendEvent, which calls every
 * registered listener with this provider as the source. The listener list is immutable and
 * replaced on each change, so a dispatch works on the list as it stood when it began.
 */
package net.belteria.tracking

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging

abstract class Provider(
    private var listeners: List<Listener> = emptyList()
) {
    interface Listener {
        fun onProviderUpdate(provider: Provider, event: Event)
    }

    constructor(listener: Listener?) : this(if (listener != null) listOf(listener) else emptyList())

    /**
     * Lazy because logTag is abstract and a subclass sets it only after this constructor has run.
     */
    protected val logger: Logger by lazy {
        Logging.logger(logTag)
    }

    protected abstract val logTag: String
    abstract fun start()
    abstract fun stop()
    abstract fun resumeProvider(events: List<Event>)
    /**
     * Duplicates are allowed, so a listener added twice is called twice, and removeListener drops
     * only one copy.
     */
    fun addListener(listener: Listener) {
        listeners = listeners + listener
    }

    fun removeListener(listener: Listener) {
        listeners = listeners - listener
    }

    protected fun sendEvent(event: Event) {
        listeners.forEach { it.onProviderUpdate(this, event) }
    }
}
