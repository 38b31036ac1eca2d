package ovh.devcraft.desktop.selfupdater

/**
 * Bytes of the package written so far; totalBytes is null when the server sends no content length
 */
data class DownloadProgress(val bytesDownloaded: Long, val totalBytes: Long?)
