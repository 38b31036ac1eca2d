package ovh.devcraft.desktop.selfupdater

import ovh.devcraft.desktop.platforms.Platforms

/**
 * Version and per-platform package of the manifest; a platform the manifest does not list is null
 */
internal data class UpdateManifest(
    val version: String,
    val windows: PlatformUrlSha?,
    val linux: PlatformUrlSha?,
    val macos: PlatformUrlSha?
) {
    companion object {
        /** One key=value a line; a sha256 line belongs to the platform line just above it. */
        fun parse(lines: List<String>): UpdateManifest {
            var version: String? = null
            var platform: Platforms.OS? = null
            var url = ""
            val entries = mutableMapOf<Platforms.OS, PlatformUrlSha>()
            for (line in lines) {
                // A line without "=" gets an empty key and is ignored.
                val key = line.substringBefore("=", "").trim()
                // This splits on the first "=" only, so a url value may itself contain "=".
                val value = line.substringAfter("=").trim()
                when (key) {
                    TOKEN_MANIFEST.VERSION.value -> version = value
                    // A sha256 line before any platform line is dropped, and a repeated one
                    // overwrites the entry for the same platform.
                    TOKEN_MANIFEST.SHA256.value -> platform?.let { entries[it] = PlatformUrlSha(it, url, value) }
                    else -> Platforms.OS.entries.find { it.name.lowercase() == key }?.let { platform = it; url = value }
                }
            }
            // A platform line with no sha256 line after it adds no entry, so that platform is
            // null.
            return UpdateManifest(
                version ?: throw IllegalArgumentException("Manifest has no version"),
                entries[Platforms.OS.WINDOWS],
                entries[Platforms.OS.LINUX],
                entries[Platforms.OS.MACOS]
            )
        }
    }
}
