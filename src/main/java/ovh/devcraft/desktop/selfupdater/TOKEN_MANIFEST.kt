package ovh.devcraft.desktop.selfupdater

/**
 * General enum for tokens
 */
internal enum class TOKEN_MANIFEST(val value: String) {
    /**
     * These values are the literal key names matched in the manifest.
     */
    VERSION("version"),
    SHA256("sha256"),
    SIGNATURE("signature");
}
