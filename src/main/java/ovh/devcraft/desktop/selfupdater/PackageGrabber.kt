package ovh.devcraft.desktop.selfupdater

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import ovh.devcraft.desktop.selfupdater.crypto.SignVerify

/**
 * not the best class name, but, well, yeah...
 */
class PackageGrabber(private val logger: SelfUpdaterLogger) {

  /** creates the HTTP client used to fetch the manifest */
  private fun createHttpClientManifest() = HttpClient()

  /** download the package from the downloadUrl and store it on the disk at the finalTargetAbsolutePath
   * then, once the download flow completes, run runOnCompletion on the IO dispatcher */
  internal fun downloadUpdateAndRun(
    downloadUrl: String,
    finalTargetAbsolutePath: String,
    appendNoCacheParameter: Boolean = true,
    runOnCompletion: suspend FlowCollector<DownloadProgress>.() -> Unit = { }
  ): Flow<DownloadProgress> {

    // parentFile is null for a path without a directory part, so the target path must include one.
    File(finalTargetAbsolutePath).parentFile.mkdirs()

    // The download starts only when the returned flow is collected.
    val downloadFlow = DownloadUtils.createDownloadFlow(
      url = downloadUrl,
      targetFileAbsolutePath = finalTargetAbsolutePath,
      appendNoCacheParameter = appendNoCacheParameter
    )

    // onCompletion also runs after a failed or cancelled download, so runOnCompletion runs only
    // when there is no cause, that is when the file is complete.
    return downloadFlow.onCompletion { cause ->
      if (cause == null) withContext(Dispatchers.IO) {
        runOnCompletion(this@onCompletion)
      }
    }
  }

  /** @return a flow emitting the UpdateManifest parsed from the manifest file, once its signature is verified
   * the version must be in the following format: major.minor.patch
   * where major, minor and patch are integer*/
  internal fun checkForUpdateSignedManifest(
    manifestUrl: String,
    publicKey: String,
    appendNoCacheParameter: Boolean = true,
  ): Flow<UpdateManifest> {
    // This is a cold flow, so every collection sends a new request.
    return flow {
      // The timestamp makes each URL unique to get past caches, and the "?" assumes manifestUrl
      // has no query string yet.
      val noCacheParamValue = if (appendNoCacheParameter) "?notcachedversionplease=" + System.currentTimeMillis() else ""
      val response: HttpResponse = createHttpClientManifest().use { client ->
        client.request {
          url(manifestUrl + noCacheParamValue)
          headers {
            append(HttpHeaders.CacheControl, "no-store")
          }
          method = HttpMethod.Get
        }
      }

      // Any status other than 200, redirects and 204 included, fails the flow.
      if (response.status != HttpStatusCode.OK) {
        throw IllegalStateException("Manifest request failed with status ${response.status}")
      }

      val manifestText: String = response.body()
      val manifest = UpdateManifest.parse(manifestText.lines())

      logger.debug { "Got manifest $manifest" }
      // This runs before the signature check, so unverified content is parsed and checked first.
      checkVersionValueFormat(manifest.version)
      // sign checks
      if (!SignVerify.verifyManifest(InputStreamReader(ByteArrayInputStream(manifestText.toByteArray())), publicKey)) {
        val invalidSignatureMessage = "Manifest signature is not valid"
        logger.error { invalidSignatureMessage }
        throw IllegalStateException(invalidSignatureMessage)
      }
      logger.debug { "Manifest signature verified" }
      emit(manifest)
    }
  }

  /** @throws IllegalArgumentException if the version is not following the format */
  private fun checkVersionValueFormat(version: String) {
    // matches needs the whole string, so "1.2.3" passes while "1.2" and "1.2.3-beta" fail.
    val versionRegexPattern = Regex("\\d+\\.\\d+\\.\\d+")
    if (!versionRegexPattern.matches(version)) {
      throw IllegalArgumentException("Version is not formatted as x.x.x")
    }
  }

}
