/*
 * Stand-in for the vision model server, which can't be had here. It takes the same protocol as
 * an OpenAI-compatible chat-completions server (POST JSON with "messages"; the reply's
 * choices[0].message.content) and answers from what it is sent:
 * - a request with a picture: the text that the JPEG carries as its comment (what the camera
 *   faced), or 없음 where it carries none;
 * - a request whose text numbers records as [n]: the record (its text after the time and " · ")
 *   that shares the most two-letter pieces with the question (the text's last line), then [n];
 *   기록에 없습니다 where none does;
 * - any other request: the first, the middle and the last of the record lines it was sent.
 * The console (Console.kt) runs it at the address that res/values/strings.xml names; it also
 * runs alone: java -cp <test class path> com.garritec.recall.ModelServerKt [port]
 */
package com.garritec.recall

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.Executors

class ModelServer(port: Int, private val answer: (JSONObject) -> String = ::reply) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            val out = JSONObject().put("choices", JSONArray().put(JSONObject().put("message",
                JSONObject().put("role", "assistant").put("content",
                    answer(JSONObject(ex.requestBody.readBytes().decodeToString()))))))
                .toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

// The user message's text and picture.
fun text(request: JSONObject): String = parts(request).filter { it.optString("type") == "text" }
    .joinToString("\n") { it.getString("text") }

fun picture(request: JSONObject): ByteArray? = parts(request).firstOrNull { it.optString("type") == "image_url" }
    ?.getJSONObject("image_url")?.getString("url")?.substringAfter("base64,")?.let { Base64.getDecoder().decode(it) }

private fun parts(request: JSONObject): List<JSONObject> {
    val messages = request.getJSONArray("messages")
    val content = messages.getJSONObject(messages.length() - 1).getJSONArray("content")
    return (0 until content.length()).map { content.getJSONObject(it) }
}

fun reply(request: JSONObject): String {
    val jpeg = picture(request)
    if (jpeg != null) return comment(jpeg) ?: "없음"
    val lines = text(request).lines().filter { it.isNotBlank() }
    val numbered = Regex("^\\[(\\d+)] ?(.*)")
    val records = lines.mapNotNull { numbered.find(it) }
    if (records.isNotEmpty()) {
        val asked = pairs(lines.last())
        val best = records.reversed().maxByOrNull { r -> pairs(r.groupValues[2]).count { it in asked } }
        if (best == null || pairs(best.groupValues[2]).none { it in asked }) return "기록에 없습니다"
        return "${best.groupValues[2].substringAfter(" · ")} [${best.groupValues[1]}]"
    }
    val said = lines.drop(1).dropLast(1)
    if (said.isEmpty()) return "없음"
    return listOf(said.first(), said[said.size / 2], said.last()).joinToString("\n")
}

private fun pairs(s: String) = s.filter { it.isLetterOrDigit() }.windowed(2).toSet()

// The text of a JPEG's comment segment (FF FE), if it has one before the image data.
private fun comment(jpeg: ByteArray): String? {
    var i = 2
    while (i + 4 <= jpeg.size && jpeg[i] == 0xFF.toByte()) {
        val marker = jpeg[i + 1].toInt() and 0xFF
        val length = (jpeg[i + 2].toInt() and 0xFF shl 8) or (jpeg[i + 3].toInt() and 0xFF)
        if (marker == 0xFE) return String(jpeg, i + 4, length - 2, Charsets.UTF_8)
        if (marker == 0xDA) return null
        i += 2 + length
    }
    return null
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8731
    ModelServer(port)
    println("model stand-in on http://127.0.0.1:$port/v1/chat/completions")
}
