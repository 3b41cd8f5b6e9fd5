/*
 * Stand-in for servers that can't be had here: Microsoft Graph To Do, Google Tasks, Google Docs and a
 * webhook receiver, as one HTTPS server on 127.0.0.1:443 keeping all in memory. Tests reach it through
 * stubs/hosts and the stubs/standin.p12 trust store (surefire's argLine).
 */
package com.valdemex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class TaskList(val name: String, val tasks: MutableList<JSONObject> = mutableListOf())

class Document(val title: String, val body: StringBuilder = StringBuilder("\n"))

object StandInServer {
    /** Bearer tokens the servers accept; any other gets HTTP 401. */
    val tokens = mutableSetOf<String>()
    val microsoftLists = LinkedHashMap<String, TaskList>()
    val googleLists = LinkedHashMap<String, TaskList>()
    val documents = LinkedHashMap<String, Document>()
    val webhookBodies = mutableListOf<String>()

    private val server by lazy {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
            createContext("/") { synchronized(this@StandInServer) { handle(it) } }
            start()
        }
    }

    fun start() = server

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val body = exchange.requestBody.readBytes().decodeToString()
        val authorized = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") in tokens
        val response = when {
            path == "/webhook" -> JSONObject().put("received", webhookBodies.add(body))
            authorized -> route(exchange.requestMethod == "POST", path, path.split('/').map { URLDecoder.decode(it, "UTF-8") }, body)
            else -> null
        }
        val bytes = (response ?: JSONObject().put("error", "not found")).toString().toByteArray()
        // Created tasks are answered here with 200, whereas Microsoft Graph answers a created To
        // Do task with 201 Created.
        exchange.sendResponseHeaders(if (response != null) 200 else if (authorized) 404 else 401, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(post: Boolean, path: String, segments: List<String>, body: String): JSONObject? = when {
        path == "/v1.0/me/todo/lists" -> listsJson("value", "displayName", microsoftLists)
        path == "/tasks/v1/users/@me/lists" -> listsJson("items", "title", googleLists)
        path.startsWith("/v1.0/me/todo/lists/") -> microsoftLists[segments[5]]?.let { list ->
            if (post) addTask(list, body) else list.tasks.find { it.getString("id") == segments.getOrNull(7) }
        }
        path.startsWith("/tasks/v1/lists/") && post -> googleLists[segments[4]]?.let { addTask(it, body) }
        path == "/v1/documents" && post -> {
            val id = "doc-${documents.size + 1}"
            val title = JSONObject(body).getString("title")
            documents[id] = Document(title)
            JSONObject().put("documentId", id).put("title", title)
        }
        path.endsWith(":batchUpdate") && post -> documents[segments[3].removeSuffix(":batchUpdate")]?.let { document ->
            val requests = JSONObject(body).getJSONArray("requests")
            for (index in 0 until requests.length()) {
                // Only insertText requests are handled; any other request kind throws here, while
                // the Docs API accepts many kinds in one batch.
                val insert = requests.getJSONObject(index).getJSONObject("insertText")
                // Body index 1 is the first character; the end of the segment is before the last newline.
                val at = insert.optJSONObject("location")?.getInt("index")?.minus(1) ?: (document.body.length - 1)
                document.body.insert(at, insert.getString("text"))
            }
            // Returns an empty object, whereas the Docs API's batchUpdate response carries the
            // documentId and a replies list.
            JSONObject()
        }
        else -> null
    }

    private fun addTask(list: TaskList, body: String): JSONObject {
        val task = JSONObject().put("id", "task-${list.tasks.size + 1}").put("title", JSONObject(body).getString("title"))
        list.tasks += task
        return task
    }

    private fun listsJson(key: String, nameKey: String, lists: Map<String, TaskList>) =
        JSONObject().put(key, JSONArray(lists.map { (id, list) -> JSONObject().put("id", id).put(nameKey, list.name) }))
}
