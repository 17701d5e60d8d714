/*
 * Stand-in for the app's backend server, which can't be had here: a small HTTP server that keeps
 * its data in memory and does the work of each endpoint the app calls (JSON replies with code 0 for
 * success, otherwise a readable message, always HTTP 200). Each area adds its routes in a file of
 * its own beside this one. Start it alone with the command in README.md.
 */
package com.alrevo.stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/** A request as the routes see it: query or form parameters, a JSON body, uploaded files. */
class Call(val path: String, val params: Map<String, String>, val json: JsonObject?, val files: Map<String, ByteArray>) {
    fun param(name: String): String = params[name] ?: json?.get(name)?.takeIf { !it.isJsonNull }?.asString ?: ""
}

/** Thrown by a route to answer with a non-zero code and this message. */
class Fail(message: String) : Exception(message)

fun ok(vararg fields: Pair<String, Any?>): Map<String, Any?> = mapOf("code" to 0, *fields)

class StubServer(val port: Int) {
    var store = Store()
        private set
    private val routes = mutableMapOf<String, (Call) -> Map<String, Any?>>()
    private val gson = Gson()
    private var http: HttpServer? = null

    init {
        accountRoutes()
        reminderRoutes()
        medicineRoutes()
        boxRoutes()
        healthRoutes()
        profileRoutes()
        clinicRoutes()
        articleRoutes()
        pointRoutes()
        shopRoutes()
    }

    fun route(method: String, path: String, handler: (Call) -> Map<String, Any?>) {
        routes["$method $path"] = handler
    }

    /** Forgets everything the server was told. */
    fun reset() {
        store = Store()
    }

    fun start(): StubServer {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val params = parseForm(exchange.requestURI.rawQuery).toMutableMap()
        var json: JsonObject? = null
        val files = mutableMapOf<String, ByteArray>()
        when {
            type.startsWith("application/json") -> json = JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
            type.startsWith("multipart/form-data") -> parseMultipart(body, type.substringAfter("boundary=").trim('"'), params, files)
            else -> params.putAll(parseForm(String(body, Charsets.UTF_8)))
        }
        store.files["http://127.0.0.1:$port$path"]?.let { file ->
            exchange.sendResponseHeaders(200, file.size.toLong())
            exchange.responseBody.write(file)
            return
        }
        val handler = routes["${exchange.requestMethod} $path"]
        val reply = if (handler == null) mapOf("code" to 404, "message" to "没有这个接口：$path") else try {
            synchronized(this) { handler(Call(path, params, json, files)) }
        } catch (e: Fail) {
            mapOf("code" to 1, "error" to 1, "message" to e.message)
        } catch (e: Exception) {
            e.printStackTrace()
            mapOf("code" to 500, "error" to 500, "message" to "服务器出错：$e")
        }
        val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun parseForm(text: String?): Map<String, String> =
        (text ?: "").split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

    private fun parseMultipart(body: ByteArray, boundary: String, params: MutableMap<String, String>, files: MutableMap<String, ByteArray>) {
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary").drop(1)) {
            val headers = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            if (headers.contains("filename=")) files[name] = content else params[name] = String(content, Charsets.UTF_8)
        }
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 18723
    StubServer(port).start()
    println("stand-in server on http://127.0.0.1:$port")
}
