/*
 * Tests SelfUpdater against a local HTTP server that serves whatever bytes the files map holds.
 * Manifests are signed with a freshly generated RSA key pair, whose public half is passed to
 * checkForUpdate. Each test fills files with what it needs and then calls one SelfUpdater method.
 * The last test runs the example main in a child JVM.
 */
package ovh.devcraft.desktop.selfupdater

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.io.path.createTempDirectory
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import ovh.devcraft.desktop.platforms.Platforms
import ovh.devcraft.desktop.selfupdater.crypto.SignVerify

class SelfUpdaterTest {
    /**
     * keyPair.public.encoded is the X.509 form, which is what verifyManifest decodes from Base64.
     */
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString(keyPair.public.encoded)
    /**
     * Lowercased, so it matches the manifest keys that UpdateManifest.parse compares against
     * lowercased OS names.
     */
    private val thisOs = Platforms.currentOperatingSystem.name.lowercase()
    private val saveDir = createTempDirectory().toString()

    /** files served by path on 127.0.0.1; any other path answers 404 */
    private val files = mutableMapOf<String, ByteArray>()
    /**
     * Port 0 lets the system pick a free port, and the block returns the base URL built from it.
     */
    private val base = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            // A length of -1 sends no body for a 404. For a 200, the size becomes Content-Length,
            // so downloads know their total.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
        "http://127.0.0.1:${address.port}"
    }

    /**
     * verifyManifest re-signs every non-signature line followed by "\n". So a manifest passed here
     * must end each line with "\n", and the signature line is appended last.
     */
    private fun signed(manifest: String): String {
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keyPair.private)
            update(manifest.toByteArray())
            sign()
        }
        return manifest + "signature=" + Base64.getEncoder().encodeToString(signature) + "\n"
    }

    private fun serveManifest(version: String, oses: List<String> = Platforms.OS.entries.map { it.name.lowercase() }) {
        // Each OS gets its URL line followed by its sha256 line, e.g.
        // "linux=<base>/app-linux\nsha256=linuxsha\n", because parse pairs a sha256 with the
        // platform line above it.
        val entries = oses.joinToString("") { "$it=$base/app-$it\nsha256=${it}sha\n" }
        files["/manifest"] = signed("version=$version\n$entries").toByteArray()
    }

    private fun check() = runBlocking { SelfUpdater("$base/manifest", saveDir).checkForUpdate("1.0.0", publicKey) }

    @Test
    fun `checkForUpdate returns this OS's package of a newer signed manifest`() {
        serveManifest("1.2.0")
        assertEquals(VersionCheckResult(true, "1.2.0", "$base/app-$thisOs", "${thisOs}sha"), check())
    }

    @Test
    fun `versions compare by number`() {
        val selfUpdater = SelfUpdater("", saveDir)
        // 1.10.0 counts as newer than 1.9.0, which a plain string comparison would get wrong.
        assertTrue(selfUpdater.isUpdate("1.9.0", "1.10.0"))
        assertFalse(selfUpdater.isUpdate("1.2.0", "1.2.0"))
    }

    @Test
    fun `checkForUpdate throws on a bad manifest`() {
        // No manifest is served yet, so the server answers 404.
        assertFailsWith<IllegalStateException> { check() }
        serveManifest("1.2.0")
        // Changing the version after signing makes the signed bytes differ.
        files["/manifest"] = String(files.getValue("/manifest")).replace("1.2.0", "1.3.0").toByteArray()
        assertEquals("Manifest signature is not valid", assertFailsWith<IllegalStateException> { check() }.message)
        // A two-part version is rejected with IllegalArgumentException.
        serveManifest("1.2")
        assertFailsWith<IllegalArgumentException> { check() }
        // The manifest lists every OS except the one running the test.
        serveManifest("1.2.0", listOf("windows", "linux", "macos") - thisOs)
        assertEquals("OS not supported", assertFailsWith<IllegalStateException> { check() }.message)
    }

    @Test
    fun `downloadPackage writes the package with progress`() {
        // The body is much larger than the download buffer, so several progress values are emitted
        // before the last one.
        val bytes = Random.nextBytes(300_000)
        files["/app.run"] = bytes
        val progress = runBlocking {
            SelfUpdater("", saveDir).downloadPackage(VersionCheckResult(true, "1.2.0", "$base/app.run", "")).toList()
        }
        assertContentEquals(bytes, File(saveDir, "app.run").readBytes())
        assertEquals(DownloadProgress(300_000, 300_000), progress.last())
    }

    @Test
    fun `verifyAndInstall refuses a package whose sha256 differs`() {
        // The file's digest does not match the sha256 passed in the result below.
        File(saveDir, "app.run").writeText("#!/bin/sh\n")
        val error = assertFailsWith<IllegalStateException> {
            SelfUpdater("", saveDir).verifyAndInstall(VersionCheckResult(true, "1.2.0", "$base/app.run", "0".repeat(64)))
        }
        assertEquals("Installer sha256 is not equal to manifest value", error.message)
    }

    @Test
    fun `downloadUpdateVerifyInstall fails with the download's error`() {
        // Nothing is served at /app.run, so the download's 404 error must reach the collector
        // unchanged.
        val error = assertFailsWith<IllegalStateException> {
            runBlocking {
                SelfUpdater("", saveDir).downloadUpdateVerifyInstall(VersionCheckResult(true, "1.2.0", "$base/app.run", "")).toList()
            }
        }
        assertTrue(error.message!!.startsWith("Download request failed with status 404"))
    }

    @Test
    fun `the example updates the app end to end`() {
        val marker = File(saveDir, "installed")
        // A shell script whose only effect is to create the marker file, so the marker proves the
        // installer ran.
        val installer = "#!/bin/sh\ntouch '$marker'\n".toByteArray()
        files["/app.run"] = installer
        // The digest is computed with the same functions as verification, so the sha256 check
        // passes.
        val sha = SignVerify.run { sha256ToHexString(computeSHA256(installer.inputStream())) }
        files["/manifest"] = signed("version=1.2.0\n$thisOs=$base/app.run\nsha256=$sha\n").toByteArray()
        // The example runs in its own JVM with the test classpath, so its exit after launching the
        // installer does not end the test JVM.
        val child = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "ovh.devcraft.desktop.selfupdater.example.ExampleKt", "$base/manifest", publicKey, "1.0.0", saveDir
        ).redirectErrorStream(true).start()
        // The merged output is read before waitFor, and it is used as the failure message.
        val output = child.inputStream.bufferedReader().readText()
        assertEquals(0, child.waitFor(), output)
        // The installer may finish after the child exits, so this polls for up to 50 × 100 ms = 5
        // s.
        repeat(50) { if (!marker.exists()) Thread.sleep(100) }
        assertTrue(marker.exists())
    }
}
