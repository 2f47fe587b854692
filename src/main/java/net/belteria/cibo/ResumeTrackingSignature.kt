/*
 * A singleton zero-argument function whose every call returns the same constant string.
 */
package net.belteria.cibo

/**
 * Lazily supplies the label resumeTracking() for log output.
 */
internal object ResumeTrackingSignature : Function0<String> {
    override fun invoke() = "resumeTracking()"
}
