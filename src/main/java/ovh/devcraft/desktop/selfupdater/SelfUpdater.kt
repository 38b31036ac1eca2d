/*
 * Checks a signed manifest for a newer release, downloads the installer for the current OS, checks
 * its SHA-256 against the manifest and then launches it and ends this process. The manifest gives
 * a VersionCheckResult holding the package url and expected hash. downloadPackage and
 * verifyAndInstall split download from install, and downloadUpdateVerifyInstall does both in one
 * flow. Each of them derives the same local path from the url through getFinalPackagePath, so the
 * verify step finds the file that the download wrote.
 */
package ovh.devcraft.desktop.selfupdater

import java.awt.Desktop
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.module.ModuleDescriptor.Version
import kotlin.system.exitProcess

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import ovh.devcraft.desktop.platforms.Platforms
import ovh.devcraft.desktop.selfupdater.crypto.SignVerify

class SelfUpdater(
    private val manifestUrl: String,
    private val installerSaveDirectoryPath: String,
    internal val logger: SelfUpdaterLogger = SelfUpdaterLogger()
) {
    /**
     * A single grabber shared by all calls, which logs through the same logger as this class.
     */
    private val selfUpdateGrabber = PackageGrabber(logger)

    /**
     * Checks if the version on the server is newer than the current version. Throws an exception on any kind of error.
     * @return VersionCheckResult telling whether an update is available, with the package url and sha256 for this OS
     */
    suspend fun checkForUpdate(currentVersion: String, publicKeyManifest: String): VersionCheckResult =
        selfUpdateGrabber.checkForUpdateSignedManifest(manifestUrl, publicKeyManifest)
            .map {manifest ->

                val platformUrlSha = when (Platforms.currentOperatingSystem) {
                    Platforms.OS.WINDOWS -> manifest.windows
                    Platforms.OS.LINUX -> manifest.linux
                    Platforms.OS.MACOS -> manifest.macos
                }

                // A manifest with no entry for this OS throws "OS not supported". Only the first
                // manifest the flow emits is used.
                VersionCheckResult (
                    isUpdate(currentVersion, manifest.version),
                    manifest.version,
                    platformUrlSha?.url ?: throw IllegalStateException("OS not supported"),
                    platformUrlSha.sha256)
            }
            .first()



    /**
     * Version compares numeric parts, so remote "1.10" against local "1.9" gives true. A string
     * that Version cannot parse throws.
     */
    internal fun isUpdate(localVersion: String, remoteVersion: String) =
        Version.parse(remoteVersion) > Version.parse(localVersion)

    /**
     * Only downloads the package. No hash check or install happens until verifyAndInstall is
     * called with the same result.
     */
    fun downloadPackage(versionCheckResult: VersionCheckResult): Flow<DownloadProgress> {
        val packageUrl = versionCheckResult.urlToLatestPackage
        val finalTargetPath = getFinalPackagePath(packageUrl)
        return selfUpdateGrabber.downloadUpdateAndRun(packageUrl, finalTargetPath)
    }

    fun verifyAndInstall(versionCheckResult: VersionCheckResult) {
        val packageUrl = versionCheckResult.urlToLatestPackage
        val finalTargetPath = getFinalPackagePath(packageUrl)
        // Compute the sha256
        val sha256 = FileInputStream(finalTargetPath).use { fis -> SignVerify.computeSHA256(fis) }
        // The hashes are compared as plain strings, so the manifest value must match the format
        // and letter case of sha256ToHexString exactly.
        val computedSha = SignVerify.sha256ToHexString(sha256)

        logger.debug {
            "Computed update sha $computedSha"
        }

        logger.debug {
            "Sha from manifest ${versionCheckResult.sha256}"
        }
        // And compare
        if (computedSha != versionCheckResult.sha256) {
            throw IllegalStateException("Installer sha256 is not equal to manifest value")
        }
        // On Linux the downloaded file is executed directly, so it needs the executable bit first.
        if (Platforms.currentOperatingSystem == Platforms.OS.LINUX)
            File(finalTargetPath).setExecutable(true)
        openInstallerAndExitSelf(File(finalTargetPath))
    }

    fun downloadUpdateVerifyInstall(
        versionCheckResult: VersionCheckResult,
        appendNocacheParameter : Boolean = true
    ): Flow<DownloadProgress> {
        val packageUrl = versionCheckResult.urlToLatestPackage
        val finalTargetPath = getFinalPackagePath(packageUrl)
        // The block is handed to the grabber and holds the same hash check and install steps as
        // verifyAndInstall. appendNocacheParameter is passed on unchanged.
        return selfUpdateGrabber.downloadUpdateAndRun(
            packageUrl, finalTargetPath,
            appendNocacheParameter
        ) {
            // Compute the sha256
            val sha256 = FileInputStream(finalTargetPath).use { fis -> SignVerify.computeSHA256(fis) }
            val computedSha = SignVerify.sha256ToHexString(sha256)

            logger.debug {
                "Computed update sha $computedSha"
            }

            logger.debug {
                "Sha from manifest ${versionCheckResult.sha256}"
            }
            // And compare
            if (computedSha != versionCheckResult.sha256) {
                throw IllegalStateException("Installer sha256 is not equal to manifest value")
            }
            if (Platforms.currentOperatingSystem == Platforms.OS.LINUX)
                File(finalTargetPath).setExecutable(true)
            openInstallerAndExitSelf(File(finalTargetPath))
        }
    }

    /**
     * Final path depends on OS. Windows: temp dir. Otherwise, the installer save directory
     */
    private fun getFinalPackagePath(urlPackage: String) : String{
        // Everything after the last slash becomes the filename, so a url ending in /pkg/app.deb on
        // Linux gives "<installerSaveDirectoryPath>/app.deb".
        val filename = urlPackage.substringAfterLast("/")
        return when(Platforms.currentOperatingSystem){
            // The filename is joined straight to the java.io.tmpdir value with no separator added.
            Platforms.OS.WINDOWS -> System.getProperty("java.io.tmpdir") + filename
            Platforms.OS.LINUX, Platforms.OS.MACOS -> "$installerSaveDirectoryPath/$filename"
        }
    }


    internal fun openInstallerAndExitSelf(file: File) {
        try {
            when (Platforms.currentOperatingSystem){
                Platforms.OS.WINDOWS -> {
                    Runtime.getRuntime().exec(arrayOf("msiexec", "/qb", "/i", file.absolutePath))
                }
                Platforms.OS.LINUX -> {
                    Runtime.getRuntime().exec(arrayOf(file.absolutePath))
                }
                Platforms.OS.MACOS -> {
                    Desktop.getDesktop().open(file)
                }
            }
            // The process exits only after the installer was started. On an IOException the stack
            // trace is printed and the app keeps running.
            exitProcess(0)
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }
}
