/*
 * Reads the user's Google Tasks lists and adds tasks to one of them through the Tasks REST API.
 * Requests go through MicrosoftToDoDestinationSpec.request, and any status outside 200 to 299
 * becomes an IOException.
 */
package com.valdemex.app

import java.io.IOException
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

data class GoogleTaskList(val id: String, val title: String)

object GoogleTasksDestinationSpec {
    private const val BASE_URL = "https://tasks.googleapis.com/tasks/v1"

    fun listTaskLists(accessToken: String): List<GoogleTaskList> {
        val response = MicrosoftToDoDestinationSpec.request("$BASE_URL/users/@me/lists", accessToken)
        if (response.code !in 200..299) {
            throw IOException("Google Tasks returned HTTP ${response.code}")
        }
        // A response without "items" gives an empty list instead of an error.
        val items = JSONObject(response.body).optJSONArray("items") ?: JSONArray()
        return buildList {
            for (index in 0 until items.length()) {
                // Entries that are not objects, and entries with a blank id, are skipped; a
                // missing title becomes "Untitled".
                val item = items.optJSONObject(index) ?: continue
                val id = item.optString("id")
                if (id.isNotBlank()) add(GoogleTaskList(id = id, title = item.optString("title", "Untitled")))
            }
        }
    }

    fun createTask(accessToken: String, taskListId: String, title: String) {
        val url = "$BASE_URL/lists/${URLEncoder.encode(taskListId, Charsets.UTF_8.name())}/tasks"
        // Only the trimmed transcript is sent, as the task title.
        val payload = JSONObject().put("title", title.trim()).toString()
        val response = MicrosoftToDoDestinationSpec.request(url, accessToken, body = payload)
        if (response.code !in 200..299) {
            throw IOException("Google Tasks returned HTTP ${response.code}")
        }
    }
}
