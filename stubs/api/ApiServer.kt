// Stand-in for the app's API server: a small HTTP server on a free loopback port. It stores each
// batch of acks posted to POST /push/acks ({"acks":[...]}; 200 with how many it took, 422 for a
// body it can't read) and records POST /public/calls/{id}/ringing?u=&k= as "id u k".
package api

import android.net.Uri
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class ApiServer : AutoCloseable {
  val ackBatches = CopyOnWriteArrayList<JSONArray>()
  val ringing = CopyOnWriteArrayList<String>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val base: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/push/acks") { exchange ->
      val acks = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()).getJSONArray("acks") }.getOrNull()
      if (acks == null) answer(exchange, 422, """{"error":"acks"}""")
      else {
        ackBatches.add(acks)
        answer(exchange, 200, """{"taken":${acks.length()}}""")
      }
    }
    server.createContext("/public/calls/") { exchange ->
      val id = Regex("/public/calls/([^/]+)/ringing").matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
      val query = Uri.parse(exchange.requestURI.toString())
      if (id == null) answer(exchange, 404, "{}")
      else {
        ringing.add("$id ${query.getQueryParameter("u")} ${query.getQueryParameter("k")}")
        answer(exchange, 200, "{}")
      }
    }
    server.start()
  }

  private fun answer(exchange: HttpExchange, code: Int, body: String) {
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  override fun close() = server.stop(0)
}
