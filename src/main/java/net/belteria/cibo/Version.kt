/*
 * Compile-time constants identifying the build: release number, full and short commit hash, and
 * timestamp.
 */
package net.belteria.cibo

object Version {
    const val number: String = "1.3.2"
    const val commitHash: String = "f6d25f35dc38e920d0658eac8a97bf5c7d30b732"
    const val shortCommitHash: String = "f6d25f3"
    const val timestamp: String = "2022-03-01T23:20:10+01:00"
}
