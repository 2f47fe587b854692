package net.belteria.cibo

/**
 * Lazily supplies the same resumeTracking() label as ResumeTrackingSignatureOne.
 */
internal object ResumeTrackingSignatureTwo : Function0<String> {
    override fun invoke() = "resumeTracking()"
}
