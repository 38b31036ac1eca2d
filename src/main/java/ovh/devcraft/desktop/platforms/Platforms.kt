package ovh.devcraft.desktop.platforms

/**
 * Operating systems the updater knows, and the one it runs on
 */
object Platforms {
    enum class OS { WINDOWS, LINUX, MACOS }

    /** Read from the os.name property; anything neither Windows nor Mac counts as Linux. */
    val currentOperatingSystem: OS
        get() {
            // System.getProperty can return null, which makes startsWith throw; values such as
            // "Windows 10" and "Mac OS X" match by prefix.
            val osName = System.getProperty("os.name")
            return when {
                osName.startsWith("Windows") -> OS.WINDOWS
                osName.startsWith("Mac") -> OS.MACOS
                else -> OS.LINUX
            }
        }
}
