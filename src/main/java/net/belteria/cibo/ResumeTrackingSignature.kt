package net.belteria.cibo

/**
 * Lazily supplies the label resumeTracking() for log output.
 */
internal object ResumeTrackingSignatureOne : Function0<String> {
    override fun invoke() = "resumeTracking()"
}
