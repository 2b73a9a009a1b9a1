/*
 * Stand-in for the release host behind Updates: a small HTTP server on 127.0.0.1 serving a folder
 * of releases. Each subfolder is one release: its name is the tag, empty files named "draft" and
 * "prerelease" set those flags, and every other file is an asset. GET /releases answers the list
 * as Updates.latest reads it (tag_name, draft, prerelease, assets with name, browser_download_url,
 * size); GET /download/<tag>/<file> answers an asset's bytes; any other path is 404.
 * Start: releases.ReleaseServerKt FOLDER [PORT]; the app takes -Dvdextra.releases=<its /releases>.
 */
package releases

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class ReleaseServer(private val root: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = when {
            path == "/releases" -> list().toByteArray()
            path.startsWith("/download/") -> asset(path.removePrefix("/download/"))
            else -> null
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun releases() = root.listFiles { f -> f.isDirectory }.orEmpty().sortedBy { it.name }

    private fun assets(dir: File) = dir.listFiles { f -> f.isFile && f.name !in FLAGS }.orEmpty().sortedBy { it.name }

    private fun list(): String = releases().joinToString(",", "[", "]") { dir ->
        val assets = assets(dir).joinToString(",", "[", "]") {
            "{\"name\":${quote(it.name)},\"browser_download_url\":${quote("$url/download/${dir.name}/${it.name}")},\"size\":${it.length()}}"
        }
        "{\"tag_name\":${quote(dir.name)},\"draft\":${File(dir, "draft").exists()}," +
            "\"prerelease\":${File(dir, "prerelease").exists()},\"assets\":$assets}"
    }

    private fun asset(path: String): ByteArray? {
        val (tag, name) = path.split('/').takeIf { it.size == 2 } ?: return null
        val dir = releases().find { it.name == tag } ?: return null
        return assets(dir).find { it.name == name }?.readBytes()
    }

    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private companion object {
        val FLAGS = setOf("draft", "prerelease")
    }
}

fun main(args: Array<String>) {
    val server = ReleaseServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 8080)
    println("releases of ${args[0]} at ${server.url}/releases")
}
