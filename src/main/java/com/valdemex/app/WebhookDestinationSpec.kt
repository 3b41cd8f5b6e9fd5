/*
 * Sends text to a webhook as the JSON body {"text": ...} and reports the outcome as a Result case
 * instead of throwing. post waits while a new daemon thread runs postBlocking. postBlocking
 * validates the URL and headers, writes the body, and reads a capped response.
 */
package com.valdemex.app

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import org.json.JSONObject

object WebhookDestinationSpec {
    /**
     * Success covers 2xx codes and HttpError covers every other code. InvalidRequest means the
     * request was rejected before connecting, and NetworkError means an exception occurred during
     * the exchange.
     */
    sealed interface Result {
        data class Success(val statusCode: Int, val responseBody: String?) : Result
        data class HttpError(val statusCode: Int, val responseBody: String?) : Result
        data class InvalidRequest(val message: String) : Result
        data class NetworkError(val message: String) : Result
    }

    suspend fun post(url: String, headers: Map<String, String>, text: String): Result =
        suspendCoroutine { continuation ->
            Thread {
                val result = postBlocking(url, headers, text)
                continuation.resume(result)
            }.apply {
                name = "ValdeMexWebhook"
                isDaemon = true
                start()
            }
        }

    private fun postBlocking(
        url: String,
        headers: Map<String, String>,
        text: String,
    ): Result {
        validate(url, headers)?.let { return Result.InvalidRequest(it) }
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = connectTimeoutMillis
                readTimeout = readTimeoutMillis
                // Redirects are not followed, so a 3xx response ends as HttpError rather than
                // sending the body elsewhere.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json, text/plain, */*")
                // Caller headers can replace Accept, but a Content-Type in any letter case is
                // skipped so the JSON type above is kept.
                headers.forEach { (name, value) ->
                    if (!name.equals("Content-Type", ignoreCase = true)) setRequestProperty(name, value)
                }
            }
            connection.outputStream.writer(Charsets.UTF_8).use { writer ->
                writer.write(JSONObject().put("text", text).toString())
            }
            val statusCode = connection.responseCode
            val responseBody = readResponse(connection, statusCode)
            if (statusCode in 200..299) Result.Success(statusCode, responseBody)
            else Result.HttpError(statusCode, responseBody)
        } catch (error: Exception) {
            Result.NetworkError(error.message ?: error::class.java.simpleName)
        } finally {
            connection?.disconnect()
        }
    }

    private fun validate(url: String, headers: Map<String, String>): String? {
        val uri = try {
            URI(url.trim())
        } catch (_: Exception) {
            return "Webhook URL is invalid."
        }
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.host.isNullOrBlank()) {
            return "Webhook URL must use HTTPS."
        }
        if (uri.userInfo != null || uri.fragment != null) {
            return "Webhook URL must not include credentials or a fragment."
        }
        headers.forEach { (name, value) ->
            if (!headerName.matches(name) || value.contains('\n') || value.contains('\r')) {
                return "Webhook headers contain an invalid name or value."
            }
        }
        return null
    }

    private fun readResponse(connection: HttpURLConnection, statusCode: Int): String? {
        // For status 400 and above, errorStream may be null, which gives a null body. The text is
        // read completely and then cut to 4,096 characters.
        val stream = if (statusCode >= 400) connection.errorStream else connection.inputStream
        return stream?.reader(Charsets.UTF_8)?.buffered()?.use { it.readText() }?.take(maxResponseCharacters)
    }

    private const val connectTimeoutMillis = 15_000
    private const val readTimeoutMillis = 20_000
    private const val maxResponseCharacters = 4_096
    private val headerName = Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
}
