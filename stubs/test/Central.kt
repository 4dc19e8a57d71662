// Stand-in for the central server (central.padrao-app.example), which can't be had here: it listens on
// this machine's loopback, keeps and prints each token POSTed to /api/app/register_token.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

class Central(porta: Int = 0) {
    val tokens = LinkedBlockingQueue<String>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0)
    val porta get() = http.address.port

    init {
        http.createContext("/") { t ->
            val token = Regex("\"token\"\\s*:\\s*\"([^\"]*)\"")
                .find(t.requestBody.readBytes().toString(Charsets.UTF_8))?.groupValues?.get(1)
            val codigo = when {
                t.requestURI.path != "/api/app/register_token" || t.requestMethod != "POST" -> 404
                token == null -> 400
                else -> { println("token: $token"); tokens.add(token); 200 }
            }
            t.sendResponseHeaders(codigo, -1)
            t.close()
        }
        http.start()
    }

    fun parar() = http.stop(0)
}

fun main(args: Array<String>) {
    val c = Central(args.firstOrNull()?.toInt() ?: 8080)
    println("central em http://127.0.0.1:${c.porta}")
}
