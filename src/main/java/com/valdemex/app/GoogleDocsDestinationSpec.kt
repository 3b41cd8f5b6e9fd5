/*
 * Creates Google Docs documents and inserts text into them through the Docs REST API. It builds
 * the JSON bodies with org.json and sends them through MicrosoftToDoDestinationSpec.request with
 * the caller's access token. Any status outside 200 to 299 becomes an IOException.
 */
package com.valdemex.app

import java.io.IOException
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * AppSettings persists storageValue, and the chips show label.
 */
internal enum class GoogleDocsTargetMode(val label: String, val storageValue: String) {
    New("New document", "new"),
    Existing("Stored document", "existing")
}

internal enum class GoogleDocsInsertMode(val label: String, val storageValue: String) {
    Append("Append", "append"),
    Prepend("Prepend", "prepend")
}

data class GoogleDocument(val id: String, val name: String)

internal object GoogleDocsDestinationSpec {
    private const val BASE_URL = "https://docs.googleapis.com/v1/documents"

    fun createDocument(accessToken: String, name: String): GoogleDocument {
        val payload = JSONObject().put("title", name).toString()
        val response = MicrosoftToDoDestinationSpec.request(BASE_URL, accessToken, body = payload)
        if (response.code !in 200..299) {
            throw IOException("Google Docs returned HTTP ${response.code}")
        }
        val created = JSONObject(response.body)
        // optString returns an empty string for a missing key, so a response without an id fails
        // here instead of yielding a document that cannot be used.
        val id = created.optString("documentId")
        if (id.isBlank()) throw IOException("Google Docs did not return a document id")
        // Falls back to the requested name when the response has no title.
        return GoogleDocument(id, created.optString("title", name))
    }

    /**
     * Prepend inserts at index 1, the start of the body; Append inserts at the end of the body.
     */
    fun insertText(accessToken: String, documentId: String, text: String, insertMode: GoogleDocsInsertMode) {
        val location = when (insertMode) {
            GoogleDocsInsertMode.Prepend -> JSONObject().put("location", JSONObject().put("index", 1))
            GoogleDocsInsertMode.Append -> JSONObject().put("endOfSegmentLocation", JSONObject())
        }
        // The text is trimmed and one newline is added, so "  buy milk " is inserted as "buy
        // milk\n".
        val request = JSONObject().put("insertText", location.put("text", text.trim() + "\n"))
        val payload = JSONObject().put("requests", JSONArray().put(request)).toString()
        // The id is URL-encoded before it becomes part of the path.
        val url = "$BASE_URL/${URLEncoder.encode(documentId, Charsets.UTF_8.name())}:batchUpdate"
        val response = MicrosoftToDoDestinationSpec.request(url, accessToken, body = payload)
        if (response.code !in 200..299) {
            throw IOException("Google Docs returned HTTP ${response.code}")
        }
    }
}
