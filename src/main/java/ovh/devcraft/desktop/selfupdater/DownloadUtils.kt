/*
 * Downloads one file over HTTP into a local path and reports progress as a Flow. The flow is cold:
 * each collection opens a new HttpClient, sends the GET and rewrites the target file. Non-200
 * responses throw to the collector, and flowOn moves the network and file work onto the IO
 * dispatcher.
 */
package ovh.devcraft.desktop.selfupdater

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.utils.io.readAvailable
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Streams a package to the disk
 */
internal object DownloadUtils {

    /** @return a cold flow that GETs the url into the target file, emitting progress as bytes arrive */
    fun createDownloadFlow(
        url: String,
        targetFileAbsolutePath: String,
        appendNoCacheParameter: Boolean
    ): Flow<DownloadProgress> = flow {
        // Adds a millisecond timestamp as a query parameter, so each request has a different URL.
        val noCacheParamValue = if (appendNoCacheParameter) "?notcachedversionplease=" + System.currentTimeMillis() else ""
        HttpClient().use { client ->
            client.prepareGet(url + noCacheParamValue).execute { response ->
                if (response.status != HttpStatusCode.OK) {
                    // The exception is not caught here, so the collector receives it.
                    throw IllegalStateException("Download request failed with status ${response.status}")
                }
                // This is null when the response has no Content-Length, so progress then has no
                // total.
                val totalBytes = response.contentLength()
                val channel = response.bodyAsChannel()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var bytesDownloaded = 0L
                // FileOutputStream creates the file, or truncates an existing one, before anything
                // is written.
                FileOutputStream(targetFileAbsolutePath).use { output ->
                    while (true) {
                        val read = channel.readAvailable(buffer)
                        // readAvailable returns -1 only at the end of the body, which is what ends
                        // the loop.
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        bytesDownloaded += read
                        // The byte count is cumulative, so for a 300000-byte body with a known
                        // length, the last emission is (300000, 300000).
                        emit(DownloadProgress(bytesDownloaded, totalBytes))
                    }
                }
            }
        }
    }.flowOn(Dispatchers.IO)
}
