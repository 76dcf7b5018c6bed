/*
 * Keeps one live transfer per request by numbering runs: resume, pause and cancel all go through
 * stop, which disconnects the open connection and bumps run. A worker calls back only while its
 * own number is still current.
 */
package com.quaronia.eng

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches one request's sourceUrl into its downloadFilePath on a background thread. An HTTP error
 * goes to onFailure, a timeout or a broken connection to onTimeout, and a finished file to
 * onSuccess with its temporary path. Each resume starts the transfer again from the beginning.
 */
class DownloadService(private val request: DownloadRequest) {
    // A transfer reports only while its run is the latest one; pause and cancel end the run.
    @Volatile
    private var run = 0
    @Volatile
    private var cancelled = false
    private var connection: HttpURLConnection? = null

    fun resume() {
        // The new worker's number comes from the same bump that silences any earlier worker, so
        // two quick resumes leave only the second one reporting.
        val current = stop()
        Thread { download(current) }.start()
    }

    fun pause() {
        stop()
    }

    fun cancel() {
        cancelled = true
        stop()
        File(request.downloadFilePath).delete()
    }

    /**
     * Shares the monitor with the block in download, so a connection is either registered before
     * stop disconnects it or refused because run has already moved on.
     */
    @Synchronized
    private fun stop(): Int {
        connection?.disconnect()
        connection = null
        return ++run
    }

    private fun download(current: Int) {
        try {
            val conn = URL(request.sourceUrl).openConnection() as HttpURLConnection
            // 30 * 1000 = 30,000 ms, applied to connecting and separately to each blocking read,
            // so a slow but steady body never trips it.
            conn.connectTimeout = TIMEOUT_MILLIS
            conn.readTimeout = TIMEOUT_MILLIS
            synchronized(this) {
                if (current != run) return
                connection = conn
            }
            val code = conn.responseCode
            // A disconnect before the request is sent does not stop it, so the run is checked again.
            if (current != run) return
            if (code !in 200..299) {
                request.onFailure?.invoke("HTTP $code")
                return
            }
            conn.inputStream.use { input ->
                File(request.downloadFilePath).outputStream().use { input.copyTo(it) }
            }
            if (current == run) request.onSuccess?.invoke(true, request.downloadFilePath)
        } catch (e: IOException) {
            if (current == run) request.onTimeout?.invoke(e.toString())
        } finally {
            // A transfer that ran on after cancel may have written the file again.
            if (cancelled) File(request.downloadFilePath).delete()
        }
    }

    companion object {
        private const val TIMEOUT_MILLIS = 30 * 1000
    }
}
