package ovh.devcraft.desktop.selfupdater

import ovh.devcraft.desktop.platforms.Platforms

/**
 * Platform, url and sha256 for one of them
 */

data class PlatformUrlSha (val platform : Platforms.OS , val url : String, val sha256: String)
