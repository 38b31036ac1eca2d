package ovh.devcraft.desktop.selfupdater.example

import kotlinx.coroutines.runBlocking
import ovh.devcraft.desktop.selfupdater.SelfUpdater
import ovh.devcraft.desktop.selfupdater.SimpleLogger

/**
 * What an app does to update itself: args are the manifest url, the public key, the current version
 * and the directory the package is saved in
 */
fun main(args: Array<String>) = runBlocking {
    // Destructuring needs at least four args; fewer throws ArrayIndexOutOfBoundsException.
    val (manifestUrl, publicKey, currentVersion, saveDir) = args
    // Per LoggerTest, SimpleLogger prints debug, error and info but not warning.
    val selfUpdater = SelfUpdater(manifestUrl, saveDir, SimpleLogger())
    val result = selfUpdater.checkForUpdate(currentVersion, publicKey)
    println(result)
    if (result.isUpdateAvailable) {
        // Once verified, the installer is launched and this app exits.
        selfUpdater.downloadUpdateVerifyInstall(result).collect { println(it) }
    }
}
