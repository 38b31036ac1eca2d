package ovh.devcraft.desktop.selfupdater

/**
 * Result of checkForUpdate: whether an update is due, and the package url and sha256 for this OS
 */
data class VersionCheckResult(
    val isUpdateAvailable: Boolean,
    val latestVersion: String,
    val urlToLatestPackage: String,
    val sha256: String
)
