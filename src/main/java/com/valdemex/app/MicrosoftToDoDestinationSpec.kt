/*
 * Calls the Microsoft Graph To Do REST API over HttpURLConnection with a bearer token. Both
 * listTaskLists and createTask go through request, which picks GET or POST by whether a body is
 * given and returns the status code plus body text. Callers turn any non-2xx code into an
 * IOException. createTask posts the task, then fetches it back by the returned id and checks its
 * title before returning normally.
 */
package com.valdemex.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object MicrosoftToDoDestinationSpec {
    private const val BASE_URL = "https://graph.microsoft.com/v1.0/me/todo/lists"

    fun listTaskLists(accessToken: String): List<MicrosoftToDoList> {
        val response = request(BASE_URL, accessToken)
        if (response.code !in 200..299) {
            throw IOException("Microsoft Graph returned HTTP ${response.code}")
        }
        // A missing value array gives an empty list, entries that aren't objects or lack a
        // non-blank id are skipped, and a missing displayName becomes Untitled.
        val values = JSONObject(response.body).optJSONArray("value") ?: JSONArray()
        return buildList {
            for (index in 0 until values.length()) {
                val item = values.optJSONObject(index) ?: continue
                val id = item.optString("id")
                if (id.isNotBlank()) {
                    add(MicrosoftToDoList(id = id, displayName = item.optString("displayName", "Untitled")))
                }
            }
        }
    }

    fun createTask(accessToken: String, taskListId: String, title: String) {
        // The list id is URL-encoded into a single path segment, so reserved characters in it
        // can't change the request path.
        val url = "$BASE_URL/${URLEncoder.encode(taskListId, Charsets.UTF_8.name())}/tasks"
        // The trimmed title is both sent and compared during the read-back, so surrounding
        // whitespace in the input does not fail verification.
        val normalizedTitle = title.trim()
        val payload = JSONObject().put("title", normalizedTitle).toString()
        val response = request(url, accessToken, body = payload)
        if (response.code !in 200..299) {
            throw IOException("Microsoft Graph returned HTTP ${response.code}")
        }

        val createdId = JSONObject(response.body).optString("id")
        if (createdId.isBlank()) {
            throw IOException("Microsoft Graph did not return a task id")
        }

        // Read the created task back to confirm it was stored with the expected title
        val verification = request("$url/${URLEncoder.encode(createdId, Charsets.UTF_8.name())}", accessToken)
        if (verification.code !in 200..299) {
            throw IOException("Microsoft Graph could not verify the created task (HTTP ${verification.code})")
        }
        if (JSONObject(verification.body).optString("title") != normalizedTitle) {
            throw IOException("Microsoft Graph task verification returned a different title")
        }
    }

    internal fun request(url: String, accessToken: String, body: String? = null): HttpResponse {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = if (body == null) "GET" else "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is written here, during setup, before responseCode is read in the try
                // block below.
                outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body) }
            }
        }
        return try {
            val code = connection.responseCode
            // Error responses come from errorStream, which may be null; that case, like a success
            // with no body, yields an empty body string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            HttpResponse(code, stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty())
        } finally {
            connection.disconnect()
        }
    }

    internal data class HttpResponse(val code: Int, val body: String)
}
