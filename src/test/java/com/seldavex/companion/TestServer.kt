package com.seldavex.companion

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/** A local build server on 127.0.0.1 for the tests: answers MainActivity's three device requests. */
class TestServer : AutoCloseable {
    @Volatile var check = """{"status":"success","has_build":false}"""
    @Volatile var apk: ByteArray? = null
    @Volatile var logs = """{"status":"success","lines":[]}"""
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery ?: ""
            requests.add(query)
            val body = when {
                "device_download" in query -> apk
                "device_logs" in query -> logs.toByteArray()
                else -> check.toByteArray()
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
    }

    fun code(name: String = "Demo"): String =
        Base64.getEncoder().encodeToString("""{"url":"$url","token":"t0k","name":"$name"}""".toByteArray())

    override fun close() = server.stop(0)
}
