package com.garritec.kit

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.UUID
import kotlin.concurrent.thread

// 휴대폰이 같은 망에서 여는 작은 웹 자리. 열쇠(k)가 맞는 요청만 handle에 닿는다.
class Serve(private val port: Int, private val key: String, private val handle: (Request) -> Reply) {

    class Request(val method: String, val path: String, val query: Map<String, String>, val form: Map<String, String>)

    // 200이면 text가 페이지, 303이면 text가 갈 곳(Location).
    class Reply(val code: Int, val text: String)

    private var socket: ServerSocket? = null

    fun start(): Boolean {
        val s = try { ServerSocket(port) } catch (e: IOException) { return false }
        socket = s
        thread(isDaemon = true) {
            while (true) {
                val c = try { s.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { c.use { talk(it) } }
            }
        }
        return true
    }

    fun stop() {
        socket?.close()
        socket = null
    }

    fun url(): String {
        val here = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress ?: "127.0.0.1"
        return "http://$here:$port/?k=$key"
    }

    private fun talk(c: Socket) {
        val input = DataInputStream(c.getInputStream().buffered())
        val head = generateSequence { line(input) }.takeWhile { it.isNotEmpty() }.toList()
        val first = head.firstOrNull()?.split(" ") ?: return
        val target = first.getOrElse(1) { "/" }
        val length = head.firstOrNull { it.lowercase().startsWith("content-length:") }
            ?.substringAfter(':')?.trim()?.toIntOrNull() ?: 0
        val body = ByteArray(length).also { input.readFully(it) }
        val query = fields(target.substringAfter('?', ""))
        val form = fields(String(body, Charsets.UTF_8))
        val reply = if ((query["k"] ?: form["k"]) == key)
            handle(Request(first[0], target.substringBefore('?'), query, form))
        else Reply(403, "열쇠가 맞지 않습니다")
        val page = (if (reply.code == 303) "" else reply.text).toByteArray()
        val status = when (reply.code) { 200 -> "OK"; 303 -> "See Other"; 403 -> "Forbidden"; else -> "" }
        val out = c.getOutputStream()
        out.write(("HTTP/1.1 ${reply.code} $status\r\n" +
            (if (reply.code == 303) "Location: ${reply.text}\r\n" else "") +
            "Content-Type: text/html; charset=utf-8\r\nContent-Length: ${page.size}\r\nConnection: close\r\n\r\n")
            .toByteArray())
        out.write(page)
        out.flush()
    }

    // 머리글 한 줄(끝의 \r\n 없이). 스트림이 끝났으면 null.
    private fun line(input: InputStream): String? {
        val b = StringBuilder()
        while (true) {
            val ch = input.read()
            if (ch < 0) return if (b.isEmpty()) null else b.toString()
            if (ch == '\n'.code) return b.toString().trimEnd('\r')
            b.append(ch.toChar())
        }
    }

    private fun fields(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    companion object {
        fun key(): String = UUID.randomUUID().toString().take(8)

        fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;")

        fun page(title: String, body: String): String =
            "<!doctype html><html><head><meta charset=utf-8>" +
                "<meta name=viewport content='width=device-width,initial-scale=1'>" +
                "<title>${esc(title)}</title><style>body{font-family:sans-serif;margin:1em;line-height:1.5}" +
                "input{width:70%;font-size:1em}h1{font-size:1.2em}li{margin:.3em 0}</style></head>" +
                "<body>$body</body></html>"
    }
}
